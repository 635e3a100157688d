/*
 * Error listener bound to the main activity that ignores request failures, leaving the red dot as
 * it is.
 */
package com.torrotix.client;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class RedDotErrorListener implements Response.ErrorListener {
	final ActivityMain activity;
	RedDotErrorListener(ActivityMain activity){
		this.activity = activity;
	}
	
	@Override
	public void onErrorResponse(VolleyError error){
	}
}
