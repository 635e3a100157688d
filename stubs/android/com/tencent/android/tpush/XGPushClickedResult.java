/*
 * Stand-in for the push service's XGPushClickedResult (com.tencent.android.tpush), which no
 * package registry serves: a notification that was acted on, read from the broadcast's extras.
 * The action type is 0 for a click and 2 for a clear, as MessageReceiver reads it.
 */
package com.tencent.android.tpush;

import android.content.Intent;

public class XGPushClickedResult {

	private final long msgId;
	private final long actionType;
	private final String customContent;

	XGPushClickedResult(Intent intent) {
		msgId = intent.getLongExtra(XGPushBaseReceiver.EXTRA_MSG_ID, 0);
		actionType = intent.getIntExtra(XGPushBaseReceiver.EXTRA_ACTION_TYPE, 0);
		customContent = intent.getStringExtra(XGPushBaseReceiver.EXTRA_CUSTOM_CONTENT);
	}

	public long getActionType() {
		return actionType;
	}

	public String getCustomContent() {
		return customContent;
	}

	@Override
	public String toString() {
		return "XGPushClickedResult [msgId=" + msgId + ", actionType=" + actionType + ", customContent=" + customContent + "]";
	}
}
