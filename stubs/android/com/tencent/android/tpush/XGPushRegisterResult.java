/*
 * Stand-in for the push service's XGPushRegisterResult (com.tencent.android.tpush), which no
 * package registry serves. Only MessageReceiver's onRegisterResult names it; this stand-in
 * never makes one, since registerPush answers through its callback.
 */
package com.tencent.android.tpush;

public class XGPushRegisterResult {

	private String token;

	public String getToken() {
		return token;
	}
}
