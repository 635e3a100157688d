/*
 * Stand-in for UnionPay's payment launcher UPPayAssistEx (com.unionpay), which no package
 * registry serves. A billing stand-in: it starts the given pay activity (PayActivity, which
 * answers unpaid) for a result, with the trade number and mode as extras "tn" and "mode".
 */
package com.unionpay;

import android.app.Activity;
import android.content.Intent;

public class UPPayAssistEx {

	public static void startPayByJAR(Activity activity, Class<?> payActivity, String spId, String sysProvide,
			String tn, String mode) {
		Intent intent = new Intent(activity, payActivity);
		intent.putExtra("tn", tn);
		intent.putExtra("mode", mode);
		activity.startActivityForResult(intent, 10);
	}
}
