package com.torrotix.client;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class GoodsErrorListener implements Response.ErrorListener {

	final ActivityPopGoods goods;
	
	GoodsErrorListener(ActivityPopGoods goods) {
		this.goods = goods;
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
		// On failure the items and pageNo stay as they were; only the refresh indicator ends.
		this.goods.adapter.notifyDataSetChanged();
		this.goods.gridView.onRefreshComplete();
	}

}
