/*
 * Stand-in for the push service's XGIOperateCallback (com.tencent.android.tpush), which no
 * package registry serves: the answer to XGPushManager.registerPush.
 */
package com.tencent.android.tpush;

public interface XGIOperateCallback {
	void onSuccess(Object data, int flag);

	void onFail(Object data, int errCode, String msg);
}
