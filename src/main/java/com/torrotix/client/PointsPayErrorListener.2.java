package com.torrotix.client;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class PointsPayErrorListener implements Response.ErrorListener {

	final ActivityPayMode1 activity;

	PointsPayErrorListener(ActivityPayMode1 activity) {
		this.activity = activity;
	}

	@Override
	public void onErrorResponse(VolleyError arg0) {

	}
}
