/*
 * Handles a failed goods request by redrawing the grid and ending its pull-to-refresh state,
 * leaving the data and pageNo unchanged.
 */
package com.torrotix.client;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class GoodsErrorListener implements Response.ErrorListener {

	final ActivityPopGoods activity;
	
	GoodsErrorListener(ActivityPopGoods activity) {
		this.activity = activity;
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
		this.activity.adapter.notifyDataSetChanged();
		this.activity.gridView.onRefreshComplete();
	}

}
