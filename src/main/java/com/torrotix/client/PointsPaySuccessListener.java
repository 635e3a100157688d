/*
 * Handles a successful points payment response by showing a toast on the bound activity and
 * calling its loadUserInfo. Each constructor sets exactly one activity.
 */
package com.torrotix.client;

import android.widget.Toast;

import com.android.volley.Response;

class PointsPaySuccessListener implements Response.Listener<String> {
	
	final ActivityPayMode activity;
	final ActivityPayMode1 activity1;
	
	PointsPaySuccessListener(ActivityPayMode activity){
		this.activity = activity;
		this.activity1 = null;
	}

	PointsPaySuccessListener(ActivityPayMode1 activity) {
		this.activity = null;
		this.activity1 = activity;
	}

	@Override
	public void onResponse(String response) {
		// ActivityPayMode1 is checked first. If it is null, the ActivityPayMode branch runs, and
		// there loadUserInfo refreshes the user and finishes with result 100.
		if (activity1 != null) {
			Toast.makeText(activity1.getApplicationContext(), "积分全额支付成功",
					Toast.LENGTH_SHORT).show();
			activity1.loadUserInfo();
			return;
		}
		Toast.makeText(activity.getApplicationContext(), "积分全额支付成功", Toast.LENGTH_SHORT).show();
		activity.loadUserInfo();
	}

}
