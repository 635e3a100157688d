/*
 * Opens ActivityGoods for a tapped grid cell and passes the item's store goods id and name as
 * extras.
 */
package com.torrotix.client;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

class GoodsItemClickListener implements AdapterView.OnItemClickListener {

	FragmentStoreTab1 fragment;

	GoodsItemClickListener(FragmentStoreTab1 fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent,
			View view, int position, long id) {
		// The item comes from the fragment's adapter, so it is from whatever pages the response
		// listeners last loaded.
		FragmentStoreTab1.GoodsNetworkObj goodsItem = this.fragment.goodsAdapter
				.getItem(position);
		Intent intent = new Intent(
				this.fragment.getActivity(), ActivityGoods.class);
		intent.putExtra("storegoodsid",
				goodsItem.storegoods.storegoodsid);
		intent.putExtra("title", goodsItem.goodsname);
		this.fragment.startActivity(intent);
	}
}
