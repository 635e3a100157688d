/*
 * Keeps one shared instance, made by init and registered on the event bus, whose public fields
 * hold the last known place. Each request asks the GPS, network and passive providers in that
 * order and stops at the first one with a last known fix. That fix's coordinates are reverse
 * geocoded, and the first address found fills the text fields. The result event carries only lat
 * and lon, so a listener reads the address fields from the instance.
 */
package com.torrotix.utility;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.torrotix.event.RequestLocationEventType;
import com.torrotix.event.ResultLocationEventType;

import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Answers each RequestLocationEventType with one ResultLocationEventType, posted on the main
 * thread after lat/lon and the address fields are updated. Without a fix the old values stay.
 */
public class Location {
	private static final String TAG = "Location";
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER,
			LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER };
	/**
	 * Stays null until init runs, so getInstance returns null before that.
	 */
	private static Location uniqueInstance = null;

	public double lat = 0;
	public double lon = 0;
	public String province = "";
	public String city = "";
	public String district = "";
	public String street = "";
	public String streetNumber = "";

	private LocationManager locationManager;
	private Geocoder geocoder;
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	private Location(Context ctx) {
		locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		geocoder = new Geocoder(ctx);
		// Registering is what routes request events to onEventBackgroundThread; init builds at
		// most one instance, so this happens once.
		EventBus.getDefault().register(this);
	}

	public static Location getInstance() {
		return uniqueInstance;
	}

	/**
	 * Only the first call's context is used; later calls return the existing instance and ignore
	 * ctx.
	 */
	public static Location init(Context ctx) {
		if (uniqueInstance == null) {
			uniqueInstance = new Location(ctx);
		}
		return uniqueInstance;
	}

	// Runs off the main thread, because the geocoder may block.
	public void onEventBackgroundThread(RequestLocationEventType event) {
		android.location.Location fix = null;
		for (String provider : PROVIDERS) {
			// A provider that throws is logged and skipped, and the next one in the list is tried.
			try {
				fix = locationManager.getLastKnownLocation(provider);
			} catch (Exception e) {
				Log.i(TAG, provider + ": " + e);
			}
			if (fix != null) {
				break;
			}
		}
		if (fix != null) {
			lat = fix.getLatitude();
			lon = fix.getLongitude();
			try {
				// If the geocoder throws or finds nothing, lat and lon are already updated while
				// the address fields keep the previous place.
				List<Address> addresses = geocoder.getFromLocation(lat, lon, 1);
				if (addresses != null && !addresses.isEmpty()) {
					Address address = addresses.get(0);
					province = text(address.getAdminArea());
					city = text(address.getLocality());
					district = text(address.getSubLocality());
					street = text(address.getThoroughfare());
					streetNumber = text(address.getSubThoroughfare());
				}
			} catch (Exception e) {
				Log.i(TAG, "geocoder: " + e);
			}
		}
		final ResultLocationEventType result = new ResultLocationEventType();
		result.lat = lat;
		result.lon = lon;
		// Posting through the main looper's handler delivers the result to listeners on the main
		// thread.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				EventBus.getDefault().post(result);
			}
		});
	}

	private static String text(String s) {
		return s == null ? "" : s;
	}
}
