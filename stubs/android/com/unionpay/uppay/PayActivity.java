/*
 * Stand-in for UnionPay's payment screen PayActivity (com.unionpay.uppay), which no package
 * registry serves. A billing stand-in: it takes no payment and at once returns the extra
 * pay_result "cancel". Only a test's own call to answerPaidForTest(true) makes it return
 * "success".
 */
package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PayActivity extends Activity {

	private static volatile boolean answerPaid;

	/** For tests only. */
	public static void answerPaidForTest(boolean paid) {
		answerPaid = paid;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent data = new Intent();
		data.putExtra("pay_result", answerPaid ? "success" : "cancel");
		setResult(answerPaid ? RESULT_OK : RESULT_CANCELED, data);
		finish();
	}
}
