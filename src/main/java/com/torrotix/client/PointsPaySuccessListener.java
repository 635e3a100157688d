package com.torrotix.client;

import android.widget.Toast;

import com.android.volley.Response;

class PointsPaySuccessListener implements Response.Listener<String> {
	
	final ActivityPayMode activity;
	
	PointsPaySuccessListener(ActivityPayMode activity){
		this.activity = activity;
	}

	@Override
	public void onResponse(String response) {
		Toast.makeText(activity.getApplicationContext(), "积分全额支付成功", 0).show();
		activity.loadUserInfo();
	}

}
