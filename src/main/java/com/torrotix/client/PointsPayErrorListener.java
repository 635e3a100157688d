/*
 * A Volley error listener bound to one of two payment activities. Each constructor sets one field
 * and leaves the other null, and errors are ignored.
 */
package com.torrotix.client;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class PointsPayErrorListener implements Response.ErrorListener {
	
	final ActivityPayMode activity;
	final ActivityPayMode1 activity1;
	
	PointsPayErrorListener(ActivityPayMode activity){
		this.activity = activity;
		this.activity1 = null;
	}

	PointsPayErrorListener(ActivityPayMode1 activity) {
		this.activity = null;
		this.activity1 = activity;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		
	}

}
