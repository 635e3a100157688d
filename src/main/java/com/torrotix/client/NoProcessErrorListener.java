/*
 * Handles a failed page load by ending the grid's refresh state. The list and pageNo stay as they
 * were, so the next pull asks for the same page again.
 */
package com.torrotix.client;

import com.android.volley.Response.ErrorListener;
import com.android.volley.VolleyError;

class NoProcessErrorListener implements ErrorListener {

	FragmentStoreTab1 fragment;

	NoProcessErrorListener(FragmentStoreTab1 fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		this.fragment.goodsAdapter.notifyDataSetChanged();
		this.fragment.refreshGridView.onRefreshComplete();
	}
}
