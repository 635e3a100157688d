/*
 * Handles responses to loadGoodsPage. It parses the JSON into a ListRet of goods, fills the
 * fragment's adapter and moves pageNo forward. On a non-empty page, the first item also supplies
 * the store details. These go out as a StoreBaseInfoEventType on the default EventBus and set the
 * bar title. Each path past the destroyed check ends by notifying the adapter and finishing the
 * grid's refresh state, so another pull is accepted.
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

class NoProcessResponseListener implements Listener<String> {

	FragmentStoreTab1 fragment;

	NoProcessResponseListener(FragmentStoreTab1 fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onResponse(String response) {
		// Stops after onDestroy, before any view or adapter is touched.
		if (this.fragment.destroyed) {
			return;
		}
		ListRet<FragmentStoreTab1.GoodsNetworkObj> responseObject = new Gson().fromJson(response,
				new NoProcessTypeToken(this).getType());
		// A missing or empty obj list means there is no more data. A non-empty list advances pageNo
		// by one, so the next pull asks for the following page.
		if (responseObject.obj != null && !responseObject.obj.isEmpty()) {
			// Page 1 replaces the old items, as after a pull-down reset; later pages are appended.
			if (this.fragment.pageNo == 1) {
				this.fragment.goodsAdapter.replaceAll(responseObject.obj);
			} else {
				this.fragment.goodsAdapter.addAll(responseObject.obj);
			}
			this.fragment.pageNo = this.fragment.pageNo + 1;

			// Store details are taken from the first item of the page only.
			FragmentStoreTab1.GoodsNetworkObj goodsItem = responseObject.obj.get(0);

			StoreBaseInfoEventType storeInfo = new StoreBaseInfoEventType();
			storeInfo.rate = goodsItem.storeinfo.storegrade;
			storeInfo.address = goodsItem.storeinfo.address;
			// Double.parseDouble throws if storeinfo.distance is null or is not a number.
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
			// The store has no goods now, so those shown before go.
			this.fragment.goodsAdapter.replaceAll(new ArrayList<FragmentStoreTab1.GoodsNetworkObj>());
			Toast.makeText(this.fragment.getActivity(), "没有商品", Toast.LENGTH_SHORT).show();
		} else {
			// A later page came back empty. The items already shown stay, and a toast says all
			// data is loaded.
			Toast.makeText(this.fragment.getActivity(), "已经是全部数据了", Toast.LENGTH_SHORT).show();
		}
		this.fragment.goodsAdapter.notifyDataSetChanged();
		fragment.refreshGridView.onRefreshComplete();
	}
}
