/*
 * Lists the stores near the current location in pages of 15. Pulling down reloads from page 1 and
 * pulling up loads the next page. Each pull sets pageNo and calls requestStores, which sends the
 * location and page to the list endpoint. The reply goes through showPage into storeList, the same
 * list object the adapter holds, so notifyDataSetChanged is enough to redraw. showPage, openStore
 * and StoreItemAdapter are static so FragmentStoreListTab2 can reuse them with its own list.
 */
package com.torrotix.client;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.torrotix.model.ListRet;
import com.torrotix.model.StoreInfo;
import com.torrotix.utility.Define;
import com.torrotix.utility.Location;
import com.torrotix.utility.RequestNoProcess;
import com.torrotix.utility.SizeCast;
import com.torrotix.utility.UniversalImage;
import com.torrotix.utility.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//所有店铺的列表
/**
 * Sits beside FragmentStoreListTab2 in one pager, so its views are looked up in its own view.
 */
public class FragmentStoreListTab1 extends Fragment {

	PullToRefreshListView listView;
	List<StoreInfo> storeList;
	StoreItemAdapter storeAdapter;
	/**
	 * 0 until the first refresh; a header pull sets it to 1 and a footer pull adds one.
	 */
	int pageNo = 0;
	private int pageSize = 15;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_store_list_tab1, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initViews();
		// The delay lets the list finish layout before the refreshing indicator is shown.
		// setRefreshing(true) runs the refresh listener below, so the first page loads without a
		// pull from the user.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				listView.setRefreshing(true);
			}
		}, 200);
	}

	private void initViews() {
		storeList = new ArrayList<StoreInfo>();

		listView = (PullToRefreshListView) getView().findViewById(R.id.fragment_store_list_tab1_listview);
		// BOTH enables the pull from the top (reload) and the pull from the bottom (next page).
		// The listener tells them apart by which loading view is shown.
		listView.setMode(Mode.BOTH);
		listView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (listView.isHeaderShown()) {
					pageNo = 1;
				}
				else {
					// Example: after page 1, two footer pulls request pages 2 and 3. pageNo rises
					// before the reply arrives, and an empty reply leaves it raised, so the next
					// footer pull asks for the page after that.
					pageNo++;
				}
				requestStores();
			}
		});

		ListView actualListView = listView.getRefreshableView();

		storeAdapter = new StoreItemAdapter(storeList, getActivity());
		actualListView.setAdapter(storeAdapter);
		actualListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openStore(FragmentStoreListTab1.this, storeList.get(position));
			}
		});
	}

	final void requestStores() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("latitude", Location.getInstance().lat + "");
		map.put("longitude", Location.getInstance().lon + "");
		map.put("pageNo", String.valueOf(pageNo));
		map.put("pageSize", String.valueOf(pageSize));
		new RequestNoProcess(Define.NetworkPrefix + "/storeinfo/findlistforpage.do", map,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// A reply can arrive after the fragment has left its activity. Returning
						// here keeps the callback from using getActivity or the list in that
						// state.
						if (!isAdded()) {
							return;
						}
						ListRet<StoreInfo> ret = new Gson().fromJson(response, new TypeToken<ListRet<StoreInfo>>() {}.getType());
						// The first-page test reads pageNo when the reply arrives. A header pull
						// sets it to 1 before requesting, so that reply replaces the list instead
						// of appending to it.
						showPage(FragmentStoreListTab1.this, storeList, ret, pageNo == 1);
						storeAdapter.notifyDataSetChanged();
						// The refresh is ended on both success and error, which hides the loading
						// header or footer so the next pull can start.
						listView.onRefreshComplete();
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						listView.onRefreshComplete();
					}
				});
	}

	/**
	 * Page 1 replaces the list, later pages are appended; an empty later page means the end.
	 */
	static void showPage(Fragment fragment, List<StoreInfo> storeList, ListRet<StoreInfo> ret, boolean firstPage) {
		// The list is cleared before the empty check, so an empty page 1 leaves the list empty and
		// shows no end-of-data toast.
		if (firstPage) {
			storeList.clear();
		}
		if (ret.obj.isEmpty() && !firstPage) {
			Toast.makeText(fragment.getActivity(), "已经是全部数据了", Toast.LENGTH_SHORT).show();
		}
		// Appending an empty page changes nothing, so reaching the end keeps the rows already
		// shown.
		storeList.addAll(ret.obj);
	}

	/**
	 * ActivityStore and its info tab show the store from the "storeinfo" extra before the goods
	 * arrive.
	 */
	static void openStore(Fragment fragment, StoreInfo storeInfo) {
		Intent intent = new Intent(fragment.getActivity(), ActivityStore.class);
		intent.putExtra("storeinfoid", storeInfo.storeinfoid);
		intent.putExtra("title", storeInfo.storename);
		// The whole StoreInfo is sent as Gson JSON, next to the separate id and title extras.
		intent.putExtra("storeinfo", new Gson().toJson(storeInfo));
		fragment.startActivity(intent);
	}

	/**
	 * Rows of fragment_store_list_item: logo, name, grade stars, distance and address. getItem
	 * returns the position.
	 */
	public static class StoreItemAdapter extends BaseAdapter {
		List<StoreInfo> storeList;
		private LayoutInflater mInflater;

		public StoreItemAdapter(List<StoreInfo> list, Context context) {
			super();
			storeList = list;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return storeList.size();
		}

		@Override
		public Object getItem(int i) {
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Row views are reused, and every field below is set again for each position, so a
			// recycled row shows nothing of its previous store.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.fragment_store_list_item, null);
			}

			StoreInfo item = storeList.get(position);

			ImageView image = (ImageView) ViewHolder.get(convertView, R.id.fragment_store_list_item_image);
			UniversalImage.getInstance().display(Define.ImagePrefix + item.logourl, image,
					new ImageSize(SizeCast.getInstance().cast(96), SizeCast.getInstance().cast(96)));

			TextView nameText = (TextView) ViewHolder.get(convertView, R.id.fragment_store_list_item_name);
			nameText.setText(item.storename);

			// Whole stars as in the store's info tab: 3.5 shows three.
			int stars = (int) Double.parseDouble(item.storegrade);
			TextView rateText = (TextView) ViewHolder.get(convertView, R.id.fragment_store_list_item_rate);
			rateText.setText("★★★★★☆☆☆☆☆".substring(5 - stars, 10 - stars));

			String distance = String.valueOf(item.distance);
			TextView distanceText = (TextView) ViewHolder.get(convertView, R.id.fragment_store_list_item_distance);
			// The distance is cut to its first four characters, not rounded. 1.23456 shows "1.23
			// km" and 12.5 shows "12.5 km"; a string of four characters or fewer is kept whole.
			distanceText.setText(distance.substring(0, Math.min(4, distance.length())) + " km");

			TextView addressText = (TextView) ViewHolder.get(convertView, R.id.fragment_store_list_item_address);
			addressText.setText(item.address);

			return convertView;
		}
	}
}
