/*
 * Parses a page of goods returned by the Volley request and applies it to ActivityPopGoods. Page 1
 * replaces the adapter's list and later pages are appended. pageNo only advances when a page has
 * items, so the next request asks for the following page. Example: 10 items on page 1 replace the
 * list and pageNo becomes 2; an empty page 3 shows a short toast saying all data is loaded and
 * pageNo stays 3. The grid is redrawn and the refresh state is ended in every case.
 */
package com.torrotix.client;

import android.widget.Toast;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.torrotix.model.ListRet;

class GoodsListResponseListener implements Response.Listener<String> {
	
	final ActivityPopGoods activity;
	
	GoodsListResponseListener(ActivityPopGoods activity) {
		this.activity = activity;
	}
	
	public void parseGoodsList(String jsonStr) {
		Gson gson = new Gson();
		ListRet<GoodsItem> ret = gson.fromJson(jsonStr, 
				new GoodsListTypeToken(this).getType());
		if (!ret.obj.isEmpty()) {
			if (this.activity.pageNo == 1) {
				this.activity.adapter.replaceAll(ret.obj);
			} else {
				this.activity.adapter.addAll(ret.obj);
			}
			this.activity.pageNo++;
		} else {
			Toast.makeText(this.activity, "已经是全部数据了", Toast.LENGTH_SHORT).show();
		}
		this.activity.adapter.notifyDataSetChanged();
		this.activity.gridView.onRefreshComplete();
	}

	@Override
	public void onResponse(String response) {
		this.parseGoodsList(response);
	}	

}
