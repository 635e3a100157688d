package com.torrotix.client;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

/**
 * Opens ActivityGoods for the tapped row, passing only the item's title as the "title" extra.
 */
class PopGoodsItemClickListener implements AdapterView.OnItemClickListener {

	final ActivityPopGoods goods;
	
	PopGoodsItemClickListener(ActivityPopGoods goods) {
		this.goods = goods;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		GoodsItem item = (GoodsItem)goods.adapter.getItem(position);
		Intent intent = new Intent(goods, ActivityGoods.class);
		intent.putExtra("title", item.title);
		goods.startActivity(intent);
	}

}
