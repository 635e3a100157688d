/*
 * Response listener that shows the messages-tab red dot on the given main activity for any
 * successful response.
 */
package com.torrotix.client;

import com.android.volley.Response;

class ShowRedDotListener implements Response.Listener<String> {
	
	final ActivityMain activity;
	ShowRedDotListener(ActivityMain activity){
		this.activity = activity;
	}
	
	@Override
	public void onResponse(String response) {
		activity.showMessageRedDot();
	}
	
}
