/*
 * Drives the order screens through the real app UI against a local backend, the way a user moves
 * between them. openOrders logs user 1 in by saving them to preferences, then taps the fourth tab
 * and its my_order row. The helpers build adapter rows and read their visible texts into one
 * summary string, so a whole row can be checked with one assertion. Tests change rows in
 * backend.data or swap an endpoint with backend.on before or between taps, and that data is what
 * the next screen loads. Each test gets a freshly started backend, which it stops afterwards.
 */
package com.torrotix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torrotix.model.UserInfo;
import com.torrotix.server.Backend;
import com.torrotix.utility.Define;
import com.torrotix.utility.PreferencesConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The order jobs, entered as a user does: 我的 → 我的订单 → a row's buttons, or a goods row → the order detail.
 * The seed has three orders of user 1: 3 (陆家嘴店, a paid unused service), 2 (静安寺店, being delivered, cash on
 * delivery) and 1 (人民广场店, completed, not rated), listed newest first.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {

	/**
	 * Started before and stopped after each test; its data tables are what the screens load and
	 * what the tests edit.
	 */
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = AppHost.start();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/**
	 * Returns the stored JSON row itself, so addProperty on the result changes what the backend
	 * serves on the next request.
	 */
	private JsonObject order(String id) {
		return backend.data.find("orderinfo", "orderinfoid", id);
	}

	/** Logged in, the 我的 tab's my_order row opens the list; waits for its first page. */
	private ActivityMyOrderList openOrders() {
		ActivityMain main = AppHost.startMain(backend);
		UserInfo user = new Gson().fromJson(backend.data.find("userinfo", "userinfoid", "1"), UserInfo.class);
		// Saving user 1 with a password before the tab is tapped makes the 我的 tab treat the user
		// as logged in.
		PreferencesConfig.getInstance().saveUserinfo(user, "123456");
		((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(3).performClick();
		// Gives the tab switch time to run before the row is tapped.
		AppHost.idleFor(300);
		main.findViewById(R.id.my_order).performClick();
		ActivityMyOrderList orders = AppHost.next(main, ActivityMyOrderList.class);
		// The wait ends only once the first page has been delivered to the adapter, so callers can
		// read rows at once.
		AppHost.idleUntil(() -> list(orders).getAdapter().getCount() > 0);
		return orders;
	}

	private static ListView list(ActivityMyOrderList orders) {
		// PullToRefreshListView wraps the ListView that holds the adapter; the rows are read from
		// the inner list.
		return ((PullToRefreshListView) orders.findViewById(R.id.ListView_myorder)).getRefreshableView();
	}

	private static View row(ActivityMyOrderList orders, int position) {
		ListView list = list(orders);
		// Passing a null convertView makes the adapter build a new row view for that position,
		// with the click listeners the adapter sets, so taps on it run the same code as taps on
		// the shown row.
		return list.getAdapter().getView(position, null, list);
	}

	/** The texts of the visible TextViews (and Buttons) with this id under a view, in order. */
	private static List<String> texts(View root, int id) {
		List<String> texts = new ArrayList<String>();
		// Only the view's own visibility is checked, so a visible text under a GONE parent is
		// still collected.
		if (root.getId() == id && root instanceof TextView && root.getVisibility() == View.VISIBLE) {
			texts.add(((TextView) root).getText().toString());
		}
		// Depth-first, pre-order walk, so the texts come out in layout order; with no match the
		// list is empty.
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) root).getChildAt(i), id));
			}
		}
		return texts;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** A row as the user reads it: store|state|item count|total|visible buttons. */
	private static String summary(View row) {
		// An empty part means no button on that side is visible, as in "||联系配送". get(0) throws if
		// the row lacks one of the first four texts. Worked example for order 1: lines x2 at 6.50
		// and x3 at 1.50 give a count of 5 and a total of 13.00 + 4.50 = 17.50.
		return String.join("|", texts(row, R.id.store_name).get(0), texts(row, R.id.order_state).get(0),
				texts(row, R.id.order_goods_desc_count).get(0), texts(row, R.id.order_price).get(0),
				String.join("/", texts(row, R.id.order_oper_left)), String.join("/", texts(row, R.id.order_oper_right)));
	}

	/** Taps a goods row of an order row and waits for the detail's three tabs. */
	private ActivityDetailOrder openDetail(ActivityMyOrderList orders, int position) {
		ViewGroup goods = (ViewGroup) row(orders, position).findViewById(R.id.goods_container);
		// Only the first goods line of the order is tapped; any of them leads to the same order.
		goods.getChildAt(0).findViewById(R.id.order_goods_layout).performClick();
		ActivityDetailOrder detail = AppHost.next(orders, ActivityDetailOrder.class);
		// Waiting on both the address and the delivery tab's store text makes sure the order and
		// the delivery tab have both been filled.
		AppHost.idleUntil(() -> !text(detail, R.id.address_people).isEmpty() && !text(detail, R.id.order_detail3_store_text).isEmpty());
		return detail;
	}

	private static void confirm() {
		// In these dialogs the confirming action sits on the negative button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the work the click posted to the main looper, so callers see its effect straight
		// after.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger drag of dy pixels over the view, from its middle. */
	private static void drag(View view, float dy) {
		long t = SystemClock.uptimeMillis();
		// Coordinates are relative to the view, starting from its centre. A negative dy drags
		// upward, which pulls from the bottom of a list scrolled to its end; a positive dy pulls
		// from the top.
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y + dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + dy, 0));
	}

	// job 1
	@Test
	public void myOrdersListsTheOrdersNewestFirstWithGoodsTotalsAndTheButtonsOfTheirState() {
		ActivityMyOrderList orders = openOrders();

		assertEquals("我的订单", text(orders, R.id.bar_title));
		assertEquals(3, list(orders).getAdapter().getCount());
		// Order 3 is newest, so it comes first; an unused paid service shows 使用 and 取消订单.
		assertEquals("陆家嘴店|未使用|1|42.00|使用|取消订单", summary(row(orders, 0)));
		// Cash on delivery while being delivered shows no left button, only the courier call.
		assertEquals("静安寺店|配送中|3|47.70||联系配送", summary(row(orders, 1)));
		View row = row(orders, 2);
		// A completed, unrated order offers 评价 and 再次购买.
		assertEquals("人民广场店|订单完成|5|17.50|评价|再次购买", summary(row));
		assertEquals(List.of("原味薯片", "矿泉水"), texts(row, R.id.order_goods_title));
		assertEquals(List.of("6.50", "1.50"), texts(row, R.id.order_goods_price));
		assertEquals(List.of("x2", "x3"), texts(row, R.id.order_goods_count));
		ImageView image = (ImageView) ((ViewGroup) row.findViewById(R.id.goods_container)).getChildAt(0).findViewById(R.id.order_goods_image);
		// Compared by ConstantState because each getDrawable call returns a new Drawable object;
		// the wait ends when the first goods image is no longer the empty_photo placeholder.
		Drawable.ConstantState placeholder = orders.getResources().getDrawable(R.drawable.empty_photo).getConstantState();
		AppHost.idleUntil(() -> image.getDrawable() != null && image.getDrawable().getConstantState() != placeholder);
	}

	@Test
	public void aPullFromTheBottomLoadsTheNextTenAndOneFromTheTopReloads() {
		// Ten copies of order 1 plus the three seeded orders make 13, so the first page holds 10
		// and the next pull should bring the remaining 3.
		for (int i = 0; i < 10; i++) {
			JsonObject copy = order("1").deepCopy();
			// The copies are one minute apart and all dated before order 3, which therefore stays
			// first after a reload.
			copy.addProperty("createdate", String.valueOf(1796000000000L - i * 60000L));
			backend.data.insert("orderinfo", "orderinfoid", copy);
			JsonObject line = new JsonObject();
			// Reads the copy's orderinfoid after the insert, so each goods line is tied to the id
			// the copy ends up with.
			line.addProperty("orderinfoid", copy.get("orderinfoid").getAsString());
			line.addProperty("storegoodsid", "11");
			line.addProperty("goodsNum", "1");
			line.addProperty("price", "6.50");
			backend.data.table("ordergoods").add(line);
		}
		ActivityMyOrderList orders = openOrders();
		PullToRefreshListView pull = (PullToRefreshListView) orders.findViewById(R.id.ListView_myorder);
		ListView list = pull.getRefreshableView();
		assertEquals(10, list.getAdapter().getCount());

		list.setSelection(9);
		AppHost.idleFor(100);
		// With the last loaded row selected, an upward drag pulls from the bottom and asks for
		// page 2.
		drag(pull, -400);
		AppHost.idleUntil(() -> list.getAdapter().getCount() == 13);
		list.setSelection(0);
		AppHost.idleFor(100);
		drag(pull, 400);
		// A pull from the top reloads from the first page and drops back to 10 rows.
		AppHost.idleUntil(() -> list.getAdapter().getCount() == 10);
		assertTrue(summary(row(orders, 0)).startsWith("陆家嘴店"));
	}

	@Test
	public void aFailedPullEndsSaysSoAndIsRetriedOnTheSamePageAndAnOrderWithoutGoodsStillShows() {
		ActivityMyOrderList orders = openOrders();
		PullToRefreshListView pull = (PullToRefreshListView) orders.findViewById(R.id.ListView_myorder);
		List<String> pages = new CopyOnWriteArrayList<String>();
		// Records the requested pageNo, then fails the request as an unreachable server would.
		backend.on("/orderinfo/findlistforpage.do", r -> {
			pages.add(r.get("pageNo"));
			throw new IllegalStateException("down");
		});
		list(orders).setSelection(2);
		AppHost.idleFor(100);
		drag(pull, -400);
		// A thrown exception is shown as the generic network error toast.
		AppHost.idleUntil(() -> Define.networkErrMsg.equals(ShadowToast.getTextOfLatestToast()));
		// The second pull proves the first failed pull was ended and a new one can start.
		drag(pull, -400);
		AppHost.idleUntil(() -> pages.size() == 2);
		AppHost.idleFor(300);
		// Now the backend answers with its own error message instead of failing the connection.
		backend.on("/orderinfo/findlistforpage.do", r -> {
			pages.add(r.get("pageNo"));
			throw new Backend.Fail("token无效");
		});
		drag(pull, -400);
		AppHost.idleUntil(() -> pages.size() == 3);
		AppHost.idleFor(300);
		drag(pull, -400);
		AppHost.idleUntil(() -> pages.size() == 4);
		// Four failed pulls all asked for page 2, so a failure never moves the page counter
		// forward.
		assertEquals(List.of("2", "2", "2", "2"), pages);

		JsonObject bare = order("3").deepCopy();
		// Marked used and carrying its store inline; the reply has no goods lines for it.
		bare.addProperty("isused", "1");
		bare.add("storeinfo", backend.data.find("storeinfo", "storeinfoid", "3"));
		backend.on("/orderinfo/findlistforpage.do", r -> {
			JsonArray list = new JsonArray();
			list.add(bare);
			return list;
		});
		list(orders).setSelection(0);
		AppHost.idleFor(100);
		// A pull from the top replaces the list with the one-order reply.
		drag(pull, 400);
		AppHost.idleUntil(() -> list(orders).getAdapter().getCount() == 1);
		View row = row(orders, 0);
		// With no goods the count is 0, while the total still comes from the order; isused 1 turns
		// the state into 已使用 with 评价 and 再次购买.
		assertEquals("陆家嘴店|已使用|0|42.00|评价|再次购买", summary(row));
		row.findViewById(R.id.order_oper_right).performClick();
		// With no goods lines to reorder, tapping 再次购买 starts no screen.
		assertEquals(null, shadowOf(orders).getNextStartedActivity());
	}

	// job 2
	@Test
	public void theDetailShowsTheOrderItsGoodsAndItsDelivery() {
		ActivityDetailOrder detail = openDetail(openOrders(), 1);

		assertEquals("订单详情", text(detail, R.id.bar_title));
		assertEquals("配送中", text(detail, R.id.order_state_text));
		assertEquals("202612080920002", text(detail, R.id.order_number_text));
		// The expected time is formatted in the host's time zone, as the app does, so the test
		// passes in any zone.
		assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(1796692800000L)), text(detail, R.id.order_time_text));
		assertEquals("货到付款", text(detail, R.id.order_pay_type_text));
		assertEquals("货到付款", text(detail, R.id.order_pay_status_text));
		assertEquals("37", text(detail, R.id.order_score_status_text));
		assertEquals("无", text(detail, R.id.order_activity_text));
		assertEquals("无", text(detail, R.id.order_coupon_text));
		assertEquals("0", text(detail, R.id.order_used_credit_text));
		assertEquals("请放门卫", text(detail, R.id.order_leave_message_text));
		assertEquals("小明", text(detail, R.id.address_people));
		assertEquals("13800138000", text(detail, R.id.address_cellphone));
		assertEquals("上海市 上海市 黄浦区 南京东路100号", text(detail, R.id.address_text));

		ListView goods = (ListView) detail.findViewById(R.id.order_detail2_listview);
		assertEquals(2, goods.getAdapter().getCount());
		View line = goods.getAdapter().getView(1, null, goods);
		assertEquals("牙膏|￥ 8.90|x2", texts(line, R.id.order_goods_title).get(0) + "|" + texts(line, R.id.order_goods_price).get(0)
				+ "|" + texts(line, R.id.order_goods_count).get(0));
		assertEquals("3", text(detail, R.id.order_goods_desc_count));
		assertEquals("47.70元", text(detail, R.id.order_price));

		assertEquals("静安寺店", text(detail, R.id.order_detail3_store_text));
		assertEquals("02163210002", text(detail, R.id.order_detail3_store_phone_text));
		assertEquals("王师傅", text(detail, R.id.order_detail3_postman_text));
		assertEquals("13900139002", text(detail, R.id.order_detail3_postman_cellphone_text));
		assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(1796702400000L)), text(detail, R.id.order_detail3_epress_time_text));
	}

	@Test
	public void aDetailWhoseOrderFailsToLoadSaysSoAndItsPhoneRowsDoNothing() {
		ActivityMyOrderList orders = openOrders();
		// Swapped before the tap, so the detail's very first order load fails.
		backend.on("/orderinfo/findForac.do", r -> {
			throw new IllegalStateException("down");
		});
		((ViewGroup) row(orders, 1).findViewById(R.id.goods_container)).getChildAt(0).findViewById(R.id.order_goods_layout).performClick();
		ActivityDetailOrder detail = AppHost.next(orders, ActivityDetailOrder.class);
		AppHost.idleUntil(() -> Define.networkErrMsg.equals(ShadowToast.getTextOfLatestToast()));

		detail.findViewById(R.id.order_detail3_store_phone).performClick();
		detail.findViewById(R.id.order_detail3_postman_cellphone).performClick();
		// The order state stays empty because the order never loaded; the test also checks that
		// tapping the phone rows without data throws nothing.
		assertEquals("", text(detail, R.id.order_state_text));
	}

	/** The goods and delivery tabs get their views rebuilt, as a pager does with a page it leaves and comes back to. */
	@Test
	public void theGoodsAndDeliveryTabsStillFollowTheOrderAfterTheirViewsAreRebuilt() {
		ActivityDetailOrder detail = openDetail(openOrders(), 2);
		FragmentManager manager = detail.getSupportFragmentManager();
		// Detaching and re-attaching each tab destroys and recreates its view, while the same
		// fragment object is kept.
		for (Fragment tab : new Fragment[] { detail.goodsInfoFragment, detail.logisticsFragment }) {
			manager.beginTransaction().detach(tab).commit();
			manager.executePendingTransactions();
			manager.beginTransaction().attach(tab).commit();
			manager.executePendingTransactions();
		}

		// On order 1 the left button is 评价, which opens a screen for a result.
		detail.findViewById(R.id.order_oper_left).performClick();
		ShadowActivity.IntentForResult started = shadowOf(detail).getNextStartedActivityForResult();
		order("1").addProperty("deliveryman", "赵师傅");
		// Result code 100 makes the detail reload; the changed deliveryman must reach the
		// recreated delivery view.
		shadowOf(detail).receiveResult(started.intent, 100, null);
		AppHost.idleUntil(() -> text(detail, R.id.order_detail3_postman_text).equals("赵师傅"));
		// The goods tab, also recreated, still shows order 1's count of 5.
		assertEquals("5", text(detail, R.id.order_goods_desc_count));
	}

	// job 3 (and the detail's reload on result 100)
	@Test
	public void payingOpensThePayScreenWithTheMoneyAndTheDetailReloadsAfterIt() {
		// Order status 1 with pay status 1 makes order 1 awaiting payment, which shows 付款 and
		// 取消订单.
		order("1").addProperty("orderstatus", "1");
		order("1").addProperty("paystatus", "1");
		ActivityMyOrderList orders = openOrders();
		View row = row(orders, 2);
		assertEquals("人民广场店|等待付款|5|17.50|付款|取消订单", summary(row));

		// From the list, paying starts the pay screen without asking for a result.
		row.findViewById(R.id.order_oper_left).performClick();
		Intent pay = shadowOf(orders).getNextStartedActivity();
		assertEquals(ActivityPayMode1.class.getName(), pay.getComponent().getClassName());
		assertEquals("1", pay.getStringExtra("orderinfoid"));
		// The money extra is the order total, 17.50.
		assertEquals("17.50", pay.getStringExtra("money"));

		ActivityDetailOrder detail = openDetail(orders, 2);
		detail.findViewById(R.id.order_oper_left).performClick();
		ShadowActivity.IntentForResult started = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(ActivityPayMode1.class.getName(), started.intent.getComponent().getClassName());
		assertEquals("17.50", started.intent.getStringExtra("money"));
		order("1").addProperty("orderstatus", "2");
		order("1").addProperty("paystatus", "2");
		// The backend now reports order 1 paid before result 100 arrives, so the reload must show
		// the new states.
		shadowOf(detail).receiveResult(started.intent, 100, null);
		AppHost.idleUntil(() -> text(detail, R.id.order_state_text).equals("等待配送"));
		assertEquals("已付款", text(detail, R.id.order_pay_status_text));
	}

	// job 4
	@Test
	public void aServiceVoucherShowsTheOrderCodeAsAQrCode() throws Exception {
		ActivityMyOrderList orders = openOrders();
		// Row 0 is the unused service order, whose left button is 使用.
		row(orders, 0).findViewById(R.id.order_oper_left).performClick();
		ActivityDisplayQRCode qr = AppHost.next(orders, ActivityDisplayQRCode.class);
		// The process view goes GONE once the QR code has been drawn.
		AppHost.idleUntil(() -> qr.findViewById(R.id.process).getVisibility() == View.GONE);

		Bitmap bitmap = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qrcode)).getDrawable()).getBitmap();
		// Reads the bitmap as ARGB ints so ZXing can decode it without Android's image classes.
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
		// The decoded text must be the order code of order 3.
		assertEquals("202612111510003", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
	}

	// job 5
	@Test
	public void ratingStoresTheGradeAndAReviewPerGoodsAndTheOrderShowsRated() {
		ActivityDetailOrder detail = openDetail(openOrders(), 2);
		Button rate = (Button) detail.findViewById(R.id.order_oper_left);
		assertEquals("评价", rate.getText().toString());
		rate.performClick();
		ShadowActivity.IntentForResult started = shadowOf(detail).getNextStartedActivityForResult();
		// The comment screen is built from the started intent, so it gets exactly what the detail
		// passed.
		ActivityComment comment = Robolectric.buildActivity(ActivityComment.class, started.intent).setup().get();

		// The fourth star sets the order grade to 4, checked on the backend below.
		comment.findViewById(R.id.activity_comment_rate_order_star4).performClick();
		ListView goods = (ListView) comment.findViewById(R.id.activity_comment_listview);
		View first = goods.getAdapter().getView(0, null, goods);
		// The first goods line gets a middle rating and text; the second gets only text.
		first.findViewById(R.id.activity_comment_item_middle_comment).performClick();
		((TextView) first.findViewById(R.id.activity_comment_item_comment_edit)).setText("还行");
		View second = goods.getAdapter().getView(1, null, goods);
		((TextView) second.findViewById(R.id.activity_comment_item_comment_edit)).setText("很好");
		comment.findViewById(R.id.commit).performClick();
		// The screen finishes only after its submission succeeded.
		AppHost.idleUntil(comment::isFinishing);
		assertEquals(100, shadowOf(comment).getResultCode());
		assertEquals("4", order("1").get("grade").getAsString());

		// Handing result 100 back makes the detail reload and show the order as rated.
		shadowOf(detail).receiveResult(started.intent, 100, null);
		AppHost.idleUntil(() -> rate.getText().toString().equals("已评价"));

		Intent intent = new Intent().putExtra("storegoodsid", "11");
		ActivityGoods goodsScreen = Robolectric.buildActivity(ActivityGoods.class, intent).setup().get();
		ListView reviews = ((PullToRefreshListView) goodsScreen.findViewById(R.id.fragment_goods_tab3_listview)).getRefreshableView();
		AppHost.idleUntil(() -> reviews.getAdapter().getCount() > 0);
		// The review written for the first goods line appears on goods 11's review tab.
		assertEquals(List.of("还行"), texts(reviews.getAdapter().getView(0, null, reviews), R.id.fragment_goods_tab3_item_content));
	}

	@Test
	public void ratingAnOrderReviewsEachOfItsGoodsAlsoThoseNotScrolledTo() {
		// Six more lines bring order 1 to eight goods lines, more than the comment list shows at
		// once.
		for (String storegoodsid : new String[] { "12", "14", "15", "16", "17", "18" }) {
			JsonObject line = new JsonObject();
			line.addProperty("orderinfoid", "1");
			line.addProperty("storegoodsid", storegoodsid);
			line.addProperty("goodsNum", "1");
			line.addProperty("price", "1.00");
			backend.data.table("ordergoods").add(line);
		}
		ActivityMyOrderList orders = openOrders();
		row(orders, 2).findViewById(R.id.order_oper_left).performClick();
		ActivityComment comment = AppHost.next(orders, ActivityComment.class);
		AppHost.idleFor(300);
		ListView goods = (ListView) comment.findViewById(R.id.activity_comment_listview);
		// Fewer than eight rows are laid out, so some goods lines never got a row view.
		assertTrue(goods.getLastVisiblePosition() < 7);

		comment.findViewById(R.id.commit).performClick();
		AppHost.idleUntil(comment::isFinishing);
		// Eight purchaseinfo rows, one per goods line, show that the lines never scrolled to were
		// submitted as well.
		assertEquals(8, backend.data.table("purchaseinfo").size());
	}

	// job 6 (cancelling refunds the spent credits)
	@Test
	public void cancellingAnOrderRefundsItsCreditsAndRefreshesTheUser() {
		// Status 2 lets the order be cancelled, and 300 spent credits should be refunded.
		order("1").addProperty("orderstatus", "2");
		order("1").addProperty("spendcredits", "300");
		ActivityMyOrderList orders = openOrders();
		View row = row(orders, 2);
		Button cancel = (Button) row.findViewById(R.id.order_oper_right);
		assertEquals("取消订单", cancel.getText().toString());

		cancel.performClick();
		// The confirm dialog comes first; the cancel request is sent only after it.
		confirm();
		// The user is fetched again after the cancel, and the refreshed credit is checked below.
		AppHost.idleUntil(() -> backend.served("/userinfo/find.do"));
		AppHost.idleFor(300);

		assertEquals("4", order("1").get("orderstatus").getAsString());
		// 800 is the credit saved to preferences after that refresh.
		assertEquals("800", PreferencesConfig.getInstance().get("personcredit"));
		// The list row is rebuilt in its cancelled state with only 再次购买.
		assertEquals("人民广场店|订单取消|5|17.50||再次购买", summary(row(orders, 2)));
	}

	@Test
	public void cancellingWhereTheStateNoLongerAllowsItShowsTheBackendsMessage() {
		ActivityDetailOrder detail = openDetail(openOrders(), 0);
		assertEquals("取消订单", text(detail, R.id.order_oper_right));
		// Changed after the detail loaded, so the backend refuses the cancel that the screen still
		// offers.
		order("3").addProperty("isused", "1");

		detail.findViewById(R.id.order_oper_right).performClick();
		confirm();
		// Waits until the backend has handled the change request, then lets the reply be shown.
		AppHost.idleUntil(() -> backend.served("/orderinfo/mod.do"));
		AppHost.idleFor(300);

		assertEquals("该订单当前状态不能取消", ShadowToast.getTextOfLatestToast());
		assertEquals("2", order("3").get("orderstatus").getAsString());
		// The detail keeps its loaded state; a reload would show the order as used.
		assertEquals("未使用", text(detail, R.id.order_state_text));
	}

	// job 7
	@Test
	public void callingTheCourierOrTheStoreAsksThenDials() {
		ActivityMyOrderList orders = openOrders();
		row(orders, 1).findViewById(R.id.order_oper_right).performClick();
		// Nothing is dialled before the user confirms.
		assertEquals(null, shadowOf(orders).getNextStartedActivity());
		confirm();
		// Dials directly with ACTION_CALL and the courier's number.
		Intent call = shadowOf(orders).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13900139002", call.getDataString());

		ActivityDetailOrder detail = openDetail(orders, 1);
		detail.findViewById(R.id.order_detail3_store_phone).performClick();
		confirm();
		assertEquals("tel:02163210002", shadowOf(detail).getNextStartedActivity().getDataString());
	}

	// job 8
	@Test
	public void buyingAGoodsOrderAgainPutsItsLinesInTheCart() {
		ActivityMyOrderList orders = openOrders();
		// 再次购买 on a goods order puts its lines in the cart, and the order list closes itself.
		row(orders, 2).findViewById(R.id.order_oper_right).performClick();
		// The cart is opened from the list, which then finishes.
		AppHost.idleUntil(orders::isFinishing);

		ActivityCart1 cart = AppHost.next(orders, ActivityCart1.class);
		ListView stores = (ListView) cart.findViewById(R.id.activity_cart_listview);
		AppHost.idleUntil(() -> stores.getAdapter().getCount() > 0);
		View store = stores.getAdapter().getView(0, null, stores);
		assertEquals(List.of("原味薯片", "矿泉水"), texts(store, R.id.activity_cart_goods_item_text));
		// The cart counts equal the order's line quantities, x2 and x3.
		assertEquals(List.of("2", "3"), texts(store, R.id.activity_cart_goods_item_count));
	}

	// job 9
	@Test
	public void buyingAServiceOrderAgainConfirmsOneOfItsGoods() {
		// Marking the service used makes the right button 再次购买.
		order("3").addProperty("isused", "1");
		ActivityMyOrderList orders = openOrders();
		row(orders, 0).findViewById(R.id.order_oper_right).performClick();
		ActivityConfirmOrder1 confirm = AppHost.next(orders, ActivityConfirmOrder1.class);
		// The confirm screen loads its order from getconfirm.do; the wait lets that reply be
		// shown.
		AppHost.idleUntil(() -> backend.served("/orderinfo/getconfirm.do"));
		AppHost.idleFor(300);
		View content = confirm.findViewById(R.id.content_layout);
		assertEquals(List.of("陆家嘴店"), texts(content, R.id.activity_confirm_order_item_head_store_text));
		assertEquals(List.of("精洗轿车"), texts(content, R.id.order_goods_title));
		assertEquals(List.of("x1"), texts(content, R.id.order_goods_count));

		ActivityDetailOrder detail = openDetail(orders, 0);
		detail.findViewById(R.id.order_oper_right).performClick();
		Intent again = shadowOf(detail).getNextStartedActivityForResult().intent;
		// The detail's 再次购买 passes the same para extra as the list's, so both paths confirm the
		// same goods.
		assertEquals(confirm.getIntent().getStringExtra("para"), again.getStringExtra("para"));
	}
}
