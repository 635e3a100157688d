/*
 * Drives the cart, order confirmation and payment screens end to end under Robolectric against the
 * local backend that AppHost starts for each test, and checks both the screens and the rows the
 * backend stores. Each test seeds cart lines or user fields straight into backend.data, logs user
 * 1 in on top of a started ActivityMain, and moves between screens through AppHost.next, which
 * builds whichever activity the last click started. Every wait goes through AppHost.idleUntil or
 * idleFor, which turn the main looper until the backend has answered, so a condition that never
 * becomes true fails after ten seconds. The static pay answers on AliPay and PayActivity are
 * shared between tests and are reset after each one.
 */
package com.torrotix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.android.app.sdk.AliPay;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.torrotix.model.UserInfo;
import com.torrotix.server.Backend;
import com.torrotix.utility.PreferencesConfig;
import com.unionpay.uppay.PayActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CartJobsTest {

	private Backend backend;

	@Before
	public void setUp() throws Exception {
		// Each test needs a fresh backend and cleared app singletons; AppHost.start also points
		// the app's network and image prefixes at this backend and gives the device a location.
		backend = AppHost.start();
	}

	@After
	public void tearDown() {
		// answerPaidForTest is static, so a test that switched it to paid would otherwise make the
		// next test's payments succeed.
		AliPay.answerPaidForTest(false);
		PayActivity.answerPaidForTest(false);
		backend.stop();
	}

	/**
	 * There are two overloads because the lookup is done either on a whole screen or on a single
	 * row view; both cast the found view to TextView and throw ClassCastException if it is not
	 * one.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Puts a line into user 1's cart, as the goods page's add button leaves it. */
	private void putInCart(String storegoodsid, int amount) {
		// The line is written directly into the backend's shoppingcart table with string values,
		// so it must be put there before openCart for the cart screen to load it.
		JsonObject line = new JsonObject();
		line.addProperty("reluserinfoid", "1");
		line.addProperty("relstoregoodsid", storegoodsid);
		line.addProperty("amount", String.valueOf(amount));
		backend.data.insert("shoppingcart", "shoppingcartid", line);
	}

	/** The amount of user 1's cart line of a storegoods, or null when there is none. */
	private String inCart(String storegoodsid) {
		// Returns the amount of the first stored line with that storegoodsid, whichever user it
		// belongs to; the loop body always returns on its first pass.
		for (JsonObject line : backend.data.where("shoppingcart", "relstoregoodsid", storegoodsid)) {
			return line.get("amount").getAsString();
		}
		return null;
	}

	private ActivityMain logIn() {
		// The home screen is started and its feed awaited before the user is saved, so the saved
		// login only affects screens opened afterwards.
		ActivityMain main = AppHost.startMain(backend);
		// User 1's stored row is mapped onto UserInfo with Gson and saved as the current user, the
		// same user whose cart and orders the other helpers read.
		UserInfo user = new Gson().fromJson(backend.data.find("userinfo", "userinfoid", "1"), UserInfo.class);
		PreferencesConfig.getInstance().saveUserinfo(user, "123456");
		return main;
	}

	/** Logged in, the home's cart button opens the cart; waits for its lines. */
	private ActivityCart1 openCart() {
		ActivityMain main = logIn();
		main.findViewById(R.id.cart).performClick();
		ActivityCart1 cart = AppHost.next(main, ActivityCart1.class);
		// Waits for at least one store row, so opening a cart with no lines makes this wait time
		// out.
		AppHost.idleUntil(() -> cartList(cart).getChildCount() > 0);
		return cart;
	}

	private static ListView cartList(ActivityCart1 cart) {
		return (ListView) cart.findViewById(R.id.activity_cart_listview);
	}

	/** The goods row at goods of the store row at store. */
	private static View goodsRow(ActivityCart1 cart, int store, int goods) {
		// Each list child is one store row holding a container of goods rows; with lines of
		// storegoods 11, 12 and 23, goodsRow(cart, 1, 0) is the only goods of the second store.
		// Only rows the ListView has laid out are children.
		ViewGroup container = (ViewGroup) cartList(cart).getChildAt(store).findViewById(R.id.activity_cart_item_goods_container);
		return container.getChildAt(goods);
	}

	/** The cart's commit button opens the order confirmation; waits for its prices and the address. */
	private ActivityConfirmOrder1 checkout(ActivityCart1 cart) {
		cart.findViewById(R.id.activity_cart_operator_commit).performClick();
		ActivityConfirmOrder1 confirm = AppHost.next(cart, ActivityConfirmOrder1.class);
		awaitConfirm(confirm);
		return confirm;
	}

	private void awaitConfirm(ActivityConfirmOrder1 confirm) {
		// The first section appears once the order is priced, and the address request is awaited
		// on its own; the extra idle lets the address answer reach the views before the tests read
		// them.
		AppHost.idleUntil(() -> section(confirm, 0) != null && backend.served("/receiveaddress/findlistbyuserinfo.do"));
		AppHost.idleFor(200);
	}

	private ActivityConfirmOrder1 checkout(String... lines) {
		// Arguments come in pairs of storegoods id and amount, so checkout("11", "3", "12", "1")
		// puts two lines; an odd count throws on lines[i + 1].
		for (int i = 0; i < lines.length; i += 2) {
			putInCart(lines[i], Integer.parseInt(lines[i + 1]));
		}
		return checkout(openCart());
	}

	/** The confirmation's sections: one per store, then pay type, credits, and the total with the submit button. */
	private static View section(ActivityConfirmOrder1 confirm, int index) {
		// With two stores, index 2 is the pay type section; with one store, index 1 is.
		return ((ViewGroup) confirm.findViewById(R.id.content_layout)).getChildAt(index);
	}

	private static View last(ActivityConfirmOrder1 confirm) {
		ViewGroup content = (ViewGroup) confirm.findViewById(R.id.content_layout);
		return content.getChildAt(content.getChildCount() - 1);
	}

	/** Runs a click that makes the confirmation price the order anew, and waits for the new sections. */
	private static void reprice(ActivityConfirmOrder1 confirm, Runnable click) {
		// The confirmation builds new section views when it reprices, so a different object at
		// index 0 is the sign that the new prices are shown; waiting only for a non-null section
		// would pass at once on the old views.
		View before = section(confirm, 0);
		click.run();
		AppHost.idleUntil(() -> section(confirm, 0) != null && section(confirm, 0) != before);
	}

	/** Taps a row of a section and picks an item of the dialog it opens. */
	private static void choose(ActivityConfirmOrder1 confirm, int index, int row, int item) {
		reprice(confirm, () -> {
			// The row click opens an AlertDialog whose item is picked inside the same runnable, so
			// the wait in reprice covers the answer to that choice.
			section(confirm, index).findViewById(row).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		});
	}

	private static void useCredits(ActivityConfirmOrder1 confirm) {
		reprice(confirm, () -> confirm.findViewById(R.id.activity_confirm_order_score_switch).performClick());
	}

	private static void submit(ActivityConfirmOrder1 confirm) {
		last(confirm).findViewById(R.id.activity_cart_operator_commit).performClick();
		// A successful submit finishes the confirmation, so a refused submit, as with no address,
		// times out here.
		AppHost.idleUntil(confirm::isFinishing);
	}

	/** The orders created after the seeded ones, oldest first. */
	private List<JsonObject> newOrders() {
		List<JsonObject> orders = new ArrayList<JsonObject>();
		for (JsonObject order : backend.data.where("orderinfo", "reluserinfoid", "1")) {
			// Seeded orders of user 1 have ids up to 3, so ids above 3 are those the test created,
			// kept in the order the table returns them.
			if (order.get("orderinfoid").getAsInt() > 3) {
				orders.add(order);
			}
		}
		return orders;
	}

	private List<JsonObject> goodsOf(JsonObject order) {
		return backend.data.where("ordergoods", "orderinfoid", order.get("orderinfoid").getAsString());
	}

	private static String nextStarted(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Returns the class name of the next started activity, or null if none;
		// getNextStartedActivity also takes it off the queue.
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/** Buys the home's first hot goods (牛奶巧克力 of 人民广场店, 12.00) now, and returns the pay screen it leads to. */
	private ActivityConfirmOrder1 confirmBuyingNow() {
		ActivityMain main = logIn();
		// Relies on the first hot goods being storegoods 12 at 12.00, which
		// buyingNowOrdersOneGoodsAndOpensThePayment checks on the created order.
		main.findViewById(R.id.pop_1_layout).performClick();
		ActivityGoods goods = AppHost.next(main, ActivityGoods.class);
		// The goods page fills its title from the backend, so buying before it is non-empty would
		// act on an unloaded page.
		AppHost.idleUntil(() -> !text(goods, R.id.fragment_goods_title).isEmpty());
		goods.findViewById(R.id.fragment_goods_buy).performClick();
		ActivityConfirmOrder1 confirm = AppHost.next(goods, ActivityConfirmOrder1.class);
		awaitConfirm(confirm);
		return confirm;
	}

	private ActivityPayMode1 buyNow() {
		ActivityConfirmOrder1 confirm = confirmBuyingNow();
		submit(confirm);
		return AppHost.next(confirm, ActivityPayMode1.class);
	}

	/** Taps UnionPay, lets its pay screen answer, and hands the answer back. */
	private void unionPay(ActivityPayMode1 pay) {
		pay.findViewById(R.id.activity_paymode2).performClick();
		// The bank screen is started only after an answer arrives, so the looper is turned until a
		// started activity is queued rather than reading it at once.
		AppHost.idleUntil(() -> shadowOf(pay).peekNextStartedActivity() != null);
		PayActivity bank = AppHost.next(pay, PayActivity.class);
		// Activities built separately do not return results to each other, so PayActivity's result
		// code and intent are handed to the pay screen by hand, as the system would on return.
		shadowOf(pay).receiveResult(bank.getIntent(), shadowOf(bank).getResultCode(), shadowOf(bank).getResultIntent());
		AppHost.idleFor(300);
	}

	// job 1
	@Test
	public void theCartShowsItsLinesByStoreAndChangesThemOnTheBackend() {
		// Worked from the assertions: 2 x 11 + 12 + 23 gives 54.9; raising 11 to 3 gives 61.4, so
		// 11 costs 6.5; deleting 23 leaves 31.5, so 23 costs 29.9 and 12 costs 12.0.
		putInCart("11", 2);
		putInCart("12", 1);
		putInCart("23", 1);
		ActivityCart1 cart = openCart();

		// Storegoods 11 and 12 share the first store and 23 is in the second, so three lines make
		// two store rows.
		assertEquals(2, cartList(cart).getChildCount());
		assertEquals("人民广场店", text(cartList(cart).getChildAt(0), R.id.activity_cart_store_text));
		assertEquals("原味薯片", text(goodsRow(cart, 0, 0), R.id.activity_cart_goods_item_text));
		assertEquals("牛奶巧克力", text(goodsRow(cart, 0, 1), R.id.activity_cart_goods_item_text));
		assertEquals("洗发水", text(goodsRow(cart, 1, 0), R.id.activity_cart_goods_item_text));
		assertEquals("总计: ￥54.9", text(cart, R.id.activity_cart_operator_total_money));

		goodsRow(cart, 0, 0).findViewById(R.id.activity_cart_goods_item_increment).performClick();
		AppHost.idleUntil(() -> text(goodsRow(cart, 0, 0), R.id.activity_cart_goods_item_count).equals("3"));
		assertEquals("3", inCart("11"));
		assertEquals("总计: ￥61.4", text(cart, R.id.activity_cart_operator_total_money));

		goodsRow(cart, 1, 0).findViewById(R.id.activity_cart_goods_item_del).performClick();
		AppHost.idleUntil(() -> cartList(cart).getChildCount() == 1);
		assertNull(inCart("23"));
		assertEquals("总计: ￥31.5", text(cart, R.id.activity_cart_operator_total_money));
	}

	@Test
	public void minusDoesNothingAtOneAndTheTotalFollowsTheChecks() {
		putInCart("12", 1);
		putInCart("23", 2);
		ActivityCart1 cart = openCart();
		View commit = cart.findViewById(R.id.activity_cart_operator_commit);

		// At amount 1 the minus button sends no change to the backend and the count stays 1.
		goodsRow(cart, 0, 0).findViewById(R.id.activity_cart_goods_item_decrement).performClick();
		AppHost.idleFor(300);
		assertFalse(backend.served("/shoppingcart/mod.do"));
		assertEquals("1", text(goodsRow(cart, 0, 0), R.id.activity_cart_goods_item_count));

		// All lines start checked, so select all here unchecks them, the total drops to 0.0 and
		// commit is disabled.
		cart.findViewById(R.id.activity_cart_operator_select_all).performClick();
		AppHost.idleFor(100);
		assertEquals("总计: ￥0.0", text(cart, R.id.activity_cart_operator_total_money));
		assertFalse(commit.isEnabled());

		// Checking the second store adds 2 x 29.9 = 59.8; then checking storegoods 12 adds 12.0
		// for 71.8.
		cartList(cart).getChildAt(1).findViewById(R.id.activity_cart_store_item_check).performClick();
		AppHost.idleFor(100);
		assertEquals("总计: ￥59.8", text(cart, R.id.activity_cart_operator_total_money));
		assertTrue(commit.isEnabled());

		goodsRow(cart, 0, 0).findViewById(R.id.activity_cart_goods_item_check).performClick();
		AppHost.idleFor(100);
		assertEquals("总计: ￥71.8", text(cart, R.id.activity_cart_operator_total_money));
	}

	@Test
	public void theStoreHeaderAndAGoodsRowOpenTheirPages() {
		putInCart("23", 1);
		ActivityCart1 cart = openCart();

		// The store of storegoods 23 has storeinfoid "2", which the store page receives as a
		// string extra.
		cartList(cart).getChildAt(0).findViewById(R.id.activity_cart_store_layout).performClick();
		Intent store = shadowOf(cart).getNextStartedActivity();
		assertEquals(ActivityStore.class.getName(), store.getComponent().getClassName());
		assertEquals("2", store.getStringExtra("storeinfoid"));

		goodsRow(cart, 0, 0).findViewById(R.id.activity_cart_goods_item_layout).performClick();
		Intent goods = shadowOf(cart).getNextStartedActivity();
		assertEquals(ActivityGoods.class.getName(), goods.getComponent().getClassName());
		assertEquals("23", goods.getStringExtra("storegoodsid"));
	}

	// job 2
	@Test
	public void checkoutShowsTheDefaultAddressAndPricesEachStore() {
		// The first store holds 3 x 6.5 + 12.0 = 31.50 and the second 2 x 29.9 = 59.80, together
		// 91.30.
		ActivityConfirmOrder1 confirm = checkout("11", "3", "12", "1", "23", "2");

		// The cart passes a from extra to the confirmation, and its value is checked as it stands.
		assertEquals("gouwuche", confirm.getIntent().getStringExtra("from"));
		assertEquals("小明", text(confirm, R.id.activity_confirm_order_address_people));
		assertEquals("上海市 上海市 黄浦区 南京东路100号", text(confirm, R.id.activity_confirm_order_address_text));
		assertEquals("人民广场店", text(section(confirm, 0), R.id.activity_confirm_order_item_head_store_text));
		assertEquals("￥31.50", text(section(confirm, 0), R.id.activity_confirm_order_item_sum_money));
		assertEquals("无可用", text(section(confirm, 0), R.id.activity_confirm_order_item_coupon));
		assertEquals("静安寺店", text(section(confirm, 1), R.id.activity_confirm_order_item_head_store_text));
		assertEquals("x2", text(section(confirm, 1), R.id.order_goods_count));
		assertEquals("￥59.80", text(section(confirm, 1), R.id.activity_confirm_order_item_sum_money));
		assertEquals("无", text(section(confirm, 1), R.id.activity_confirm_order_item_coupon));
		assertEquals("在线支付", text(section(confirm, 2), R.id.pay_type_text));
		assertEquals("总计:91.30元", text(last(confirm), R.id.activity_cart_operator_total_money));
	}

	@Test
	public void promotionsCouponsAndCreditsRepriceTheOrder() {
		ActivityConfirmOrder1 confirm = checkout("11", "3", "12", "1", "23", "2");

		// Item 0 of the first store's promotion dialog takes 10 percent off, 31.50 x 0.9 = 28.35,
		// and its first coupon then takes 5 off to 23.35; the second store's promotion takes 59.80
		// to 49.80, for 73.15 in all.
		choose(confirm, 0, R.id.activity_layout, 0);
		assertEquals("人民广场店全场九折", text(section(confirm, 0), R.id.activity_confirm_order_item_activity));
		assertEquals("￥28.35", text(section(confirm, 0), R.id.activity_confirm_order_item_sum_money));
		choose(confirm, 0, R.id.coupon_layout, 0);
		assertEquals("满30减5元现金券", text(section(confirm, 0), R.id.activity_confirm_order_item_coupon));
		assertEquals("￥23.35", text(section(confirm, 0), R.id.activity_confirm_order_item_sum_money));
		choose(confirm, 1, R.id.activity_layout, 0);
		assertEquals("￥49.80", text(section(confirm, 1), R.id.activity_confirm_order_item_sum_money));
		assertEquals("总计:73.15元", text(last(confirm), R.id.activity_cart_operator_total_money));

		// User 1's 500 credits are worth 5.00, 100 credits to the yuan, so using all of them
		// leaves 0 and a total of 68.15.
		useCredits(confirm);
		assertEquals("500(￥5.00元)", text(confirm, R.id.activity_confirm_order_score_label));
		assertEquals("0(￥0.00元)", text(confirm, R.id.remain_credit));
		assertEquals("总计:68.15元", text(last(confirm), R.id.activity_cart_operator_total_money));
	}

	@Test
	public void creditsCannotBeUsedAtZeroPoints() {
		// The row is changed before checkout so the confirmation reads zero credits; the switch
		// then refuses with a toast and stays unchecked.
		backend.data.find("userinfo", "userinfoid", "1").addProperty("personcredit", "0");
		ActivityConfirmOrder1 confirm = checkout("12", "1");
		CompoundButton credits = (CompoundButton) confirm.findViewById(R.id.activity_confirm_order_score_switch);

		credits.performClick();

		assertEquals("您的积分为0,不能使用", ShadowToast.getTextOfLatestToast());
		assertFalse(credits.isChecked());
	}

	@Test
	public void anotherAddressIsPickedFromTheAddressList() {
		// A copy of address 1 under another name and not default is inserted, giving the picker
		// two rows; the new id is kept to check the submitted order.
		JsonObject address = backend.data.find("receiveaddress", "receiveaddressid", "1").deepCopy();
		address.addProperty("receivename", "小红");
		address.addProperty("isdefault", "0");
		String id = backend.data.insert("receiveaddress", "receiveaddressid", address).get("receiveaddressid").getAsString();
		ActivityConfirmOrder1 confirm = checkout("12", "1");

		confirm.findViewById(R.id.activity_confirm_order_address_item).performClick();
		ActivityMyAddressSelectList picker = AppHost.next(confirm, ActivityMyAddressSelectList.class);
		ListView addresses = (ListView) picker.findViewById(R.id.listview_my_address);
		AppHost.idleUntil(() -> addresses.getChildCount() == 2);
		// Picks the second row, the inserted address, at position 1.
		addresses.performItemClick(addresses.getChildAt(1), 1, 1);
		// The picker's result is handed back to the confirmation by hand, since separately built
		// activities do not return results to each other.
		shadowOf(confirm).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("小红", text(confirm, R.id.activity_confirm_order_address_people));

		submit(confirm);
		assertEquals(id, newOrders().get(0).get("relreceiveaddressid").getAsString());
	}

	@Test
	public void anOrderNeedsAnAddress() {
		// Removing the only address leaves the user with none.
		backend.data.table("receiveaddress").remove(backend.data.find("receiveaddress", "receiveaddressid", "1"));
		ActivityConfirmOrder1 confirm = checkout("12", "1");

		// Clicks commit directly rather than through submit, which would wait for a finish that
		// never comes.
		last(confirm).findViewById(R.id.activity_cart_operator_commit).performClick();
		AppHost.idleFor(300);

		assertEquals("请添加收货地址", ShadowToast.getTextOfLatestToast());
		assertFalse(backend.served("/orderinfo/addforac.do"));
		assertFalse(confirm.isFinishing());
	}

	// job 3
	@Test
	public void submittingTheCartMakesOneOrderPerStoreAndEmptiesIt() {
		// Three lines in two stores; unchecking goodsRow(cart, 0, 1), storegoods 13, leaves it out
		// of the order and in the cart.
		putInCart("11", 3);
		putInCart("13", 1);
		putInCart("23", 2);
		ActivityCart1 cart = openCart();
		goodsRow(cart, 0, 1).findViewById(R.id.activity_cart_goods_item_check).performClick();
		AppHost.idleFor(100);
		ActivityConfirmOrder1 confirm = checkout(cart);
		useCredits(confirm);
		((EditText) section(confirm, 0).findViewById(R.id.remark)).setText("少放冰");

		submit(confirm);

		// Order 0 is the first store's 3 x 6.5 = 19.50 less 5.00 of credits, giving 14.50, with
		// the remark; order 1 is the second store's 59.80. Only the submitted lines leave the
		// cart.
		List<JsonObject> orders = newOrders();
		assertEquals(2, orders.size());
		assertEquals("少放冰", orders.get(0).get("customerremark").getAsString());
		assertEquals("3", goodsOf(orders.get(0)).get(0).get("goodsNum").getAsString());
		assertEquals("14.50", orders.get(0).get("price").getAsString());
		assertEquals("59.80", orders.get(1).get("price").getAsString());
		assertEquals("0", backend.data.find("userinfo", "userinfoid", "1").get("personcredit").getAsString());
		assertNull(inCart("11"));
		assertNull(inCart("23"));
		assertEquals("1", inCart("13"));
		assertEquals(ActivityMyOrderList.class.getName(), nextStarted(confirm));
		// The confirmation answers its caller with result code 100, and the cart finishes when it
		// receives it.
		assertEquals(100, shadowOf(confirm).getResultCode());
		shadowOf(cart).receiveResult(confirm.getIntent(), 100, null);
		assertTrue(cart.isFinishing());
	}

	@Test
	public void anotherPayTypeGoesToTheOrderListAndKeepsItsLabel() {
		ActivityConfirmOrder1 confirm = checkout("12", "1");

		// With a single store the pay type section is at index 1; item 1 of its dialog is the
		// other pay type, saved as paytype "2".
		section(confirm, 1).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(1);
		// Picking the pay type does not go through reprice, so the credits switch triggers the
		// repricing that the label must survive.
		useCredits(confirm);
		assertEquals("货到付款", text(section(confirm, 1), R.id.pay_type_text));
		submit(confirm);

		assertEquals("2", newOrders().get(0).get("paytype").getAsString());
		assertEquals(ActivityMyOrderList.class.getName(), nextStarted(confirm));
	}

	@Test
	public void anOrderPaidWithCreditsGoesToTheOrderList() {
		// User 1's credits cover the whole price of storegoods 13, so the total is 0.00 and the
		// order is saved with paystatus "2" without a pay screen.
		ActivityConfirmOrder1 confirm = checkout("13", "1");
		useCredits(confirm);
		assertEquals("总计:0.00元", text(last(confirm), R.id.activity_cart_operator_total_money));

		submit(confirm);

		assertEquals("2", newOrders().get(0).get("paystatus").getAsString());
		assertEquals(ActivityMyOrderList.class.getName(), nextStarted(confirm));
	}

	@Test
	public void anOrderUnderOneYuanStillGoesToPayment() {
		// With 100 credits, 1.00 comes off storegoods 13 and 0.50 is left, which still needs the
		// pay screen.
		backend.data.find("userinfo", "userinfoid", "1").addProperty("personcredit", "100");
		ActivityConfirmOrder1 confirm = checkout("13", "1");
		useCredits(confirm);
		assertEquals("总计:0.50元", text(last(confirm), R.id.activity_cart_operator_total_money));

		submit(confirm);

		ActivityPayMode1 pay = AppHost.next(confirm, ActivityPayMode1.class);
		assertEquals(newOrders().get(0).get("orderinfoid").getAsString(), pay.getIntent().getStringExtra("orderinfoid"));
	}

	@Test
	public void buyingNowUnderOneYuanStillGoesToPayment() {
		// 1150 credits cover 11.50 of the 12.00 goods, leaving 0.50 to pay.
		backend.data.find("userinfo", "userinfoid", "1").addProperty("personcredit", "1150");
		ActivityConfirmOrder1 confirm = confirmBuyingNow();
		useCredits(confirm);
		assertEquals("总计:0.50元", text(last(confirm), R.id.activity_cart_operator_total_money));

		submit(confirm);

		AppHost.next(confirm, ActivityPayMode1.class);
	}

	// job 4
	@Test
	public void buyingNowOrdersOneGoodsAndOpensThePayment() {
		// Buying now creates the order straight from the goods page, so the shopping cart table
		// stays empty.
		ActivityPayMode1 pay = buyNow();

		JsonObject order = newOrders().get(0);
		assertEquals(order.get("orderinfoid").getAsString(), pay.getIntent().getStringExtra("orderinfoid"));
		assertEquals("12.00", order.get("price").getAsString());
		assertEquals("1", goodsOf(order).get(0).get("goodsNum").getAsString());
		assertEquals("12", goodsOf(order).get(0).get("storegoodsid").getAsString());
		assertEquals(0, backend.data.table("shoppingcart").size());
	}

	// job 5
	@Test
	public void alipayKeepsTheScreenUntilItAnswersPaid() {
		ActivityPayMode1 pay = buyNow();

		// With the paid answer off, the pay record is still sent to the backend but the screen
		// stays open; once paid, the same click finishes it with result code 100.
		pay.findViewById(R.id.activity_paymode1).performClick();
		AppHost.idleUntil(() -> backend.served("/payrecord/addAlipayForac.do"));
		AppHost.idleFor(500);
		assertFalse(pay.isFinishing());

		AliPay.answerPaidForTest(true);
		pay.findViewById(R.id.activity_paymode1).performClick();
		AppHost.idleUntil(pay::isFinishing);
		assertEquals(100, shadowOf(pay).getResultCode());
	}

	@Test
	public void unionPayKeepsTheScreenUntilItAnswersPaid() {
		ActivityPayMode1 pay = buyNow();

		// The first round answers not paid and keeps the screen; the second answers paid.
		unionPay(pay);
		assertFalse(pay.isFinishing());

		PayActivity.answerPaidForTest(true);
		unionPay(pay);
		AppHost.idleUntil(pay::isFinishing);
		assertEquals(100, shadowOf(pay).getResultCode());
	}

	@Test
	public void aPaidOrderFinishesThePaymentEvenWhenTheUserCannotBeReloaded() {
		ActivityPayMode1 pay = buyNow();
		// The user reload handler is made to fail before paying, and the screen must still finish
		// with result 100.
		backend.on("/userinfo/find.do", r -> {
			throw new IllegalStateException("down");
		});

		PayActivity.answerPaidForTest(true);
		unionPay(pay);
		AppHost.idleUntil(pay::isFinishing);

		assertEquals(100, shadowOf(pay).getResultCode());
	}

	@Test
	public void anOrderWithNothingLeftToPayFinishesThePayment() {
		ActivityPayMode1 pay = buyNow();
		// Marking the order paid in the backend makes the UnionPay click finish the screen without
		// starting the bank screen.
		newOrders().get(0).addProperty("paystatus", "2");

		pay.findViewById(R.id.activity_paymode2).performClick();
		AppHost.idleUntil(pay::isFinishing);

		assertEquals(100, shadowOf(pay).getResultCode());
		assertNull(shadowOf(pay).getNextStartedActivity());
	}

	@Test
	public void theOtherPayModesAreNotThereYet() {
		ActivityPayMode1 pay = buyNow();

		for (int mode : new int[] { R.id.activity_paymode3, R.id.activity_paymode4 }) {
			// The toast record is cleared each round so the assertion reads the toast of this
			// click, not the previous one.
			ShadowToast.reset();
			pay.findViewById(mode).performClick();
			assertEquals("我们会尽快完成此功能,敬请期待", ShadowToast.getTextOfLatestToast());
		}
		assertFalse(pay.isFinishing());
	}
}
