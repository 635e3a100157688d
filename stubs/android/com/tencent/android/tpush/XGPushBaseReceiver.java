/*
 * Stand-in for the push service's XGPushBaseReceiver (com.tencent.android.tpush), which no
 * package registry serves. A push arrives here as a broadcast with the action ACTION_PUSH:
 * the extra EXTRA_TYPE ("text", "showed" or "clicked") picks the callback, and the other
 * EXTRA_ constants carry the message. Registration, tag and unregister answers never come
 * as a broadcast.
 */
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {

	public static final String ACTION_PUSH = "com.tencent.android.tpush.action.PUSH";
	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_MSG_ID = "msg_id";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_CONTENT = "content";
	public static final String EXTRA_CUSTOM_CONTENT = "custom_content";
	public static final String EXTRA_ACTIVITY = "activity";
	public static final String EXTRA_ACTION_TYPE = "action_type";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!ACTION_PUSH.equals(intent.getAction())) {
			return;
		}
		String type = intent.getStringExtra(EXTRA_TYPE);
		if ("text".equals(type)) {
			onTextMessage(context, new XGPushTextMessage(intent));
		} else if ("showed".equals(type)) {
			onNotifactionShowedResult(context, new XGPushShowedResult(intent));
		} else if ("clicked".equals(type)) {
			onNotifactionClickedResult(context, new XGPushClickedResult(intent));
		}
	}

	public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message);

	public abstract void onUnregisterResult(Context context, int errorCode);

	public abstract void onSetTagResult(Context context, int errorCode, String tagName);

	public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

	public abstract void onTextMessage(Context context, XGPushTextMessage message);

	public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult message);

	public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult message);
}
