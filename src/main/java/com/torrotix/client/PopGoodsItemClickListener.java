package com.torrotix.client;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

/**
 * Opens ActivityGoods for the tapped grid cell and passes only the item's title as the "title"
 * extra. The position is used directly as the adapter index.
 */
class PopGoodsItemClickListener implements AdapterView.OnItemClickListener {

	final ActivityPopGoods activity;
	
	PopGoodsItemClickListener(ActivityPopGoods activity) {
		this.activity = activity;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		GoodsItem item = activity.adapter.getItem(position);
		Intent intent = new Intent(activity, ActivityGoods.class);
		intent.putExtra("title", item.title);
		activity.startActivity(intent);
	}

}
