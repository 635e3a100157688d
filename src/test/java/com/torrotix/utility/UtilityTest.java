package com.torrotix.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.torrotix.client.AppHost;
import com.torrotix.event.RequestLocationEventType;
import com.torrotix.event.ResultLocationEventType;
import com.torrotix.model.UserInfo;
import com.torrotix.server.Backend;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

	private Backend backend;
	private int answers;

	@Before
	public void setUp() throws Exception {
		backend = AppHost.start();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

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
		Geocoder geocoder = ReflectionHelpers.getField(Location.getInstance(), "geocoder");
		shadowOf(geocoder).setFromLocation(Collections.singletonList(address));
		EventBus.getDefault().register(this);

		EventBus.getDefault().post(new RequestLocationEventType());
		AppHost.idleUntil(() -> answers > 0);
		AppHost.idleFor(200);

		assertEquals(1, answers);
		Location location = Location.getInstance();
		assertEquals(AppHost.LATITUDE, location.lat, 1e-6);
		assertEquals(AppHost.LONGITUDE, location.lon, 1e-6);
		assertEquals("上海市", location.privince);
		assertEquals("黄浦区", location.district);
		assertEquals("人民大道", location.street);
		assertEquals("100号", location.streetNumber);
	}

	@Test
	public void resultReadsThePaidAndTheCancelledStatus() {
		Result paid = new Result("resultStatus={9000};memo={};result={partner=\"1\"&success=\"true\"}");
		paid.parseResult();
		assertEquals("支付成功(9000)", paid.getResultStatus());
		assertTrue(paid.isSignOk());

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
		prefs.put("originpushtoken", "device-token");

		prefs.logout();

		assertEquals("", prefs.get("userinfoid"));
		assertEquals("", prefs.get("password"));
		assertEquals("", prefs.get("telphone"));
		assertEquals("device-token", prefs.get("originpushtoken"));
	}
}
