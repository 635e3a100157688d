/*
 * Stand-in for the push service's XGPushManager (com.tencent.android.tpush), which no package
 * registry serves. There is no push server: registerPush answers at once with this device's
 * token, a random id made on first use and kept in the app's preferences.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class XGPushManager {

	public static void registerPush(Context context, XGIOperateCallback callback) {
		SharedPreferences prefs = context.getSharedPreferences("tpush", Context.MODE_PRIVATE);
		String token = prefs.getString("token", null);
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("token", token).commit();
		}
		callback.onSuccess(token, 0);
	}
}
