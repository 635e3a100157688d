/*
 * Starts the main screen against a local backend and checks that the home is filled from it, and
 * that logging in works. Login is reached through the cart button, which sends a logged-out user
 * to the login screen. A good password stores the user in preferences and closes the screen. A
 * wrong one shows the backend's message and stores nothing.
 */
package com.torrotix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torrotix.server.Backend;
import com.torrotix.utility.PreferencesConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private Backend backend;

	@Before
	public void setUp() throws Exception {
		// A fresh backend per test, stopped in tearDown, so no login carries over.
		backend = AppHost.start();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	@Test
	public void theHomeIsFilledFromTheBackend() {
		ActivityMain main = AppHost.startMain(backend);

		assertEquals("牛奶巧克力", ((TextView) main.findViewById(R.id.pop_1_text1)).getText().toString());
		assertEquals("精洗轿车", ((TextView) main.findViewById(R.id.pop_4_text1)).getText().toString());
		ViewPager ads = (ViewPager) ((ViewGroup) main.findViewById(R.id.advertisement_content)).getChildAt(0);
		// The ad pager is the first child of advertisement_content and holds four pages.
		assertEquals(4, ads.getAdapter().getCount());
		ListView feed = ((PullToRefreshListView) main.findViewById(R.id.ListView_main)).getRefreshableView();
		// More items than headers means at least one feed entry came from the backend.
		assertTrue(feed.getAdapter().getCount() > feed.getHeaderViewsCount());
	}

	/** Logs in through the cart button, which sends a logged-out user to the login screen. */
	private ActivityLogin openLogin() {
		ActivityMain main = AppHost.startMain(backend);
		main.findViewById(R.id.cart).performClick();
		return AppHost.next(main, ActivityLogin.class);
	}

	@Test
	public void loggingInStoresTheUser() {
		ActivityLogin login = openLogin();
		((EditText) login.findViewById(R.id.cellphone)).setText("13800138000");
		((EditText) login.findViewById(R.id.password)).setText("123456");
		login.findViewById(R.id.login).performClick();
		// The screen finishes only after a successful login.
		AppHost.idleUntil(login::isFinishing);

		PreferencesConfig prefs = PreferencesConfig.getInstance();
		assertEquals("1", prefs.get("userinfoid"));
		assertEquals("123456", prefs.get("password"));
		assertEquals("小明", prefs.get("nickname"));
	}

	@Test
	public void aWrongPasswordShowsTheBackendsMessageAndStoresNothing() {
		ActivityLogin login = openLogin();
		((EditText) login.findViewById(R.id.cellphone)).setText("13800138000");
		((EditText) login.findViewById(R.id.password)).setText("654321");
		login.findViewById(R.id.login).performClick();
		AppHost.idleUntil(() -> backend.served("/userinfo/login.do"));
		// Gives the failure reply time to be shown before the checks.
		AppHost.idleFor(300);

		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		// An empty userinfoid means nobody was saved.
		assertEquals("", PreferencesConfig.getInstance().get("userinfoid"));
		assertTrue(!login.isFinishing());
	}
}
