/*
 * Robolectric tests drive the goods detail, store list, store page and in-store search screens
 * against a fresh Backend that AppHost starts before each test and that is stopped after it. Each
 * test seeds or overrides backend data and endpoint handlers first, because the screens fetch as
 * soon as they open. It then opens screens by clicking their views, waits with AppHost.idleUntil
 * or idleFor until the answers are shown, and reads texts from views or list adapters. A login is
 * simulated by saving a user into PreferencesConfig, and it has to happen before the click that
 * needs it.
 */
package com.torrotix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torrotix.model.UserInfo;
import com.torrotix.server.Backend;
import com.torrotix.utility.PreferencesConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class GoodsStoreJobsTest {

	/**
	 * Rebuilt for every test, so any rows a test inserts or removes, and any handler it installs
	 * with on(), are gone by the next test.
	 */
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		// Runs before any screen is built, since each screen reads from this backend as soon as it
		// starts.
		backend = AppHost.start();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/**
	 * Throws ClassCastException if the id is not a TextView, and NullPointerException if the
	 * activity has no view with that id.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Loads user row "1" from the backend's userinfo table and saves it with the fixed second
	 * argument, which is what makes the app act as logged in. Callers do this after startMain but
	 * before the click that needs a user, as the cart and buy-now tests do.
	 */
	private void logIn() {
		UserInfo user = new Gson().fromJson(backend.data.find("userinfo", "userinfoid", "1"), UserInfo.class);
		PreferencesConfig.getInstance().saveUserinfo(user, "123456");
	}

	/** Opens a hot goods tile of the home (1 牛奶巧克力 of 人民广场店, 4 the car wash service) and waits for its detail. */
	private ActivityGoods openGoods(ActivityMain main, int tile) {
		// The tile number is 1-based: tile 1 picks pop_1_layout at index 0, and any tile outside 1
		// to 4 throws ArrayIndexOutOfBoundsException.
		int[] tiles = { R.id.pop_1_layout, R.id.pop_2_layout, R.id.pop_3_layout, R.id.pop_4_layout };
		main.findViewById(tiles[tile - 1]).performClick();
		ActivityGoods goods = AppHost.next(main, ActivityGoods.class);
		// An empty title means the goods answer has not been bound yet, so waiting on it keeps
		// callers from reading half-filled views.
		AppHost.idleUntil(() -> !text(goods, R.id.fragment_goods_title).isEmpty());
		return goods;
	}

	private ActivityGoods openGoods(int tile) {
		// Starts a fresh main screen, which only the logged-out tests use, since logging in has to
		// come between startMain and the click.
		return openGoods(AppHost.startMain(backend), tile);
	}

	/** The texts of a view's TextViews with the given id in each row of a list or grid. */
	private static List<String> column(AdapterView<?> list, int id) {
		List<String> texts = new ArrayList<String>();
		// The loop runs over the adapter's count, not the child views, so rows scrolled off screen
		// are read too.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter inflate a new row each time. The texts
			// therefore match what the adapter would bind, whichever rows are on screen.
			View row = list.getAdapter().getView(i, null, list);
			texts.add(((TextView) row.findViewById(id)).getText().toString());
		}
		return texts;
	}

	/** The store page as the goods page's store row opens it, once its look for a next page is over too. */
	private ActivityStore openStoreFromGoods() {
		ActivityGoods goods = openGoods(1);
		// The store row of goods tile 1 opens store "1", as the first detail test checks through
		// the started intent.
		goods.findViewById(R.id.fragment_goods_tab1_parameters_store).performClick();
		ActivityStore store = AppHost.next(goods, ActivityStore.class);
		// A count above zero means the first page has been shown. The next 500 ms lets the
		// following request end too, so a late answer cannot change the grid under the caller.
		AppHost.idleUntil(() -> storeGrid(store).getAdapter().getCount() > 0);
		AppHost.idleFor(500);
		return store;
	}

	private static GridView storeGrid(Activity store) {
		// The id names the pull-to-refresh wrapper, and the adapter lives on the GridView that
		// getRefreshableView returns.
		return ((PullToRefreshGridView) store.findViewById(R.id.gridview)).getRefreshableView();
	}

	/** Runs a click and lets the store's goods grid load anew. */
	private static List<String> reloadStore(ActivityStore store, Runnable click) {
		click.run();
		// A fixed wait is used because the reloaded grid may hold the same number of rows, or
		// none, so no count condition marks the end of the reload.
		AppHost.idleFor(800);
		return column(storeGrid(store), R.id.item_title);
	}

	// job 1
	@Test
	public void theGoodsDetailShowsTheGoodsAndItsStore() {
		ActivityGoods goods = openGoods(1);

		// Goods tile 1 is 牛奶巧克力 at 人民广场店, and its offer is storegoods 12, which the cart and
		// buy-now tests rely on as well.
		assertEquals("牛奶巧克力", text(goods, R.id.fragment_goods_title));
		assertEquals("12.00", text(goods, R.id.fragment_goods_price));
		assertEquals("￥15.00", text(goods, R.id.fragment_goods_origin_price));
		assertEquals("人民广场店", text(goods, R.id.fragment_goods_tab1_parameters_store_title));
		assertEquals("★★★★★", text(goods, R.id.fragment_goods_tab1_parameters_store_rate));
		assertEquals("12", text(goods, R.id.fragment_goods_tab1_parameters_credit_text1));
		assertEquals("示例食品", text(goods, R.id.fragment_goods_tab1_parameters_brand_text));
		assertEquals("80g", text(goods, R.id.fragment_goods_tab1_parameters_standard_text));
		assertEquals("北京", text(goods, R.id.fragment_goods_tab1_parameters_produce_text));
		assertEquals("休闲零食", text(goods, R.id.fragment_goods_tab1_parameters_age_text));
		assertEquals("有 0 人赞", text(goods, R.id.fragment_goods_count_text));
		assertEquals(View.VISIBLE, goods.findViewById(R.id.fragment_goods_add_cart).getVisibility());

		goods.findViewById(R.id.fragment_goods_tab1_parameters_store).performClick();
		// The store page is checked only through the intent it would start. The activity itself is
		// not built here.
		Intent store = shadowOf(goods).getNextStartedActivity();
		assertEquals(ActivityStore.class.getName(), store.getComponent().getClassName());
		assertEquals("1", store.getStringExtra("storeinfoid"));

		goods.findViewById(R.id.fragment_goods_tab1_parameters_credit_text_help).performClick();
		// AppHost.next builds the web view the help link started, so its title and last loaded URL
		// can be read.
		ActivityWebView help = AppHost.next(goods, ActivityWebView.class);
		assertEquals("用户积分", text(help, R.id.bar_title));
		assertEquals("http://www.mall.example/emall/orderintegral.html", shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void aServiceHasNoAddToCart() {
		ActivityGoods goods = openGoods(4);

		assertEquals("精洗轿车", text(goods, R.id.fragment_goods_title));
		// Tile 4 is a service: its add-to-cart button is gone while buy-now stays visible.
		assertEquals(View.GONE, goods.findViewById(R.id.fragment_goods_add_cart).getVisibility());
		assertEquals(View.VISIBLE, goods.findViewById(R.id.fragment_goods_buy).getVisibility());
	}

	// job 2
	@Test
	public void thePictureTabShowsTheDetailPicture() {
		ActivityGoods goods = openGoods(1);
		((ViewPager) goods.findViewById(R.id.viewpage)).setCurrentItem(1);
		ImageView image = (ImageView) goods.findViewById(R.id.fragment_goods_tab2_image);
		// The picture load is over once the progress view is gone. The image and the hidden
		// percentage text are read only after that.
		AppHost.idleUntil(() -> goods.findViewById(R.id.progress).getVisibility() == View.GONE);

		assertNotNull(image.getDrawable());
		assertEquals(View.GONE, goods.findViewById(R.id.text).getVisibility());
	}

	@Test
	public void thePictureTabLoadsUnderACommaDecimalLocale() {
		Locale locale = Locale.getDefault();
		// Under Locale.GERMANY a number formatted by default prints with a comma. The "100.0%"
		// check therefore only passes if the percentage text keeps the dot.
		Locale.setDefault(Locale.GERMANY);
		try {
			ActivityGoods goods = openGoods(1);
			((ViewPager) goods.findViewById(R.id.viewpage)).setCurrentItem(1);
			AppHost.idleUntil(() -> goods.findViewById(R.id.progress).getVisibility() == View.GONE);
			assertEquals("100.0%", text(goods, R.id.text));
		} finally {
			// Restored in finally, because the default locale belongs to the JVM and would
			// otherwise leak into later tests even after a failed assertion.
			Locale.setDefault(locale);
		}
	}

	/** A review of 牛奶巧克力 in 人民广场店 as /orderinfo/grade.do stores it, the i-th minute after an order. */
	private void review(int i) {
		// The row goes straight into the purchaseinfo table. relstoregoodsid "12" ties it to the
		// tile 1 offer, so the goods page's reviews tab lists it.
		JsonObject review = new JsonObject();
		review.addProperty("relstoregoodsid", "12");
		review.addProperty("relgoodsinfoid", "2");
		review.addProperty("nickname", "小明");
		review.addProperty("headpicurl", "/image/head_1.png");
		review.addProperty("content", "评论" + i);
		review.addProperty("grade", "1");
		// Each later i is 60000 ms newer, so review 21 is newer than review 1. The reviews test
		// expects the list to show the newest first.
		review.addProperty("createdate", String.valueOf(1796436000000L + i * 60000L));
		backend.data.insert("purchaseinfo", "purchaseinfoid", review);
	}

	/** A finger drag past the top (down) or past the end (up) of a pull-to-refresh list. */
	private static void pull(PullToRefreshBase<?> view, boolean down) {
		AbsListView list = view.getRefreshableView();
		// Selecting the first or last row puts the list against the edge the drag pulls from, and
		// the 50 ms idle lets that selection take effect.
		list.setSelection(down ? 0 : list.getAdapter().getCount() - 1);
		AppHost.idleFor(50);
		long now = SystemClock.uptimeMillis();
		float from = view.getHeight() / 2f;
		// The drag is a third of the view's height from its middle. For a view 600 px high, it
		// goes from 300 to 500 when pulling down and from 300 to 100 when pulling up.
		float to = from + (down ? 1 : -1) * view.getHeight() / 3f;
		// The three events share one down time and a fixed x of 10, and are spaced 100 ms apart,
		// so they form a single gesture.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, from, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 10, to, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 10, to, 0));
	}

	// job 3
	@Test
	public void theReviewsTabPagesTheStoredReviews() {
		// Twenty-one reviews make a first page of 20 plus a second page of one.
		for (int i = 1; i <= 21; i++) {
			review(i);
		}
		ActivityGoods goods = openGoods(1);
		PullToRefreshListView reviews = (PullToRefreshListView) goods.findViewById(R.id.fragment_goods_tab3_listview);
		ListView list = reviews.getRefreshableView();
		AppHost.idleUntil(() -> list.getAdapter().getCount() > 0);

		List<String> texts = column(list, R.id.fragment_goods_tab3_item_content);
		assertEquals(20, texts.size());
		// The newest review comes first, and the count text shows all 21 reviews, not just the
		// page.
		assertEquals("评论21", texts.get(0));
		assertEquals("有 21 人赞", text(goods, R.id.fragment_goods_count_text));

		// Pulling up past the end asks for page 2, which adds the oldest review as row 21.
		pull(reviews, false);
		AppHost.idleUntil(() -> list.getAdapter().getCount() == 21);
		assertEquals("评论1", column(list, R.id.fragment_goods_tab3_item_content).get(20));

		review(22);
		// Pulling down reloads from page 1. The count drops back to 20, and the new review 22 is
		// on top.
		pull(reviews, true);
		AppHost.idleUntil(() -> list.getAdapter().getCount() == 20);
		assertEquals("评论22", column(list, R.id.fragment_goods_tab3_item_content).get(0));
	}

	@Test
	public void noReviewsShowsThatNobodyHasReviewed() {
		ActivityGoods goods = openGoods(1);
		ListView list = ((PullToRefreshListView) goods.findViewById(R.id.fragment_goods_tab3_listview)).getRefreshableView();
		// The screen has asked for its reviews at least once, and the extra 300 ms lets the answer
		// be bound before the rows are read.
		AppHost.idleUntil(() -> backend.served("/purchaseinfo/findlistforpage.do"));
		AppHost.idleFor(300);

		// With no stored reviews the list is not empty: it shows one placeholder row.
		assertEquals(List.of("还没有人评论"), column(list, R.id.fragment_goods_tab3_item_content));
	}

	@Test
	public void aFailedReviewsPullEndsAndIsRetriedOnTheSamePage() {
		ActivityGoods goods = openGoods(1);
		PullToRefreshListView reviews = (PullToRefreshListView) goods.findViewById(R.id.fragment_goods_tab3_listview);
		AppHost.idleUntil(() -> backend.served("/purchaseinfo/findlistforpage.do"));
		AppHost.idleFor(300);
		List<String> pages = new CopyOnWriteArrayList<String>();
		// Installed only after page 1 has loaded. Each later request records its pageNo and then
		// fails, so only the pulls reach this handler.
		backend.on("/purchaseinfo/findlistforpage.do", r -> {
			pages.add(r.get("pageNo"));
			throw new IllegalStateException("down");
		});
		pull(reviews, false);
		AppHost.idleUntil(() -> pages.size() == 1);
		// The 300 ms lets the failed pull end its refreshing state, so the second drag starts a
		// new load.
		AppHost.idleFor(300);
		pull(reviews, false);
		AppHost.idleUntil(() -> pages.size() == 2);
		// Both requests ask for page 2, so a failed load leaves the page number where it was.
		assertEquals(List.of("2", "2"), pages);
	}

	// job 4
	@Test
	public void addToCartPutsTheGoodsIntoTheBackendsCart() {
		ActivityMain main = AppHost.startMain(backend);
		// The login comes after main starts and before the goods page opens, so the add-to-cart
		// click finds a user.
		logIn();
		ActivityGoods goods = openGoods(main, 1);
		goods.findViewById(R.id.fragment_goods_add_cart).performClick();
		AppHost.idleUntil(() -> backend.served("/shoppingcart/add.do"));
		AppHost.idleFor(300);

		assertEquals("添加购物车成功", ShadowToast.getTextOfLatestToast());
		// The cart row is read back from the backend's shoppingcart table for user "1", with
		// storegoods 12 and an amount of 1.
		List<JsonObject> cart = backend.data.where("shoppingcart", "reluserinfoid", "1");
		assertEquals(1, cart.size());
		assertEquals("12", cart.get(0).get("relstoregoodsid").getAsString());
		assertEquals("1", cart.get(0).get("amount").getAsString());
	}

	@Test
	public void loggedOutAddToCartAndBuyNowOpenTheLogin() {
		ActivityGoods goods = openGoods(1);
		// Logged out, both buttons start the login screen instead of acting. AppHost.next is used
		// here only to require that the login screen was started.
		goods.findViewById(R.id.fragment_goods_add_cart).performClick();
		AppHost.next(goods, ActivityLogin.class);
		goods.findViewById(R.id.fragment_goods_buy).performClick();
		AppHost.next(goods, ActivityLogin.class);
		assertTrue(!backend.served("/shoppingcart/add.do"));
	}

	@Test
	public void tapsOnAGoodsThatFailedToLoadDoNothing() {
		backend.on("/goodsinfo/findbystoregoods.do", r -> {
			// Backend.Fail carries a message, and the goods page shows that message as a toast,
			// which the wait below watches for.
			throw new Backend.Fail("商品已下架");
		});
		ActivityMain main = AppHost.startMain(backend);
		logIn();
		main.findViewById(R.id.pop_1_layout).performClick();
		ActivityGoods goods = AppHost.next(main, ActivityGoods.class);
		AppHost.idleUntil(() -> "商品已下架".equals(ShadowToast.getTextOfLatestToast()));
		// Although the user is logged in, none of these five controls starts a screen, opens a
		// dialog or calls the cart endpoint while the goods are missing.
		for (int id : new int[] { R.id.fragment_goods_call_store, R.id.fragment_goods_add_cart, R.id.fragment_goods_buy,
				R.id.fragment_goods_tab1_parameters_store, R.id.fragment_goods_share }) {
			goods.findViewById(id).performClick();
		}
		AppHost.idleFor(100);
		assertEquals(null, shadowOf(goods).getNextStartedActivity());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(!backend.served("/shoppingcart/add.do"));
	}

	// job 5
	@Test
	public void buyNowOpensTheOrderConfirmationWithTheGoods() {
		ActivityMain main = AppHost.startMain(backend);
		logIn();
		ActivityGoods goods = openGoods(main, 1);
		goods.findViewById(R.id.fragment_goods_buy).performClick();
		// Buy-now goes straight to the order confirmation and does not call the cart endpoint.
		Intent confirm = shadowOf(goods).getNextStartedActivity();

		assertEquals(ActivityConfirmOrder1.class.getName(), confirm.getComponent().getClassName());
		assertEquals("lijigoumai", confirm.getStringExtra("from"));
		// "para" is a JSON string, and its storeGoodsJson is itself a JSON string holding an array
		// of stores, so it is parsed twice. Store 1's first goods entry must be storegoods 12.
		JsonObject para = new Gson().fromJson(confirm.getStringExtra("para"), JsonObject.class);
		assertEquals("1", para.get("userInfoId").getAsString());
		JsonObject store = new Gson().fromJson(para.get("storeGoodsJson").getAsString(), JsonObject[].class)[0];
		assertEquals("1", store.get("storeId").getAsString());
		assertEquals("12", store.getAsJsonArray("goodsList").get(0).getAsJsonObject().get("storegoodsid").getAsString());
	}

	/** Confirms the call dialog and returns the intent it starts. */
	private static Intent confirmCall(Activity activity) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// In this dialog the confirm label sits on the negative button, so that is the button
		// clicked.
		assertEquals("确定", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The idle lets the click's intent be started before the next started activity is read.
		AppHost.idleFor(50);
		return shadowOf(activity).getNextStartedActivity();
	}

	// job 6
	@Test
	public void callingTheStoreDialsItsNumber() {
		ActivityGoods goods = openGoods(1);
		// Calling from the goods page goes through a confirm dialog before the ACTION_CALL intent
		// is started.
		goods.findViewById(R.id.fragment_goods_call_store).performClick();
		Intent call = confirmCall(goods);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:02163210001", call.getDataString());

		goods.findViewById(R.id.fragment_goods_tab1_parameters_store).performClick();
		ActivityStore store = AppHost.next(goods, ActivityStore.class);
		// The phone row is only clicked once its text has been filled from the store's data.
		AppHost.idleUntil(() -> text(store, R.id.store_phone_text).length() > 0);
		store.findViewById(R.id.store_phone).performClick();
		assertEquals("tel:02163210001", confirmCall(store).getDataString());
	}

	// job 7
	@Test
	public void sharingHandsTheGoodsToTheChooser() {
		ActivityGoods goods = openGoods(1);
		goods.findViewById(R.id.fragment_goods_share).performClick();
		Intent chooser = shadowOf(goods).getNextStartedActivity();

		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual send intent in EXTRA_INTENT, and the subject and text are
		// read from that inner intent.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("牛奶巧克力", send.getStringExtra(Intent.EXTRA_SUBJECT));
		String shared = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(shared, shared.startsWith("我很喜欢\"牛奶巧克力\""));
		assertTrue(shared, shared.endsWith("/emall/downapp/downapp.html"));
	}

	// job 8
	@Test
	public void otherStoresListEveryOfferNearestFirst() {
		ActivityGoods goods = openGoods(1);
		goods.findViewById(R.id.search_goods_in_other_store).performClick();
		ActivityOneGoodsInNearStore others = AppHost.next(goods, ActivityOneGoodsInNearStore.class);
		GridView grid = ((PullToRefreshGridView) others.findViewById(R.id.gridview)).getRefreshableView();
		// The grid is filled from the other-stores answer. A count above zero means it has been
		// bound.
		AppHost.idleUntil(() -> grid.getAdapter().getCount() > 0);

		assertEquals("看看其他店", text(others, R.id.bar_title));
		// The two offers of this goods, in the order the grid shows them.
		assertEquals(List.of("￥ 12.00", "￥ 13.50"), column(grid, R.id.item_price));
		// Row 1 is the second offer, storegoods 32, which opens its own goods page.
		grid.performItemClick(null, 1, 1);
		Intent next = shadowOf(others).getNextStartedActivity();
		assertEquals(ActivityGoods.class.getName(), next.getComponent().getClassName());
		assertEquals("32", next.getStringExtra("storegoodsid"));
	}

	/** The 门店 tab of the main screen. */
	private static void openStoreTab(ActivityMain main) {
		((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
		// The short idle lets the tab switch build the store list fragment before callers look it
		// up.
		AppHost.idleFor(100);
	}

	// job 9
	@Test
	public void theStoreTabListsAllStoresNearestFirst() {
		ActivityMain main = AppHost.startMain(backend);
		openStoreTab(main);
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.fragment_store_list_tab1_listview)).getRefreshableView();
		AppHost.idleUntil(() -> list.getAdapter().getCount() > 0);

		// All three stores are listed in the order the adapter holds them.
		assertEquals(List.of("人民广场店", "静安寺店", "陆家嘴店"), column(list, R.id.fragment_store_list_item_name));
		list.performItemClick(null, 1, 1);
		ActivityStore store = AppHost.next(main, ActivityStore.class);
		// Row 1 is the second store, so the store page gets storeinfoid "2".
		assertEquals("2", store.getIntent().getStringExtra("storeinfoid"));
		// the info tab, from the storeinfo extra before the goods have come
		assertEquals("静安寺店", text(store, R.id.store_title));
		assertEquals("上海市静安区南京西路1600号", text(store, R.id.store_address_text));
	}

	@Test
	public void boughtFromNeedsALoginAndListsTheStoresOfTheUsersOrders() {
		// the user's orders are left with 人民广场店 and 静安寺店
		backend.data.table("orderinfo").remove(2);
		ActivityMain main = AppHost.startMain(backend);
		openStoreTab(main);
		ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.indicator)).getChildAt(0);
		// The indicator's first child holds the tab views. Clicking the second one while logged
		// out opens the login screen.
		tabs.getChildAt(1).performClick();
		AppHost.next(main, ActivityLogin.class);

		// back from the login, the tab resumes with the user
		logIn();
		// Pausing and resuming main stands in for coming back from the login screen, which is when
		// the tab looks for a user again.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.fragment_store_list_tab2_listview)).getRefreshableView();
		AppHost.idleUntil(() -> list.getAdapter().getCount() > 0);
		assertEquals(List.of("人民广场店", "静安寺店"), column(list, R.id.fragment_store_list_item_name));
	}

	// job 10
	@Test
	public void theStorePageListsTheStoresGoodsAndInfo() {
		for (int i = 0; i < 15; i++) {
			// deepCopy gives each insert its own JsonObject instead of the stored row of offer 11.
			JsonObject offer = backend.data.find("storegoods", "storegoodsid", "11").deepCopy();
			backend.data.insert("storegoods", "storegoodsid", offer);
		}
		ActivityStore store = openStoreFromGoods();
		// The first page holds 20 offers, and pulling up loads the rest. The final count of 23
		// means the store has 8 offers besides the 15 copies.
		assertEquals(20, storeGrid(store).getAdapter().getCount());
		pull((PullToRefreshGridView) store.findViewById(R.id.gridview), false);
		AppHost.idleUntil(() -> storeGrid(store).getAdapter().getCount() == 23);

		// The store's name, grade, hours and delivery text are read once both pages have loaded.
		assertEquals("人民广场店", text(store, R.id.bar_title));
		assertEquals("人民广场店", text(store, R.id.store_title));
		assertEquals("★★★★★", text(store, R.id.store_rate));
		assertEquals("08:00-22:00", text(store, R.id.store_time));
		assertEquals("满50元免费配送", text(store, R.id.store_express_text));
	}

	/** Builds the activity the given one started last and rotates it, while the backend holds its answers if asked. */
	private <T extends Activity> ActivityController<T> rotated(Activity from, Class<T> type, boolean answersHeld) {
		// Robolectric does not create started activities, so this builds the intent the given
		// screen started last into a new controller. The page is therefore not the one
		// AppHost.next would return.
		ActivityController<T> page = Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity());
		if (answersHeld) {
			// setup and recreate both run while this thread holds backend.data's monitor, the way
			// this helper keeps the backend's answers back until the rotation is over.
			synchronized (backend.data) {
				return page.setup().recreate();
			}
		}
		page.setup();
		// This branch reads storeGrid, so it only works for a page with a pull-to-refresh
		// gridview, as ActivityStore has.
		AppHost.idleUntil(() -> storeGrid(page.get()).getAdapter().getCount() > 0);
		return page.recreate();
	}

	@Test
	public void aRotatedGoodsOrStorePageStillServesItsTabs() {
		ActivityMain main = AppHost.startMain(backend);
		main.findViewById(R.id.pop_1_layout).performClick();
		// rotated while its goods load
		ActivityGoods goods = rotated(main, ActivityGoods.class, true).get();
		AppHost.idleUntil(() -> !text(goods, R.id.fragment_goods_title).isEmpty());
		((ViewPager) goods.findViewById(R.id.viewpage)).setCurrentItem(1);
		AppHost.idleUntil(() -> goods.findViewById(R.id.progress).getVisibility() == View.GONE);
		goods.findViewById(R.id.search_goods_in_other_store).performClick();
		// After the rotation, the other-stores link still passes the goods id "2" of tile 1.
		assertEquals("2", shadowOf(goods).getNextStartedActivity().getStringExtra("goodsinfoid"));

		goods.findViewById(R.id.fragment_goods_tab1_parameters_store).performClick();
		// rotated once its goods have come
		ActivityStore store = rotated(goods, ActivityStore.class, false).get();
		AppHost.idleUntil(() -> storeGrid(store).getAdapter().getCount() > 0);
		AppHost.idleFor(500);
		// The recreated store page still takes a category result and reloads its grid with it.
		assertEquals(List.of("婴儿配方奶粉1段"), pickCategory(store, "奶粉/辅食"));
	}

	@Test
	public void theStoreInfoTabStillFollowsTheStoreAfterItsViewIsRebuilt() {
		ActivityStore store = openStoreFromGoods();
		FragmentManager manager = store.getSupportFragmentManager();
		// Detaching and attaching the info tab destroys and rebuilds its view. Each
		// executePendingTransactions makes that step finish before the next one begins.
		manager.beginTransaction().detach(store.storeInfoTab).commit();
		manager.executePendingTransactions();
		manager.beginTransaction().attach(store.storeInfoTab).commit();
		manager.executePendingTransactions();

		// Reloading through sort tab 1 has to update the rebuilt info view, not the old one.
		reloadStore(store, () -> store.findViewById(R.id.fragment_store_tab1_tab1).performClick());
		assertEquals("人民广场店", text(store, R.id.store_title));
	}

	@Test
	public void theSortTabsSortTheStoresGoods() {
		ActivityStore store = openStoreFromGoods();
		// the first load: price high to low
		assertEquals("婴儿配方奶粉1段", column(storeGrid(store), R.id.item_title).get(0));

		// Tab 4 toggles its direction: the first load was price high to low, so the first click
		// sorts low to high.
		List<String> ascending = reloadStore(store, () -> store.findViewById(R.id.fragment_store_tab1_tab4).performClick());
		assertEquals("矿泉水", ascending.get(0));
		List<String> listed = reloadStore(store, () -> store.findViewById(R.id.fragment_store_tab1_tab1).performClick());
		assertEquals("原味薯片", listed.get(0));
		List<String> bestSold = reloadStore(store, () -> store.findViewById(R.id.fragment_store_tab1_tab2).performClick());
		assertEquals("矿泉水", bestSold.get(0));
		// Tab 3's order puts 原味薯片 first, as tab 1's does.
		List<String> third = reloadStore(store, () -> store.findViewById(R.id.fragment_store_tab1_tab3).performClick());
		assertEquals("原味薯片", third.get(0));
		// A second click on tab 4 turns the order back to high to low.
		List<String> descending = reloadStore(store, () -> store.findViewById(R.id.fragment_store_tab1_tab4).performClick());
		assertEquals("婴儿配方奶粉1段", descending.get(0));
	}

	@Test
	public void theCategoryFilterKeepsACodeOrItsWholeGroup() {
		ActivityStore store = openStoreFromGoods();
		store.findViewById(R.id.serach_in_store).performClick();
		ActivityStoreCategory category = AppHost.next(store, ActivityStoreCategory.class);
		// clickLabel makes the category screen set its result. receiveResult then hands that
		// intent to the store page as its activity result, which triggers the reload.
		List<String> group = reloadStore(store, () -> {
			clickLabel(category.findViewById(R.id.activity_category_layout), "奶粉/辅食");
			shadowOf(store).receiveResult(category.getIntent(), Activity.RESULT_OK, shadowOf(category).getResultIntent());
		});
		assertEquals(List.of("婴儿配方奶粉1段"), group);

		store.findViewById(R.id.serach_in_store).performClick();
		ActivityStoreCategory again = AppHost.next(store, ActivityStoreCategory.class);
		List<String> code = reloadStore(store, () -> {
			// This label is matched exactly, newline included. Picking this single code keeps only
			// the one M-size diaper.
			clickLabel(again.findViewById(R.id.activity_category_layout), "M码\n(6-11kg宝宝)");
			shadowOf(store).receiveResult(again.getIntent(), Activity.RESULT_OK, shadowOf(again).getResultIntent());
		});
		assertEquals(List.of("婴儿纸尿裤M码"), code);
	}

	/** Picks a category for the store page, as its category button and screen do, and lets the grid load. */
	private static List<String> pickCategory(ActivityStore store, String label) {
		// It opens the category screen and returns what the grid shows after the store page
		// receives the category pick.
		store.findViewById(R.id.serach_in_store).performClick();
		ActivityStoreCategory category = AppHost.next(store, ActivityStoreCategory.class);
		return reloadStore(store, () -> {
			clickLabel(category.findViewById(R.id.activity_category_layout), label);
			shadowOf(store).receiveResult(category.getIntent(), Activity.RESULT_OK, shadowOf(category).getResultIntent());
		});
	}

	@Test
	public void theDailyGoodsHeadingPicksItsGroupAndACategoryWithoutGoodsEmptiesTheGrid() {
		// Goods 1 gets type "1301". After that, 原味薯片 alone is listed under 日常用品.
		backend.data.find("goodsinfo", "goodsinfoid", "1").addProperty("relgoodstypeid", "1301");
		ActivityStore store = openStoreFromGoods();
		assertEquals(List.of("原味薯片"), pickCategory(store, "日常用品"));

		// A category with no goods leaves the grid empty and shows the toast, instead of keeping
		// the old rows.
		assertEquals(List.of(), pickCategory(store, "安全防护"));
		assertEquals("没有商品", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aShortDistanceOrAnAnswerWithoutItsListStillShowsTheStore() {
		// Page 1 gets a single offer with distance "0.5", and every later page gets an empty
		// array, so the follow-up request adds nothing.
		backend.on("/goodsinfo/findlistbystore.do", r -> r.get("pageNo").equals("1") ? new Gson().fromJson("[{\"goodsname\":\"矿泉水\","
				+ "\"goodstitlepicurl\":\"/image/goods_1.png\",\"storegoods\":{\"storegoodsid\":\"11\",\"storeprice\":\"2.00\","
				+ "\"origprice\":\"3.00\",\"distance\":\"0.5\"},\"storeinfo\":{\"storename\":\"人民广场店\",\"storegrade\":\"5\","
				+ "\"distance\":\"0.5\"}}]", JsonArray.class) : new JsonArray());
		ActivityStore store = openStoreFromGoods();
		assertEquals(List.of("0.5 km"), column(storeGrid(store), R.id.item_distance));

		// A handler that returns null stands for an answer without its list. The reload must then
		// empty the grid without crashing.
		backend.on("/goodsinfo/findlistbystore.do", r -> null);
		assertEquals(List.of(), reloadStore(store, () -> store.findViewById(R.id.fragment_store_tab1_tab1).performClick()));
	}

	@Test
	public void failAnswersWithoutAListCrashNeitherTheReviewsNorTheSuggestions() {
		backend.on("/purchaseinfo/findlistforpage.do", r -> {
			throw new Backend.Fail("token无效");
		});
		ActivityGoods goods = openGoods(1);
		ListView reviews = ((PullToRefreshListView) goods.findViewById(R.id.fragment_goods_tab3_listview)).getRefreshableView();
		AppHost.idleUntil(() -> backend.served("/purchaseinfo/findlistforpage.do"));
		AppHost.idleFor(300);
		// A failed reviews answer ends like an empty one, with the placeholder row.
		assertEquals(List.of("还没有人评论"), column(reviews, R.id.fragment_goods_tab3_item_content));

		backend.on("/goodsinfo/completekeyword.do", r -> {
			throw new Backend.Fail("token无效");
		});
		goods.findViewById(R.id.fragment_goods_tab1_parameters_store).performClick();
		ActivityStore store = AppHost.next(goods, ActivityStore.class);
		ActivityStoreSearch search = openStoreSearch(store);
		((EditText) search.findViewById(R.id.actionbar_search_edit)).setText("洗");
		AppHost.idleUntil(() -> backend.served("/goodsinfo/completekeyword.do"));
		AppHost.idleFor(300);
		assertEquals(0, ((ListView) search.findViewById(R.id.activity_main_search_listview)).getAdapter().getCount());
	}

	/**
	 * A depth-first search that clicks the first TextView whose whole text equals the label. It
	 * returns performClick's result, and if that is false the search moves on to the next sibling.
	 */
	private static boolean clickLabel(View view, String label) {
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (clickLabel(((ViewGroup) view).getChildAt(i), label)) {
					return true;
				}
			}
			// A group in which no child matched returns false, so the caller can keep looking. The
			// tests ignore the final result.
			return false;
		}
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(label)) {
			return view.performClick();
		}
		return false;
	}

	/** The store search as the store page opens it. */
	private static ActivityStoreSearch openStoreSearch(ActivityStore store) {
		store.findViewById(R.id.store_search).performClick();
		return AppHost.next(store, ActivityStoreSearch.class);
	}

	// job 11
	@Test
	public void searchingInAStoreListsThatStoresGoodsByName() {
		// The search runs on the store page of 人民广场店, so only that store's goods are suggested.
		ActivityStoreSearch search = openStoreSearch(openStoreFromGoods());
		((EditText) search.findViewById(R.id.actionbar_search_edit)).setText("洗");
		ListView list = (ListView) search.findViewById(R.id.activity_main_search_listview);
		AppHost.idleUntil(() -> list.getAdapter().getCount() > 0);

		// The four suggestions for "洗", in the order the adapter holds them.
		assertEquals(List.of("洗洁精", "洗发水", "精洗轿车", "婴儿洗发沐浴露"), column(list, R.id.activity_main_search_item_text));
		list.performItemClick(null, 2, 2);
		ActivityCategoryGoodsList_New result = AppHost.next(search, ActivityCategoryGoodsList_New.class);
		GridView grid = ((PullToRefreshGridView) result.findViewById(R.id.gridview)).getRefreshableView();
		AppHost.idleUntil(() -> grid.getAdapter().getCount() > 0);
		// one offer, 人民广场店's, though 陆家嘴店 has it too
		assertEquals(List.of("￥ 38.00"), column(grid, R.id.item_price));
		// Picking a suggestion saves it to the history as a JSON array.
		assertEquals("[\"精洗轿车\"]", PreferencesConfig.getInstance().get("storesearchhistory"));

		// With the box cleared, the list shows the history again, so row 0 is the saved 精洗轿车.
		search.findViewById(R.id.actionbar_search_del).performClick();
		list.performItemClick(null, 0, 0);
		assertEquals("精洗轿车", AppHost.next(search, ActivityCategoryGoodsList_New.class).getIntent().getStringExtra("goodsname"));
	}

	@Test
	public void clearingTheStoreSearchHistoryForgetsItForGood() {
		ActivityStore store = openStoreFromGoods();
		// The history is saved before the search screen opens, because the screen reads it when it
		// starts.
		PreferencesConfig.getInstance().put("storesearchhistory", "[\"牙膏\"]");
		ActivityStoreSearch search = openStoreSearch(store);
		ListView list = (ListView) search.findViewById(R.id.activity_main_search_listview);
		assertEquals(List.of("牙膏"), column(list, R.id.activity_main_search_item_text));
		// the first character hides the keywords, though no suggestion has come
		backend.on("/goodsinfo/completekeyword.do", r -> {
			throw new IllegalStateException("down");
		});
		EditText box = (EditText) search.findViewById(R.id.actionbar_search_edit);
		box.setText("洗");
		AppHost.idleFor(300);
		// getChildCount counts the rows on screen. Zero here means typing hid the history even
		// though no suggestion came back.
		assertEquals(0, list.getChildCount());
		box.setText("");
		search.findViewById(R.id.activity_main_search_clear_history).performClick();

		// Once cleared, the history is gone both from the adapter and from the saved preference,
		// which now holds an empty JSON array.
		assertEquals(0, list.getAdapter().getCount());
		assertEquals("[]", PreferencesConfig.getInstance().get("storesearchhistory"));
	}
}
