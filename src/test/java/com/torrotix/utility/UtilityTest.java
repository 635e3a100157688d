/*
 * Unit checks of utility classes, each run against a fresh local backend for any network use. They
 * cover a location request answered over EventBus, parsing of payment result strings, logout,
 * error handling of wrapped requests, two-decimal rounding, page numbering of an infinite scroll
 * and image loading into a reused view. The test object registers itself on EventBus and counts
 * answers in a field, and several tests idle the looper until a condition holds.
 */
package com.torrotix.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.widget.ImageView;

import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.torrotix.client.AppHost;
import com.torrotix.event.RequestLocationEventType;
import com.torrotix.event.ResultLocationEventType;
import com.torrotix.model.UserInfo;
import com.torrotix.server.Backend;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

	private Backend backend;
	/**
	 * Counts the location answers; the test object receives them through onEvent.
	 */
	private int answers;

	@Before
	public void setUp() throws Exception {
		backend = AppHost.start();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/**
	 * EventBus calls this after register(this) for each ResultLocationEventType posted.
	 */
	public void onEvent(ResultLocationEventType event) {
		answers++;
	}

	@Test
	public void locationAnswersOneRequestWithTheDeviceLocationAndItsAddress() {
		Context context = RuntimeEnvironment.getApplication();
		Location.init(context);
		Address address = new Address(Locale.CHINA);
		address.setAdminArea("上海市");
		address.setLocality("上海市");
		address.setSubLocality("黄浦区");
		address.setThoroughfare("人民大道");
		address.setSubThoroughfare("100号");
		// The geocoder is private, so it is read by reflection to set the address its shadow
		// returns.
		Geocoder geocoder = ReflectionHelpers.getField(Location.getInstance(), "geocoder");
		shadowOf(geocoder).setFromLocation(Collections.singletonList(address));
		EventBus.getDefault().register(this);

		EventBus.getDefault().post(new RequestLocationEventType());
		AppHost.idleUntil(() -> answers > 0);
		// The extra idle after the first answer would let a second answer arrive, so that only one
		// is counted.
		AppHost.idleFor(200);

		assertEquals(1, answers);
		Location location = Location.getInstance();
		assertEquals(AppHost.LATITUDE, location.lat, 1e-6);
		assertEquals(AppHost.LONGITUDE, location.lon, 1e-6);
		assertEquals("上海市", location.province);
		assertEquals("黄浦区", location.district);
		assertEquals("人民大道", location.street);
		assertEquals("100号", location.streetNumber);
	}

	@Test
	public void resultReadsThePaidAndTheCancelledStatus() {
		// Status 9000 with success="true" in the result counts as paid and signed.
		Result paid = new Result("resultStatus={9000};memo={};result={partner=\"1\"&success=\"true\"}");
		paid.parseResult();
		assertEquals("支付成功(9000)", paid.getResultStatus());
		assertTrue(paid.isSignOk());

		// Status 6001 counts as cancelled; its text ends with the code, and the sign check fails.
		Result cancelled = new Result("resultStatus={6001};memo={用户中途取消};result={}");
		cancelled.parseResult();
		assertTrue(cancelled.getResultStatus().endsWith("(6001)"));
		assertFalse(cancelled.isSignOk());
	}

	@Test
	public void logoutClearsTheUserAndKeepsThePushToken() {
		PreferencesConfig prefs = PreferencesConfig.init(RuntimeEnvironment.getApplication());
		UserInfo user = new UserInfo();
		user.userinfoid = "7";
		user.telphone = "13900000000";
		prefs.saveUserinfo(user, "secret");
		// The push token is stored outside the user fields, and logout must keep it.
		prefs.put("originpushtoken", "device-token");

		prefs.logout();

		assertEquals("", prefs.get("userinfoid"));
		assertEquals("", prefs.get("password"));
		assertEquals("", prefs.get("telphone"));
		assertEquals("device-token", prefs.get("originpushtoken"));
	}

	@Test
	public void aReplyThatIsNoEnvelopeGoesToTheErrorListenerAndClosesTheDialog() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Define.getInstance().setToken("token");
		VolleyWrapped.init(activity);
		final List<VolleyError> errors = new ArrayList<VolleyError>();
		Response.Listener<String> listener = response -> {
			throw new AssertionError("no envelope: " + response);
		};
		// The URL returns an image, not a JSON envelope, so parsing the reply must fail.
		String url = backend.prefix() + "/image/goods_1.png";

		new RequestWithProcess(activity, "", url, new HashMap<String, String>(), listener, errors::add);
		AppHost.idleUntil(() -> errors.size() == 1);
		// The progress dialog is closed even though the reply failed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		new RequestWithProcessNoToken(activity, "", url, new HashMap<String, String>(), listener, errors::add);
		AppHost.idleUntil(() -> errors.size() == 2);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The no-token request reports the failure as a ParseError.
		assertTrue(errors.get(1) instanceof ParseError);
	}

	@Test
	public void castRoundsToTwoDecimalsWhateverTheLocale() {
		Locale locale = Locale.getDefault();
		// German formatting uses a comma as the decimal separator; with delta 0, 12.345678 must
		// round exactly to 12.35.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals(12.35, Cast.getInstance().get2Double(12.345678), 0);
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void infiniteScrollAsksForThePagesAfterAClearedListFromTheSecondAgain() {
		final List<Integer> pages = new ArrayList<Integer>();
		InfiniteScrollListener scroll = new InfiniteScrollListener(2) {
			@Override
			public void loadMore(int page, int totalItemCount) {
				pages.add(page);
			}
		};
		// Each call passes first visible, visible count and total count. 10 of 10 rows shown asks
		// for page 2; 20 rows with the last ten shown asks for page 3; a total of 0 resets the
		// counter, so 10 of 10 asks for page 2 again.
		scroll.onScroll(null, 0, 10, 10);
		scroll.onScroll(null, 10, 10, 20);
		scroll.onScroll(null, 0, 0, 0);
		scroll.onScroll(null, 0, 10, 10);

		assertEquals(Arrays.asList(2, 3, 2), pages);
	}

	@Test
	public void aSizedImageThatArrivesLateDoesNotReplaceTheViewsNewerImage() {
		Context context = RuntimeEnvironment.getApplication();
		UniversalImage.init(context);
		ImageSize size = new ImageSize(96, 96);
		String older = backend.prefix() + "/image/goods_1.png";
		String newer = backend.prefix() + "/image/store_1.png";
		// Loading the newer image once puts it in the memory cache, so the later display of it is
		// served at once.
		UniversalImage.getInstance().display(newer, new ImageView(context), size);
		AppHost.idleUntil(() -> ImageLoader.getInstance().getMemoryCache().get(MemoryCacheUtils.generateKey(newer, size)) != null);
		AppHost.idleFor(200);

		ImageView row = new ImageView(context);
		// The older image is requested first but still loading, while the newer one comes from the
		// cache straight away.
		UniversalImage.getInstance().display(older, row, size);
		UniversalImage.getInstance().display(newer, row, size);
		Bitmap shown = ((BitmapDrawable) row.getDrawable()).getBitmap();
		AppHost.idleUntil(() -> ImageLoader.getInstance().getMemoryCache().get(MemoryCacheUtils.generateKey(older, size)) != null);
		AppHost.idleFor(300);

		// The later arrival of the older image must leave the newer bitmap in the view.
		assertSame(shown, ((BitmapDrawable) row.getDrawable()).getBitmap());
	}
}
