/*
 * Lists, in pages of 15, the stores the logged-in user has bought from. It reuses the adapter,
 * showPage and openStore of FragmentStoreListTab1. onResume compares the stored "userinfoid" with
 * loadedUserinfoid. When they differ, the old rows are dropped and, if someone is logged in, a
 * refresh starts after 200 ms, so a login, logout or user switch reloads the list. requestStores
 * sends the user id along with the location and page.
 */
package com.torrotix.client;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torrotix.model.ListRet;
import com.torrotix.model.StoreInfo;
import com.torrotix.utility.Define;
import com.torrotix.utility.Location;
import com.torrotix.utility.PreferencesConfig;
import com.torrotix.utility.RequestNoProcess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//购买过的店铺的列表
/**
 * The stores the logged-in user has bought from. With nobody logged in it shows nothing. Selecting
 * this tab then opens the login screen (FragmentStoreList), and onResume loads the list once the
 * user has logged in.
 */
public class FragmentStoreListTab2 extends Fragment {

	PullToRefreshListView listView;
	List<StoreInfo> storeList;
	FragmentStoreListTab1.StoreItemAdapter storeAdapter;
	/**
	 * The user the list was loaded for; null until the first onResume after the views are built.
	 */
	String loadedUserinfoid;
	/**
	 * As in FragmentStoreListTab1, a header pull sets this to 1 and each footer pull adds one.
	 */
	int pageNo = 0;
	private int pageSize = 15;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_store_list_tab2, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
	}

	@Override
	public void onResume() {
		super.onResume();
		String userinfoid = PreferencesConfig.getInstance().get("userinfoid");
		// The stored id must not be null here, and logged out is the empty string. Because
		// loadedUserinfoid starts as null and equals(null) is false, the first onResume after
		// initViews always takes this branch. An empty id is then remembered, and a later login
		// changes it.
		if (!userinfoid.equals(loadedUserinfoid)) {
			loadedUserinfoid = userinfoid;
			// The list is cleared before any request, so the previous user's rows are not shown
			// while the new ones load.
			storeList.clear();
			storeAdapter.notifyDataSetChanged();
			if (!userinfoid.isEmpty()) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						listView.setRefreshing(true);
					}
				}, 200);
			}
		}
	}

	private void initViews() {
		storeList = new ArrayList<StoreInfo>();
		// The reset to null makes the next onResume reload even for the same user, since the list
		// has just been recreated empty.
		loadedUserinfoid = null;

		listView = (PullToRefreshListView) getView().findViewById(R.id.fragment_store_list_tab2_listview);
		listView.setMode(Mode.BOTH);
		listView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (listView.isHeaderShown()) {
					pageNo = 1;
				}
				else {
					pageNo++;
				}
				requestStores();
			}
		});

		ListView actualListView = listView.getRefreshableView();

		storeAdapter = new FragmentStoreListTab1.StoreItemAdapter(storeList, getActivity());
		actualListView.setAdapter(storeAdapter);
		actualListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FragmentStoreListTab1.openStore(FragmentStoreListTab2.this, storeList.get(position));
			}
		});
	}

	final void requestStores() {
		// Logged out: nothing to list, so a pull ends at once.
		if (PreferencesConfig.getInstance().get("userinfoid").isEmpty()) {
			listView.onRefreshComplete();
			return;
		}
		Map<String, String> map = new HashMap<String, String>();
		// The id is read again when the request is built, so each pull sends the user who is
		// logged in at that moment.
		map.put("userinfoid", PreferencesConfig.getInstance().get("userinfoid"));
		map.put("latitude", Location.getInstance().lat + "");
		map.put("longitude", Location.getInstance().lon + "");
		map.put("pageNo", String.valueOf(pageNo));
		map.put("pageSize", String.valueOf(pageSize));
		new RequestNoProcess(Define.NetworkPrefix + "/storeinfo/findboughtlist.do", map,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (!isAdded()) {
							return;
						}
						ListRet<StoreInfo> ret = new Gson().fromJson(response, new TypeToken<ListRet<StoreInfo>>() {}.getType());
						FragmentStoreListTab1.showPage(FragmentStoreListTab2.this, storeList, ret, pageNo == 1);
						storeAdapter.notifyDataSetChanged();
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
}
