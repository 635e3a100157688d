package com.torrotix.client;

import android.widget.Toast;

import com.android.volley.Response;

class PointsPaySuccessListener implements Response.Listener<String> {
	final ActivityPayMode1 activity;

	PointsPaySuccessListener(ActivityPayMode1 activity) {
		this.activity = activity;
	}

	@Override
	public void onResponse(String arg0) {
		Toast.makeText(activity.getApplicationContext(), "积分全额支付成功",
				Toast.LENGTH_SHORT).show();
		activity.loadUserInfo();
	}

}
