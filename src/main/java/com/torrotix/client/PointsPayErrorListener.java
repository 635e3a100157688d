package com.torrotix.client;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class PointsPayErrorListener implements Response.ErrorListener {
	
	final ActivityPayMode activity;
	
	PointsPayErrorListener(ActivityPayMode activity){
		this.activity = activity;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		
	}

}
