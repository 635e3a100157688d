/*
 * Handles responses to requestGoodsWithProcess, which is sent after a tab or goods type change. A
 * non-empty page fills or extends the adapter and moves pageNo on. It also posts the store details
 * from the first item on the default EventBus and sets the bar title. An empty page either clears
 * the list or only shows a toast. Each path past the destroyed check ends the grid's refresh
 * state.
 */
package com.torrotix.client;

import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response.Listener;
import com.google.gson.Gson;
import com.torrotix.event.StoreBaseInfoEventType;
import com.torrotix.model.ListRet;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

class WithProcessResponseListener implements Listener<String> {

	FragmentStoreTab1 fragment;

	WithProcessResponseListener(FragmentStoreTab1 fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onResponse(String response) {
		if (this.fragment.destroyed) {
			return;
		}
		ListRet<FragmentStoreTab1.GoodsNetworkObj> responseObject = new Gson().fromJson(response,
				new WithProcessTypeToken(this).getType());
		// A missing or empty obj list means there is no more data.
		if (responseObject.obj != null && !responseObject.obj.isEmpty()) {
			// Callers reset pageNo to 1, so a new type or sort replaces the old list here.
			if (this.fragment.pageNo == 1) {
				this.fragment.goodsAdapter.replaceAll(responseObject.obj);
			} else {
				this.fragment.goodsAdapter.addAll(responseObject.obj);
			}
			// Advancing here lets a following pull-up fetch page 2 of the new query.
			this.fragment.pageNo = this.fragment.pageNo + 1;
			FragmentStoreTab1.GoodsNetworkObj goodsItem = responseObject.obj.get(0);

			StoreBaseInfoEventType storeInfo = new StoreBaseInfoEventType();
			storeInfo.rate = goodsItem.storeinfo.storegrade;
			storeInfo.address = goodsItem.storeinfo.address;
			// Throws NumberFormatException if the distance text is null or is not a number.
			storeInfo.distance = Double.parseDouble(goodsItem.storeinfo.distance);
			storeInfo.logourl = goodsItem.storeinfo.logourl;
			storeInfo.openingtime = goodsItem.storeinfo.openingtime;
			storeInfo.storename = goodsItem.storeinfo.storename;
			storeInfo.storepolicy = goodsItem.storeinfo.storepolicy;
			storeInfo.storetelphone = goodsItem.storeinfo.storetelphone;

			EventBus.getDefault().post(storeInfo);

			TextView titleview = (TextView) fragment.getActivity()
					.findViewById(R.id.bar_title);
			titleview.setText(goodsItem.storeinfo.storename);
		} else if (this.fragment.pageNo == 1) {
			// The new type or sort has no goods, so those of the earlier one go.
			this.fragment.goodsAdapter.replaceAll(new ArrayList<FragmentStoreTab1.GoodsNetworkObj>());
			Toast.makeText(this.fragment.getActivity(), "没有商品", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this.fragment.getActivity(), "已经是全部数据了", Toast.LENGTH_SHORT).show();
		}
		this.fragment.goodsAdapter.notifyDataSetChanged();
		this.fragment.refreshGridView.onRefreshComplete();
	}
}
