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
	 * A failure changes neither the list nor pageNo. It ends the refresh state, as
	 * NoProcessErrorListener does, so the grid accepts another pull.
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		this.fragment.goodsAdapter.notifyDataSetChanged();
		this.fragment.refreshGridView.onRefreshComplete();
	}
}
