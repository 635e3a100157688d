package com.torrotix.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.torrotix.server.Backend;
import com.torrotix.utility.Define;
import com.torrotix.utility.VolleyWrapped;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the tests and the launcher: starts the local backend and points Define at it, gives the
 * device a location, and idles the main looper until the answers have come.
 */
public class AppHost {

	public static final double LATITUDE = 31.2280;
	public static final double LONGITUDE = 121.4700;

	/** A fresh backend, the app's singletons cleared, and a device location. */
	public static Backend start() throws IOException {
		if (VolleyWrapped.getInstance() != null) {
			VolleyWrapped.getInstance().getRequestQueue().stop();
		}
		for (String singleton : new String[] { "com.torrotix.utility.Define", "com.torrotix.utility.PreferencesConfig",
				"com.torrotix.utility.VolleyWrapped", "com.torrotix.utility.Location", "com.torrotix.utility.UniversalImage",
				"com.torrotix.client.NotificationStore",
				"de.greenrobot.event.EventBus" }) {
			clearStatics(singleton);
		}
		Backend backend = Backend.start();
		Define.NetworkPrefix = backend.prefix();
		Define.ImagePrefix = backend.prefix();
		Context context = RuntimeEnvironment.getApplication();
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		android.location.Location location = new android.location.Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(LATITUDE);
		location.setLongitude(LONGITUDE);
		location.setTime(System.currentTimeMillis());
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).simulateLocation(location);
		return backend;
	}

	/** Builds ActivityMain, as the launcher starts it, and waits until the token and the home feed have come. */
	public static ActivityMain startMain(Backend backend) {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		idleUntil(() -> backend.served("/storegoods/findListForDiscount.do") && backend.served("/mainad/getlist.do"));
		idleFor(300);
		return main;
	}

	/** Builds the activity that the given one started last, which must be of the expected class. */
	public static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
		}
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** Sets the static singleton fields of a class back to null, so each test starts the app anew. */
	private static void clearStatics(String className) {
		try {
			for (Field field : Class.forName(className).getDeclaredFields()) {
				if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()
						&& field.getType().getName().equals(className)) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	public static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the app");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Runs the main looper for a while, for answers that change nothing one can wait for. */
	public static void idleFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		idleUntil(() -> System.currentTimeMillis() > end);
	}

	/** Draws a view into a PNG file. */
	public static void screenshot(View view, String file) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
