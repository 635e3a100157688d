/*
 * Robolectric tests of the messages tab, push notifications and the WeChat entry screen, run
 * against a local backend started before and stopped after every test. The list tests open tab 2
 * and check its rows through the adapter. They pull from the bottom to append a page and from the
 * top to reload page one. Network failures come from pointing Define.NetworkPrefix at a failing
 * address, or from clearing the backend's tokens. The push tests send the push service's broadcast
 * from the application context and check the notification table or the started activity. The
 * push-token tests read the token stored at start and wait until the backend's user row holds it.
 */
package com.torrotix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.torrotix.client.wxapi.WXEntryActivity;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.sharesdk.wechat.utils.WechatHandlerActivity;

@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {

	private Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = AppHost.start();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/** The rows of the 消息 tab's list, each "title|content". */
	private static String rows(ListView list) {
		// Each row is inflated through the adapter's getView with no recycled view, so every row
		// is read even when it is off screen.
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.append(((TextView) row.findViewById(R.id.title)).getText()).append('|')
					.append(((TextView) row.findViewById(R.id.content)).getText()).append('\n');
		}
		return rows.toString();
	}

	/** A finger drag of dy pixels over the view, from its middle. */
	private static void drag(View view, float dy) {
		// A single move of dy pixels from the middle: positive drags down, for a reload from the
		// top; negative drags up, for more rows at the bottom.
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y + dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + dy, 0));
	}

	private static int count(ListView list) {
		return list.getAdapter().getCount();
	}

	/**
	 * Adds n messages with ids m0, m1, … and one shared send date to the backend's message table.
	 */
	private void addMessages(int n, String senddate) {
		for (int i = 0; i < n; i++) {
			JsonObject message = new JsonObject();
			message.addProperty("messageid", "m" + i);
			message.addProperty("title", "通知" + i);
			message.addProperty("content", "内容" + i);
			message.addProperty("senddate", senddate);
			backend.data.table("message").add(message);
		}
	}

	private PullToRefreshListView openMessages(ActivityMain main) {
		((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(2).performClick();
		AppHost.idleUntil(() -> backend.served("/message/findlistforpage.do") && main.findViewById(R.id.fragment_message_listview) != null);
		AppHost.idleFor(300);
		return (PullToRefreshListView) main.findViewById(R.id.fragment_message_listview);
	}

	@Test
	public void theMessagesTabListsTheMessagesNewestFirstAndClearsTheRedDot() {
		ActivityMain main = AppHost.startMain(backend);
		View redDot = ((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(2).findViewById(R.id.reddot);
		AppHost.idleUntil(() -> redDot.getVisibility() == View.VISIBLE);

		ListView list = openMessages(main).getRefreshableView();

		// The two seeded messages, newest first; opening the tab also hides the red dot.
		assertEquals("新店开业|陆家嘴店开业，全场满20元可用3元现金券\n欢迎|欢迎使用本商城\n", rows(list));
		assertEquals(View.INVISIBLE, redDot.getVisibility());
	}

	@Test
	public void aPullFromTheBottomLoadsMoreAndOneFromTheTopReloads() {
		// 15 added plus 2 seeded make 17 messages, shown as a first page of 15.
		addMessages(15, "2026-11-01 08:00:00");
		ActivityMain main = AppHost.startMain(backend);
		PullToRefreshListView pull = openMessages(main);
		ListView list = pull.getRefreshableView();
		assertEquals(15, count(list));

		list.setSelection(14);
		AppHost.idleFor(100);
		// An upward drag at the last row loads the other 2, making 17. A downward drag at the top
		// reloads page one, back to 15.
		drag(pull, -400);
		AppHost.idleUntil(() -> count(list) == 17);
		list.setSelection(0);
		AppHost.idleFor(100);
		drag(pull, 400);
		AppHost.idleUntil(() -> count(list) == 15);
		assertTrue(rows(list).startsWith("新店开业|"));
	}

	@Test
	public void aPullStillReloadsAfterANetworkError() {
		ActivityMain main = AppHost.startMain(backend);
		PullToRefreshListView pull = openMessages(main);
		String prefix = Define.NetworkPrefix;
		// Requests fail while the prefix points here; it is restored before the second pull.
		Define.NetworkPrefix = "http://127.0.0.1:1/emall";
		drag(pull, 400);
		AppHost.idleFor(1000);
		Define.NetworkPrefix = prefix;
		addMessages(1, "2026-11-01 08:00:00");

		drag(pull, 400);
		// 2 seeded + 1 added = 3 rows, so a pull after the failed one still reloads.
		AppHost.idleUntil(() -> count(pull.getRefreshableView()) == 3);
	}

	@Test
	public void aPageThatFailsIsAskedForAgain() {
		// 32 messages: pages of 15, 15 and 2.
		addMessages(30, "2026-11-01 08:00:00");
		ActivityMain main = AppHost.startMain(backend);
		PullToRefreshListView pull = openMessages(main);
		ListView list = pull.getRefreshableView();
		String prefix = Define.NetworkPrefix;
		Define.NetworkPrefix = "http://127.0.0.1:1/emall";
		// The failed pull must not move the page on. The retry then loads page two, 15 + 15 = 30.
		// Had a page been skipped, the list would have shown 17.
		pullUp(pull);
		AppHost.idleFor(1000);
		Define.NetworkPrefix = prefix;
		pullUp(pull);
		AppHost.idleUntil(() -> count(list) == 30);

		// With no valid tokens the server refuses the third page. Restoring the app's token lets
		// the next pull load the last 2, making 32.
		backend.data.tokens.clear(); // the server refuses the page
		pullUp(pull);
		AppHost.idleFor(1000);
		backend.data.tokens.add(Define.getInstance().getToken());
		pullUp(pull);
		AppHost.idleUntil(() -> count(list) == 32);
	}

	/** A pull from the bottom of the list. */
	private static void pullUp(PullToRefreshListView pull) {
		// The last row is selected and the looper idled, so the drag starts at the list's end.
		pull.getRefreshableView().setSelection(pull.getRefreshableView().getCount() - 1);
		AppHost.idleFor(100);
		drag(pull, -400);
	}

	@Test
	public void thePushTokenIsStoredAtStartAndUploadedAtLogin() {
		ActivityMain main = AppHost.startMain(backend);
		// The push token is stored in the preferences when the app starts.
		String token = PreferencesConfig.getInstance().get("originpushtoken");
		assertFalse(token.isEmpty());

		// Logged out, the cart opens login; logging in there uploads the stored token to user 1's
		// row.
		main.findViewById(R.id.cart).performClick();
		ActivityLogin login = AppHost.next(main, ActivityLogin.class);
		((EditText) login.findViewById(R.id.cellphone)).setText("13800138000");
		((EditText) login.findViewById(R.id.password)).setText("123456");
		login.findViewById(R.id.login).performClick();
		JsonObject user = backend.data.find("userinfo", "userinfoid", "1");
		AppHost.idleUntil(() -> token.equals(user.get("pushtoken").getAsString()));
	}

	@Test
	public void aLoggedInUsersAppUploadsThePushTokenAtStart() {
		// The first start stores the push token. After the user is saved as logged in, the second
		// start uploads it without a login.
		AppHost.startMain(backend);
		PreferencesConfig.getInstance().saveUserinfo(seededUser(), "123456");
		AppHost.startMain(backend);

		String token = PreferencesConfig.getInstance().get("originpushtoken");
		JsonObject user = backend.data.find("userinfo", "userinfoid", "1");
		AppHost.idleUntil(() -> token.equals(user.get("pushtoken").getAsString()));
	}

	private UserInfo seededUser() {
		return new Gson().fromJson(backend.data.find("userinfo", "userinfoid", "1"), UserInfo.class);
	}

	/** A push as the push service delivers it: a broadcast of the app's context. */
	private static void push(String type, String customContent, int actionType) {
		// Builds the push service's broadcast with message id 42 and the given type, custom
		// content and action type. The looper is then idled so the receiver runs before the caller
		// checks.
		Intent intent = new Intent(XGPushBaseReceiver.ACTION_PUSH);
		intent.putExtra(XGPushBaseReceiver.EXTRA_TYPE, type);
		intent.putExtra(XGPushBaseReceiver.EXTRA_MSG_ID, 42L);
		intent.putExtra(XGPushBaseReceiver.EXTRA_TITLE, "订单已发货");
		intent.putExtra(XGPushBaseReceiver.EXTRA_CONTENT, "您的订单已发货");
		intent.putExtra(XGPushBaseReceiver.EXTRA_CUSTOM_CONTENT, customContent);
		intent.putExtra(XGPushBaseReceiver.EXTRA_ACTION_TYPE, actionType);
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		AppHost.idleFor(100);
	}

	@Test
	public void aShownPushIsStoredInTheNotificationTable() {
		push("showed", null, 1);

		// A shown push is written to the notification table with its id, title, content and action
		// type.
		Cursor rows = new NotificationDbHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.rawQuery("SELECT msg_id, title, content, notificationActionType FROM notification", null);
		assertEquals(1, rows.getCount());
		rows.moveToFirst();
		assertEquals(42, rows.getLong(0));
		assertEquals("订单已发货", rows.getString(1));
		assertEquals("您的订单已发货", rows.getString(2));
		assertEquals(1, rows.getInt(3));
		rows.close();
	}

	@Test
	public void aClickedPushOfAnOrderOpensThatOrder() {
		AppHost.startMain(backend);
		// A clicked push of action type 0 whose custom content names an order starts the order
		// detail from the application context.
		push("clicked", "{\"orderinfoid\":\"2\"}", 0);

		Intent intent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ActivityDetailOrder.class.getName(), intent.getComponent().getClassName());
		ActivityDetailOrder order = Robolectric.buildActivity(ActivityDetailOrder.class, intent).setup().get();
		TextView number = (TextView) order.findViewById(R.id.order_number_text);
		// The detail screen loads order 2 and shows its order number.
		AppHost.idleUntil(() -> "202612080920002".contentEquals(number.getText()));
	}

	@Test
	public void onlyAClickOnAnOrderOpensAScreen() {
		Application app = RuntimeEnvironment.getApplication();
		// A wrong action type, empty content, content that isn't JSON and a push that isn't a
		// click: none of them starts anything. getNextStartedActivity takes the intent, so one
		// check covers all four.
		push("clicked", "{\"orderinfoid\":\"2\"}", 2);
		push("clicked", "", 0);
		push("clicked", "not json", 0);
		push("text", "{\"key\":\"v\"}", 0);
		assertNull(shadowOf(app).getNextStartedActivity());

		push("clicked", "{\"orderinfoid\":\"2\"}", 0);
		assertNotNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void weChatOpensTheAppOrShowsTheExtInfo() {
		Intent get = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class);
		get.putExtra(WechatHandlerActivity.EXTRA_REQUEST, WechatHandlerActivity.REQUEST_GET);
		// A get request to the WeChat entry opens ActivityMain.
		WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, get).setup().get();
		Intent started = shadowOf(entry).getNextStartedActivity();
		assertEquals(ActivityMain.class.getName(), started.getComponent().getClassName());

		// The copy keeps the target and extras; only the request type changes to show, and the ext
		// info appears as a toast.
		Intent show = new Intent(get);
		show.putExtra(WechatHandlerActivity.EXTRA_REQUEST, WechatHandlerActivity.REQUEST_SHOW);
		show.putExtra(WechatHandlerActivity.EXTRA_EXT_INFO, "来自微信");
		Robolectric.buildActivity(WXEntryActivity.class, show).setup();
		assertEquals("来自微信", ShadowToast.getTextOfLatestToast());
	}
}
