/*
 * Stand-in for the Alipay SDK's AliPay (com.alipay.android.app.sdk), which no package registry
 * serves. A billing stand-in: pay() takes no payment and answers unpaid,
 * resultStatus={6001} (cancelled). Only a test's own call to answerPaidForTest(true) makes it
 * answer resultStatus={9000} with success="true" after the order info.
 */
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

public class AliPay {

	private static volatile boolean answerPaid;

	/** For tests only. */
	public static void answerPaidForTest(boolean paid) {
		answerPaid = paid;
	}

	public AliPay(Activity activity, Handler handler) {
	}

	/** Called off the main thread; returns the result string at once. */
	public String pay(String orderInfo) {
		if (answerPaid) {
			return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
		}
		return "resultStatus={6001};memo={支付宝替身: 未付款};result={}";
	}
}
