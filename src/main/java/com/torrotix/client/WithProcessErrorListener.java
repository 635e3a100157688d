package com.torrotix.client;

import com.android.volley.Response.ErrorListener;
import com.android.volley.VolleyError;

/**
 * Receives failures of the request sent by requestGoodsWithProcess.
 */
class WithProcessErrorListener implements ErrorListener {
	FragmentStoreTab1 fragment;

	WithProcessErrorListener(FragmentStoreTab1 fragment) {
		this.fragment = fragment;
	}

	/**
	 * A failure changes neither the list, pageNo nor the refresh state.
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
	}
}
