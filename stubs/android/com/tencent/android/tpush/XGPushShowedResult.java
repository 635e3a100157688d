/*
 * Stand-in for the push service's XGPushShowedResult (com.tencent.android.tpush), which no
 * package registry serves: a notification that was shown, read from the broadcast's extras.
 */
package com.tencent.android.tpush;

import android.content.Intent;

public class XGPushShowedResult {

	private final long msgId;
	private final String title;
	private final String content;
	private final String activity;
	private final int notificationActionType;

	XGPushShowedResult(Intent intent) {
		msgId = intent.getLongExtra(XGPushBaseReceiver.EXTRA_MSG_ID, 0);
		title = intent.getStringExtra(XGPushBaseReceiver.EXTRA_TITLE);
		content = intent.getStringExtra(XGPushBaseReceiver.EXTRA_CONTENT);
		activity = intent.getStringExtra(XGPushBaseReceiver.EXTRA_ACTIVITY);
		notificationActionType = intent.getIntExtra(XGPushBaseReceiver.EXTRA_ACTION_TYPE, 0);
	}

	public long getMsgId() {
		return msgId;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getActivity() {
		return activity;
	}

	public int getNotificationActionType() {
		return notificationActionType;
	}

	@Override
	public String toString() {
		return "XGPushShowedResult [msgId=" + msgId + ", title=" + title + ", content=" + content + "]";
	}
}
