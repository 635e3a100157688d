/*
 * Shows one store's goods in a two-column pull-to-refresh grid and loads them page by page from
 * the findlistbystore endpoint. Both request methods build the same parameters from shared state:
 * pageNo, queryType, goodsTypeCode, the store id from the arguments and the current location. Tab
 * clicks and type changes reset pageNo to 1 and call requestGoodsWithProcess. Pull and scroll
 * events go through PullRefreshListener to loadGoodsPage. The response listeners replace the list
 * on page 1, append on later pages, and advance pageNo. initViews must run before any request,
 * because it sets the store id, pageNo, goodsTypeCode and the grid.
 */
package com.torrotix.client;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.torrotix.model.StoreGoods;
import com.torrotix.model.StoreInfo;
import com.torrotix.utility.Define;
import com.torrotix.utility.Location;
import com.torrotix.utility.RequestNoProcess;
import com.torrotix.utility.RequestWithProcess;
import com.torrotix.utility.SimpleBaseAdapter;
import com.torrotix.utility.UniversalImage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentStoreTab1 extends Fragment {
	/**
	 * Sent as querytype. Tabs 1 and 3 set it to 1, tab 2 sets 2, and tab 4 toggles between 3 and
	 * 4; it starts at 3.
	 */
	int queryType = 3;
	private final int defaultQueryType = 1;

	private String storeInfoId;
	PullToRefreshGridView refreshGridView;
	TestFoodListAdapter goodsAdapter;
	/**
	 * Empty means no type filter, and the goodstypecode parameter is then left out of the request.
	 */
	private String goodsTypeCode;
	/**
	 * The next page to request, starting at 1. The response listeners add one after each non-empty
	 * page.
	 */
	int pageNo;
	/**
	 * A boxed flag that stays null until initViews sets it false. onDestroy sets it true so that
	 * late responses and loads are ignored.
	 */
	Boolean destroyed;

	/**
	 * Binds the four tab views found through the activity to their listeners; each listener holds
	 * this fragment and changes queryType.
	 */
	private void bindTabClicks() {
		TextView textView = (TextView) getActivity().findViewById(
				R.id.fragment_store_tab1_tab1);
		textView.setOnClickListener(new Tab1ClickListener(this));
		textView = (TextView) getActivity().findViewById(
				R.id.fragment_store_tab1_tab2);
		textView.setOnClickListener(new Tab2ClickListener(this));
		textView = (TextView) getActivity().findViewById(
				R.id.fragment_store_tab1_tab3);
		textView.setOnClickListener(new Tab3ClickListener(this));
		TextView tab4 = (TextView) getActivity().findViewById(
				R.id.fragment_store_tab1_tab4);
		tab4.setOnClickListener(new Tab4ClickListener(this));
	}

	/**
	 * Runs from onActivityCreated, because it looks up views through the activity. The
	 * "storeinfoid" argument must be set.
	 */
	private void initViews() {
		bindTabClicks();
		Activity parent = getActivity();
		storeInfoId = this.getArguments().getString("storeinfoid");

		pageNo = 1;
		goodsTypeCode = "";
		destroyed = false;

		refreshGridView = (PullToRefreshGridView) parent
				.findViewById(R.id.gridview);
		// Only a pull from the end of the grid starts a refresh, and that refresh loads the next
		// page.
		refreshGridView.setMode(Mode.PULL_FROM_END);
		refreshGridView.getRefreshableView().setNumColumns(2);
		refreshGridView.getRefreshableView().setSelector(
				new ColorDrawable(Color.TRANSPARENT));

		// Starts with no items; the response listeners fill it.
		goodsAdapter = new TestFoodListAdapter(getActivity(), null);
		refreshGridView.setAdapter(this.goodsAdapter);
		refreshGridView.setOnRefreshListener(new PullRefreshListener(
				this));
		refreshGridView.getRefreshableView().setOnItemClickListener(
				new GoodsItemClickListener(this));
		// The 10 is passed to InfiniteScrollListener as its threshold.
		refreshGridView.setOnScrollListener(new LoadMoreScrollListener(this,
				10));

		// After 500 ms the grid is put into refresh state, which loads the first page.
		new Handler().postDelayed(new InitialRefreshRunnable(this), 500);
	}

	/**
	 * Used after a tab or type change. It sends the same request as loadGoodsPage, but through
	 * RequestWithProcess, which takes the activity, and with the WithProcess listeners.
	 */
	private void requestGoodsWithProcess() {
		Log.i("lid", "getStoreGoodsWithProcess");
		Map<String, String> params = new HashMap<String, String>();
		params.put("latitude", Location.getInstance().lat + "");
		params.put("longitude", Location.getInstance().lon + "");
		params.put("pageNo", pageNo + "");
		params.put("pageSize", "20");
		params.put("storeinfoid", storeInfoId);
		if (!goodsTypeCode.isEmpty())
			params.put("goodstypecode", goodsTypeCode);
		params.put("querytype", queryType + "");

		new RequestWithProcess(getActivity(), "", Define.NetworkPrefix
				+ "/goodsinfo/findlistbystore.do", params,
				new WithProcessResponseListener(this),
				new WithProcessErrorListener(this));
	}

	/**
	 * Loads page pageNo for PullRefreshListener in both pull directions. It returns at once after
	 * onDestroy.
	 */
	final void loadGoodsPage() {
		if (destroyed)
			return;
		Log.i("lid", "getStoreGoods");
		Map<String, String> params = new HashMap<String, String>();
		params.put("latitude", Location.getInstance().lat + "");
		params.put("longitude", Location.getInstance().lon + "");
		params.put("pageNo", pageNo + "");
		params.put("pageSize", "20");
		params.put("storeinfoid", storeInfoId);
		if (!goodsTypeCode.isEmpty())
			params.put("goodstypecode", goodsTypeCode);
		params.put("querytype", queryType + "");
		Log.i("lid", "my page = " + pageNo);

		new RequestNoProcess(Define.NetworkPrefix
				+ "/goodsinfo/findlistbystore.do", params,
				new NoProcessResponseListener(this), new NoProcessErrorListener(
						this));
	}

	/**
	 * Resets to page 1 so that the response replaces the list instead of appending to it.
	 */
	public void setQueryType(int type) {
		pageNo = 1;
		queryType = type;
		requestGoodsWithProcess();
	}

	/**
	 * Code "0" clears the filter: "0" sends no goodstypecode, while "12" sends goodstypecode=12.
	 * code must not be null, because equals is called on it.
	 */
	public void setGoodsTypeCode(String code) {
		pageNo = 1;
		if (code.equals("0"))
			goodsTypeCode = "";
		else
			goodsTypeCode = code;
		requestGoodsWithProcess();
	}

	/**
	 * Gson fills these public fields from the JSON items by matching names. The listeners and
	 * adapter read storegoods and storeinfo directly, so each item needs both.
	 */
	public class GoodsNetworkObj {
		public GoodsNetworkObj() {
		}

		public String goodsinfoid;
		public String goodsname;
		public String goodstitlepicurl;
		public StoreGoods storegoods;
		public StoreInfo storeinfo;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_store_tab1, container, false);
	}

	public class TestFoodListAdapter extends SimpleBaseAdapter<GoodsNetworkObj> {
		public TestFoodListAdapter(Context context, List<GoodsNetworkObj> goods) {
			super(context, goods);
		}

		@Override
		public int getItemResource() {
			return R.layout.fragment_store1_goods_item;
		}

		@Override
		public View getItemView(int position, View convertView,
				SimpleBaseAdapter<GoodsNetworkObj>.ViewHolder holder) {
			GoodsNetworkObj goodsItem = getItem(position);
			ImageView image = (ImageView) holder.getView(R.id.item_image);
			String url = Define.ImagePrefix + goodsItem.goodstitlepicurl;
			UniversalImage.getInstance().display(url, image);

			((TextView) holder.getView(R.id.item_title))
					.setText(goodsItem.goodsname);
			((TextView) holder.getView(R.id.item_price))
					.setText("￥ " + goodsItem.storegoods.storeprice);
			TextView oldprice = ((TextView) holder
					.getView(R.id.item_origin_price));
			oldprice.setText("￥ " + goodsItem.storegoods.origprice);
			// strike through the original price, keeping the paint's other flags
			oldprice.getPaint().setFlags(oldprice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

			TextView distance = ((TextView) holder
					.getView(R.id.item_distance));
			// Keeps at most the first four characters, so "1.23456" shows as "1.23 km" and "0.5"
			// as "0.5 km".
			String distanceString = goodsItem.storegoods.distance;
			if (distanceString != null)
				distance.setText(distanceString.substring(0, Math.min(4, distanceString.length())) + " km");

			return convertView;
		}
	}

	@Override
	public void onDestroy() {
		// Response listeners and loadGoodsPage check this flag and stop once the fragment is
		// destroyed.
		destroyed = true;
		super.onDestroy();
	}
}
