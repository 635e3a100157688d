/*
 * Robolectric tests that drive the home screen and the screens it opens against a local backend.
 * setUp starts that backend before every test and tearDown stops it after. Each test first edits
 * backend.data or swaps a route's answer with backend.on, then builds ActivityMain, mostly through
 * AppHost.startMain. It then clicks, drags, pages or presses back, and checks the intents started,
 * adapter counts, toasts, dialogs and the backend's served routes. Any data the screen loads on
 * start must be edited before the activity is built. Later edits reach only later requests, such
 * as a pull to reload or a newly opened list.
 */
package com.torrotix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torrotix.model.UserInfo;
import com.torrotix.server.Backend;
import com.torrotix.utility.PreferencesConfig;
import com.zxing.activity.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

	/**
	 * Set by setUp before every test and stopped by tearDown, which JUnit runs even when the test
	 * fails.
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

	// ---- helpers ----

	/** The intent the screen started last, which must open the expected screen. */
	private static Intent started(Activity from, Class<?> expected) {
		// getNextStartedActivity removes the intent from the shadow's queue, so each call sees the
		// next start, and a second call for the same start fails.
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The null check comes first, so "nothing started" is reported as an AssertionError rather
		// than a NullPointerException; the class is compared by its full name.
		if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
		}
		return intent;
	}

	private void logIn() {
		// Turns the backend's user 1 into a UserInfo and saves it with its password to the
		// preferences. Screens already open then pass their login checks on the next click, as the
		// shortcut and cart tests show.
		UserInfo user = new Gson().fromJson(backend.data.find("userinfo", "userinfoid", "1"), UserInfo.class);
		PreferencesConfig.getInstance().saveUserinfo(user, "123456");
	}

	/** Adds discounted offers of goods 1 at store 1, so that lists run to more than one page. */
	private void addDiscountedGoods(int count) {
		for (int i = 0; i < count; i++) {
			// A deep copy of offer 11, so each inserted row is its own JsonObject; 20 copies take
			// the 16 seeded discounted offers to 36.
			JsonObject sg = backend.data.find("storegoods", "storegoodsid", "11").deepCopy();
			backend.data.insert("storegoods", "storegoodsid", sg);
		}
	}

	/**
	 * Depth-first: a view is tested before its children, children in index order, and the first
	 * exact text match wins, or null if none matches.
	 */
	private static View withText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = withText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A finger drag over a pull-to-refresh list: down (towards the bottom) from the top, or up at the bottom. */
	private static void pull(PullToRefreshBase<?> view, boolean fromTop) {
		AbsListView list = view.getRefreshableView();
		// For a pull from the bottom, the last item is selected and the looper idled 100 ms first,
		// so the list sits at its end when the drag begins.
		if (!fromTop) {
			list.setSelection(list.getCount() - 1);
			AppHost.idleFor(100);
		}
		long time = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		// Eight moves 10 ms apart of 40 px each give a 320 px drag from the middle. On an 800 px
		// view it runs from y 400 to 720 going down, or to 80 going up.
		float step = fromTop ? 40 : -40;
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 8; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, x, y + i * step, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x, y + 8 * step, 0));
	}

	/**
	 * Each adapter item after the header views is a GoodsRow of one or two cards, so the goods
	 * count adds 1 or 2 per row. For example, 17 goods make 8 full rows and one with no right
	 * card: 8 × 2 + 1 = 17.
	 */
	private static int goodsIn(ActivityMain main) {
		ListView feed = ((PullToRefreshListView) main.findViewById(R.id.ListView_main)).getRefreshableView();
		int goods = 0;
		for (int i = 0; i < feed.getAdapter().getCount() - feed.getHeaderViewsCount(); i++) {
			FragmentMain1.GoodsRow row = (FragmentMain1.GoodsRow) feed.getAdapter().getItem(i + feed.getHeaderViewsCount());
			goods += row.right == null ? 1 : 2;
		}
		return goods;
	}

	private static GridView grid(Activity screen) {
		return ((PullToRefreshGridView) screen.findViewById(R.id.gridview)).getRefreshableView();
	}

	private static ViewPager adPager(ActivityMain main) {
		// The ad pager is the first child of the advertisement container.
		return (ViewPager) ((ViewGroup) main.findViewById(R.id.advertisement_content)).getChildAt(0);
	}

	/** The banner the ad pager shows now. */
	private static View shownAd(ViewPager pager) {
		// ViewPager children are not kept in item order, so the shown page is found by position:
		// the child whose left edge equals the scroll offset. For example, with 360 px pages and
		// item 2 current, that is the child at 720. A pager caught mid-scroll matches no child and
		// throws.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("no banner shown");
	}

	private static void pressBack(Activity activity) {
		// Both key-down and key-up are sent, so the activity sees a whole back press.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	// ---- 1. the home feed ----

	@Test
	public void theHomeFeedComesTwentyFourAPageAndReloadsFromTheTop() {
		addDiscountedGoods(20); // 16 seeded + 20: a page of 24 and one of 12
		ActivityMain main = AppHost.startMain(backend);
		PullToRefreshListView feed = (PullToRefreshListView) main.findViewById(R.id.ListView_main);

		// The home's first load fills the tile, two promotions, four ads and a first feed page of
		// 24 goods.
		assertEquals("牛奶巧克力", ((TextView) main.findViewById(R.id.pop_1_text1)).getText().toString());
		assertEquals(4, ((ViewGroup) main.findViewById(R.id.activity_layout)).getChildCount()); // 2 promotions, each under a spacer
		assertEquals(4, adPager(main).getAdapter().getCount());
		assertEquals(24, goodsIn(main));
		assertNull(shadowOf(main).getNextStartedActivity()); // no update to install

		// The first bottom pull appends the second page of 12, making 36. The second finds no
		// more, shows the end-of-data toast and leaves the count at 36.
		pull(feed, false);
		AppHost.idleUntil(() -> goodsIn(main) == 36);
		pull(feed, false);
		AppHost.idleUntil(() -> "已经是全部数据了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(36, goodsIn(main));

		// A pull from the top reloads from page one and replaces the rows, so the count falls back
		// to 24 rather than growing.
		feed.getRefreshableView().setSelection(0);
		AppHost.idleFor(100);
		pull(feed, true);
		AppHost.idleUntil(() -> goodsIn(main) == 24);
	}

	@Test
	public void theHomeTakesFewHotGoodsAnOddLastRowAndShortDistances() {
		// One hot goods row is dropped before start, so the home must lay out with fewer hot goods
		// than seeded.
		backend.data.table("hotgoods").remove(3);
		addDiscountedGoods(1); // 17 goods: the last row has no right card
		ActivityMain main = AppHost.startMain(backend);
		PullToRefreshListView feed = (PullToRefreshListView) main.findViewById(R.id.ListView_main);
		ListView list = feed.getRefreshableView();
		assertEquals(17, goodsIn(main));
		list.setSelection(list.getCount() - 1);
		AppHost.idleFor(100);
		// ListView children cover only the visible rows, so the adapter position is turned into a
		// child index by subtracting the first visible position.
		View last = list.getChildAt(list.getCount() - 1 - list.getFirstVisiblePosition());
		assertEquals(View.INVISIBLE, last.findViewById(R.id.layout2).getVisibility());

		// From here the discount route answers with one offer carrying distance 0.5 and its
		// goodsinfo inline; the next request to reach it is the top pull below.
		backend.on("/storegoods/findListForDiscount.do", r -> {
			JsonObject sg = backend.data.find("storegoods", "storegoodsid", "11").deepCopy();
			sg.addProperty("distance", "0.5");
			sg.add("goodsinfo", backend.data.find("goodsinfo", "goodsinfoid", "1").deepCopy());
			JsonArray goods = new JsonArray();
			goods.add(sg);
			return goods;
		});
		list.setSelection(0);
		AppHost.idleFor(100);
		pull(feed, true);
		AppHost.idleUntil(() -> goodsIn(main) == 1);
		list.setSelection(list.getCount() - 1);
		AppHost.idleFor(100);
		last = list.getChildAt(list.getCount() - 1 - list.getFirstVisiblePosition());
		// The card shows the distance with a " km" suffix.
		assertEquals("0.5 km", ((TextView) last.findViewById(R.id.layout1_item_distance)).getText().toString());
	}

	// ---- 2. opening things from the home ----

	@Test
	public void tilesCardsPromotionsAndAdsOpenTheirScreens() {
		ActivityMain main = AppHost.startMain(backend);

		main.findViewById(R.id.pop_1_layout).performClick();
		// The tile opens the goods screen for offer 12.
		assertEquals("12", started(main, ActivityGoods.class).getStringExtra("storegoodsid"));

		((ViewGroup) main.findViewById(R.id.activity_layout)).getChildAt(1).performClick();
		// Promotion rows alternate with spacers, so child 1 is the first promotion. Its intent
		// names in "key" which extra holds the id, so the test reads the key first and then the
		// value.
		Intent promotion = started(main, ActivityGoodsList_New.class);
		assertTrue(promotion.getStringExtra("url").endsWith("/goodsinfo/findlistbyactivity.do"));
		assertEquals("1", promotion.getStringExtra(promotion.getStringExtra("key")));

		ViewPager pager = adPager(main);
		Class<?>[] targets = { ActivityStore.class, ActivityGoods.class, ActivityCategoryGoodsList_New.class,
				ActivityAdvertiseType4.class };
		Intent[] opened = new Intent[4];
		// Ad i must open targets[i]. Paging without animation and idling 100 ms lets the pager lay
		// out before shownAd looks for the page at the scroll offset.
		for (int i = 0; i < 4; i++) {
			pager.setCurrentItem(i, false);
			AppHost.idleFor(100);
			shownAd(pager).performClick();
			opened[i] = started(main, targets[i]);
		}
		assertEquals("1", opened[0].getStringExtra("storeinfoid"));
		assertEquals("12", opened[1].getStringExtra("storegoodsid"));
		assertTrue(opened[2].getStringExtra("url").endsWith("/storegoods/findlistbyad.do"));
		assertEquals("3", opened[2].getStringExtra(opened[2].getStringExtra("key")));
		// The fourth target is built from the very intent it was given, to check that it opens its
		// detail title.
		ActivityAdvertiseType4 big = Robolectric.buildActivity(ActivityAdvertiseType4.class, opened[3]).setup().get();
		assertEquals("活动详情", ((TextView) big.findViewById(R.id.bar_title)).getText().toString());

		ListView feed = ((PullToRefreshListView) main.findViewById(R.id.ListView_main)).getRefreshableView();
		// The first goods row sits right after the header views; clicking its right card must open
		// that card's offer.
		FragmentMain1.GoodsRow row = (FragmentMain1.GoodsRow) feed.getAdapter().getItem(feed.getHeaderViewsCount());
		feed.setSelection(feed.getHeaderViewsCount());
		AppHost.idleFor(100);
		feed.getChildAt(0).findViewById(R.id.layout2).performClick();
		assertEquals(row.right.storegoodsid, started(main, ActivityGoods.class).getStringExtra("storegoodsid"));
	}

	/** Paging the banners round and round leaves only the pager's own pages in it. */
	@Test
	public void theAdPagerKeepsNoStaleBanners() {
		ViewPager pager = adPager(AppHost.startMain(backend));
		// Twelve switches run three times round four pages. The bound of 3 children fits the
		// current page plus at most one neighbour on each side; a higher count means pages that
		// were paged away from remain as children.
		for (int i = 0; i < 12; i++) {
			pager.setCurrentItem(i % 4, false);
			AppHost.idleFor(50);
		}
		assertTrue(pager.getChildCount() <= 3);
	}

	// ---- 3. shortcuts ----

	@Test
	public void theShortcutsOpenCategoriesHistoryDiscountsAndCheckin() {
		ActivityMain main = AppHost.startMain(backend);

		main.findViewById(R.id.fragment_home_shortcut_category).performClick();
		ActivityCategory category = AppHost.next(main, ActivityCategory.class);
		withText(category.findViewById(R.id.activity_category_layout), "奶粉/辅食").performClick();
		ActivityCategoryGoodsList_New milk = AppHost.next(category, ActivityCategoryGoodsList_New.class);
		// Choosing a kind opens a grid of its goods, first the one named in the assertion.
		AppHost.idleUntil(() -> grid(milk).getCount() == 2); // goods 9 at two stores
		assertEquals("婴儿配方奶粉1段", ((ActivityCategoryGoodsList_New.CategoryGoods) grid(milk).getItemAtPosition(0)).goodsinfo.goodsname);
		ViewGroup categories = (ViewGroup) category.findViewById(R.id.activity_category_layout);
		// withText meets the group before its kinds, because a group comes before the container of
		// its kinds in child order.
		View dailyGroup = withText(categories, "日常用品"); // the group; one of its kinds has the same name
		dailyGroup.performClick();
		// A group opens its own code. The next sibling holds the group's kinds, and its second
		// child opens code 1302.
		assertEquals("1300", started(category, ActivityCategoryGoodsList_New.class).getStringExtra("code"));
		((ViewGroup) categories.getChildAt(categories.indexOfChild(dailyGroup) + 1)).getChildAt(1).performClick();
		assertEquals("1302", started(category, ActivityCategoryGoodsList_New.class).getStringExtra("code"));

		main.findViewById(R.id.fragment_home_shortcut_history).performClick();
		// Logged out, history and check-in both open the login screen instead.
		started(main, ActivityLogin.class);
		main.findViewById(R.id.fragment_home_shortcut_checkin).performClick();
		started(main, ActivityLogin.class);

		logIn();
		main.findViewById(R.id.fragment_home_shortcut_history).performClick();
		ActivityCategoryGoodsList_New bought = AppHost.next(main, ActivityCategoryGoodsList_New.class);
		AppHost.idleUntil(() -> grid(bought).getCount() > 0);
		// Logged in, history loads from the bought-list route.
		assertTrue(backend.served("/storegoods/findboughtlist.do"));

		main.findViewById(R.id.fragment_home_shortcut_discount).performClick();
		ActivityCategoryGoodsList_New discounts = AppHost.next(main, ActivityCategoryGoodsList_New.class);
		// Discounts open a grid of all 16 seeded discounted offers.
		AppHost.idleUntil(() -> grid(discounts).getCount() == 16);

		main.findViewById(R.id.fragment_home_shortcut_checkin).performClick();
		// Check-in opens only after a request returns, so the test waits with peek, which leaves
		// the intent queued, before started takes it.
		AppHost.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		started(main, ActivityCheckin.class);
		// After check-in the app's token matches the logged-in user's token.
		assertEquals(backend.data.find("userinfo", "userinfoid", "1").get("token").getAsString(),
				com.torrotix.utility.Define.getInstance().getToken());
	}

	// ---- 4. the goods grids ----

	@Test
	public void aGoodsGridComesTwentyFiveAPageAndLoadsMoreNearTheEnd() {
		addDiscountedGoods(20); // 36 discounted: 25 + 11
		ActivityMain main = AppHost.startMain(backend);
		main.findViewById(R.id.fragment_home_shortcut_discount).performClick();
		ActivityCategoryGoodsList_New list = AppHost.next(main, ActivityCategoryGoodsList_New.class);
		AppHost.idleUntil(() -> grid(list).getCount() == 25);

		// Selecting item 24, the last of the first page of 25, asks for the next page, 36 = 25 +
		// 11. Selecting 35 finds no more and shows the end-of-data toast.
		grid(list).setSelection(24);
		AppHost.idleUntil(() -> grid(list).getCount() == 36);
		grid(list).setSelection(35);
		AppHost.idleUntil(() -> "已经是全部数据了".equals(ShadowToast.getTextOfLatestToast()));

		// A grid click opens the goods screen for the clicked item's offer.
		grid(list).performItemClick(grid(list).getChildAt(0), 0, 0);
		assertEquals(((ActivityCategoryGoodsList_New.CategoryGoods) grid(list).getItemAtPosition(0)).storegoodsid,
				started(list, ActivityGoods.class).getStringExtra("storegoodsid"));
	}

	@Test
	public void aPromotionThatEndedShowsItIsNoLongerValid() {
		ActivityMain main = AppHost.startMain(backend);
		// Edited after the home loads but before the promotion list opens, so only the list's own
		// request sees status 0.
		backend.data.find("activityinfo", "activityInfoId", "1").addProperty("status", "0");
		((ViewGroup) main.findViewById(R.id.activity_layout)).getChildAt(1).performClick();
		ActivityGoodsList_New list = AppHost.next(main, ActivityGoodsList_New.class);
		AppHost.idleUntil(() -> "此活动已无效".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, grid(list).getCount());
	}

	// ---- 5. search ----

	@Test
	public void searchShowsTheHistorySuggestsAndOpensTheResults() {
		ActivityMain main = AppHost.startMain(backend);
		// History is stored as a JSON array string, set before search opens because search reads
		// it on open.
		PreferencesConfig.getInstance().put("searchhistory", "[\"牙膏\"]");
		main.findViewById(R.id.actionbar_search_edit).performClick();
		ActivityMainSearch search = AppHost.next(main, ActivityMainSearch.class);
		EditText box = (EditText) search.findViewById(R.id.actionbar_search_edit);
		ListView rows = (ListView) search.findViewById(R.id.activity_main_search_listview);
		assertEquals(1, rows.getCount());

		// The typing and a 100 ms idle run while this thread holds backend.data's monitor, so any
		// backend code that synchronizes on it waits until the block ends.
		synchronized (backend.data) { // a slow backend: the list is laid out again before the suggestions come
			box.setText("洗发");
			AppHost.idleFor(100);
		}
		// Typing replaces the history rows with suggestions that match the text.
		AppHost.idleUntil(() -> rows.getCount() == 2); // 洗发水, 婴儿洗发沐浴露
		assertEquals("洗发水", ((TextView) rows.getChildAt(0).findViewById(R.id.activity_main_search_item_text)).getText().toString());
		// The search button opens the results list. Its "key" extra names the extra that holds the
		// typed text.
		search.findViewById(R.id.actionbar_search_search).performClick();
		Intent results = started(search, ActivityGoodsList_New.class);
		assertTrue(results.getStringExtra("url").endsWith("/goodsinfo/findlistforpage.do"));
		assertEquals("洗发", results.getStringExtra(results.getStringExtra("key")));
		ActivityGoodsList_New list = Robolectric.buildActivity(ActivityGoodsList_New.class, results).setup().get();
		AppHost.idleUntil(() -> grid(list).getCount() == 2);
		grid(list).performItemClick(grid(list).getChildAt(0), 0, 0);
		started(list, ActivityGoods.class);

		// The searched text is added after the earlier history entry.
		assertEquals("[\"牙膏\",\"洗发\"]", PreferencesConfig.getInstance().get("searchhistory"));
		// Clearing the box brings back the history rows, now two. Clearing the history then
		// empties both the list and the stored array.
		search.findViewById(R.id.actionbar_search_del).performClick();
		AppHost.idleFor(100);
		assertEquals(2, rows.getCount());
		search.findViewById(R.id.activity_main_search_clear_history).performClick();
		AppHost.idleFor(100);
		assertEquals(0, rows.getCount());
		assertEquals("[]", PreferencesConfig.getInstance().get("searchhistory"));
	}

	// ---- 6. barcode ----

	@Test
	public void aScannedBarcodeOpensTheGoodsOrSaysThereIsNone() {
		ActivityMain main = AppHost.startMain(backend);
		main.findViewById(R.id.qrcode).performClick();
		// The scan intent is kept so its result can be delivered back to the home.
		Intent scan = started(main, CaptureActivity.class);

		// receiveResult hands the code to the home's result handling in the "result" extra.
		shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "6901234567002"));
		AppHost.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent goods = started(main, ActivityGoods.class);
		assertEquals("牛奶巧克力", goods.getStringExtra("title"));
		assertEquals("12", goods.getStringExtra("storegoodsid")); // the nearest store's offer

		// An unknown code shows the no-such-goods toast and starts nothing.
		shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "0000000000000"));
		AppHost.idleUntil(() -> "没有此产品".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	// ---- 7. cart ----

	@Test
	public void theCartButtonAsksForALoginFirst() {
		ActivityMain main = AppHost.startMain(backend);
		// Logged out, the cart opens login; after logIn, the same click opens the cart.
		main.findViewById(R.id.cart).performClick();
		started(main, ActivityLogin.class);
		logIn();
		main.findViewById(R.id.cart).performClick();
		started(main, ActivityCart1.class);
	}

	// ---- 8. unread messages ----

	@Test
	public void unreadMessagesShowARedDotUntilTheirTabIsSelected() {
		ActivityMain main = AppHost.startMain(backend);
		// The red dot depends on the new-count request, so the test waits for it, then 200 ms more
		// for the view to update.
		AppHost.idleUntil(() -> backend.served("/message/getnewcount.do"));
		AppHost.idleFor(200);
		TabWidget tabs = (TabWidget) main.findViewById(android.R.id.tabs);
		// Tab 2 carries the messages red dot.
		View dot = tabs.getChildTabViewAt(2).findViewById(R.id.reddot);
		assertEquals(View.VISIBLE, dot.getVisibility());

		// Selecting that tab hides its dot.
		tabs.getChildTabViewAt(2).performClick();
		AppHost.idleFor(200);
		assertEquals(View.INVISIBLE, dot.getVisibility());
	}

	@Test
	public void noUnreadMessagesShowNoRedDot() {
		// Index 1 is removed before index 0; removing 0 first would shift the other row to 0 and
		// make remove(1) fail.
		backend.data.table("message").remove(1);
		backend.data.table("message").remove(0);
		ActivityMain main = AppHost.startMain(backend);
		AppHost.idleUntil(() -> backend.served("/message/getnewcount.do"));
		AppHost.idleFor(200);
		TabWidget tabs = (TabWidget) main.findViewById(android.R.id.tabs);
		assertEquals(View.INVISIBLE, tabs.getChildTabViewAt(2).findViewById(R.id.reddot).getVisibility());
	}

	// ---- 9. update check ----

	private static File apk() {
		// The file the update download is expected to write, which the install intent and the file
		// checks both refer to.
		return new File(Environment.getExternalStorageDirectory(), "torrotix_v1_0_0.apk");
	}

	/** Starts the app with version 1.0.1 on the server and waits until its download has ended. */
	private ActivityMain startUpdate() {
		// The server's version is raised before ActivityMain is built, because the version check
		// runs at start.
		backend.data.table("appversion").get(0).getAsJsonObject().addProperty("versions", "1.0.1");
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// The test waits for the version check, then for the downloading dialog, then for it to
		// close, which happens once the download ends by success or failure.
		AppHost.idleUntil(() -> backend.served("/appversionsinfo/findlatest.do"));
		AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null
				&& withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "发现新版本,正在下载") != null);
		AppHost.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		return main;
	}

	@Test
	public void aNewerVersionSignedLikeThisAppIsDownloadedAndHandedToTheInstaller() throws Exception {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// The installed package and the downloaded archive get the same signature, so the
		// signature comparison matches.
		Signature[] key = { new Signature("0a1b2c3d") };
		shadowOf(pm).getInternalMutablePackageInfo("com.torrotix.client").signatures = key;
		PackageInfo update = new PackageInfo();
		update.packageName = "com.torrotix.client";
		update.signatures = key;
		shadowOf(pm).setPackageArchiveInfo(apk().getAbsolutePath(), update);
		ActivityMain main = startUpdate();

		AppHost.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		// The installer is asked to view the apk file with the package-archive MIME type.
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk().getPath(), install.getData().getPath());
		// The file holds exactly what the backend served.
		assertEquals("apk 1.0.1", new String(Files.readAllBytes(apk().toPath()), StandardCharsets.UTF_8));
		// While an update downloads, the home feed is never requested.
		assertFalse(backend.served("/storegoods/findListForDiscount.do"));
	}

	@Test
	public void aDownloadThatIsNotThisAppsPackageIsNotInstalled() {
		// The downloaded file is not a signed package, so no package info is registered for it.
		ActivityMain main = startUpdate(); // the stand-in's file is no signed package
		// The unusable file is deleted, and no installer is started.
		AppHost.idleUntil(() -> !apk().exists());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void aDownloadThatFailsClosesItsDialog() {
		backend.on("/appversionsinfo/findlatest.do", r -> {
			JsonObject version = new JsonObject();
			version.addProperty("versions", "1.0.1");
			// The answer points at a download path that doesn't exist. startUpdate still returns,
			// because the dialog closes on failure, and nothing is started.
			version.addProperty("appurl", backend.prefix() + "/download/none.apk"); // not there
			return version;
		});
		assertNull(shadowOf(startUpdate()).getNextStartedActivity());
	}

	// ---- 10. start-up requests that fail ----

	@Test
	public void aFailedVersionCheckStillLoadsTheHome() {
		// The version route throws on every call, yet the home still loads its 16 seeded goods.
		backend.on("/appversionsinfo/findlatest.do", r -> {
			throw new IllegalStateException("down");
		});
		assertEquals(16, goodsIn(AppHost.startMain(backend)));
	}

	@Test
	public void aFailedTokenRequestIsTold() {
		// A failing token route shows the server-connection toast.
		backend.on("/accesstoken/get.do", r -> {
			throw new IllegalStateException("down");
		});
		Robolectric.buildActivity(ActivityMain.class).setup();
		AppHost.idleUntil(() -> "连接服务器失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
	}

	// ---- 11. exit ----

	@Test
	public void backTwiceWithinTwoSecondsExits() {
		ActivityMain main = AppHost.startMain(backend);
		// The first back press only shows the press-again toast.
		pressBack(main);
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());

		// 2100 ms is past the two-second window, so the next press starts over. ShadowToast.reset
		// clears the old toast, so the assertion must see a new one.
		AppHost.idleFor(2100);
		ShadowToast.reset();
		pressBack(main);
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// A press within two seconds of the previous one finishes the activity.
		pressBack(main);
		assertTrue(main.isFinishing());
	}
}
