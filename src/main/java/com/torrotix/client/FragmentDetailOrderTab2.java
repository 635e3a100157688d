/*
 * An order-detail tab listing the order's goods with a total price and item count. The data
 * arrives as a DetailOrder event whose data string is JSON. onEvent parses it into orderInfo,
 * computes the totals, fills the summary views and refreshes the list. The adapter reads orderInfo
 * and shows nothing before the first event.
 */
package com.torrotix.client;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrotix.model.DetailOrder;
import com.torrotix.model.ObjectRet;
import com.torrotix.utility.Cast;
import com.torrotix.utility.Define;
import com.torrotix.utility.SizeCast;
import com.torrotix.utility.UniversalImage;
import com.torrotix.utility.ViewHolder;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FragmentDetailOrderTab2 extends Fragment {
	private ListView listView;

	private TextView priceView;
	private TextView countView;
	
	StoreItemAdapter adapter;

	ObjectRet<FragmentDetailOrderTab1.OrderNetworkObj> orderInfo;
	
	/**
	 * Holds one row view per position for as long as this map lives, so a row is never rebuilt for
	 * another position. initViews replaces it whenever the view is recreated.
	 */
	Map<Integer, View> viewCache;
	
	private void initViews() {
		viewCache = new HashMap<Integer, View>();
		
		listView = (ListView)getActivity().findViewById(R.id.order_detail2_listview);

		adapter = new StoreItemAdapter(getActivity());
		listView.setAdapter(adapter);

		priceView = (TextView)getActivity().findViewById(R.id.order_price);
		countView = (TextView)getActivity().findViewById(R.id.order_goods_desc_count);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		initViews();
		
		// Registered after initViews so the views exist before onEvent writes to them. It pairs
		// with unregister in onDestroy; a view rebuilt while the fragment lives (a page the pager
		// left and comes back to) runs this again with the subscriber still registered.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}
	
	ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_detail_order_tab2, null);
	}

	public class StoreItemAdapter extends BaseAdapter {

		private LayoutInflater mInflater;


		public StoreItemAdapter(Context context){

			mInflater = (LayoutInflater)context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// No rows until an event has set orderInfo.
			return orderInfo == null ? 0 : orderInfo.obj.goodsinfoList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView( final int position, View convertView,
				ViewGroup parent) {
			// Rows come from viewCache keyed by position instead of from convertView. A position's
			// view is inflated only on its first request.
			View view = viewCache.get(position);
			
			if(view == null){
				view = mInflater.inflate(R.layout.fragment_order_detail2_item, null);
				viewCache.put(position, view);
			}

			FragmentDetailOrderTab1.GoodsinfoList g = orderInfo.obj.goodsinfoList.get(position);

			ImageView image = ViewHolder.get(view, R.id.order_goods_image);
			TextView titleText = ViewHolder.get(view, R.id.order_goods_title);
			TextView priceText = ViewHolder.get(view, R.id.order_goods_price);
			TextView countText = ViewHolder.get(view, R.id.order_goods_count);
			
			// The thumbnail is requested at 96 by 96 after SizeCast scaling, with the stored
			// relative path put after Define.ImagePrefix.
			UniversalImage.getInstance()
			.display(
					Define.ImagePrefix + g.goodstitlepicurl,
					image,
					new ImageSize(SizeCast.getInstance().cast(96), SizeCast.getInstance().cast(96)));
			titleText.setText(g.goodsname);
			// The price is shown after a fullwidth yen sign, and the count after an "x".
			priceText.setText("\uffe5 " + g.purchaseprice);
			countText.setText("x" + g.purchasecount);
			return view;
		}
	}
	
	public void onEvent(DetailOrder order) {
		orderInfo = new Gson().fromJson(order.data, new TypeToken<ObjectRet<FragmentDetailOrderTab1.OrderNetworkObj>>(){}.getType());
		
		double price = 0;
		int count = 0;
		for (FragmentDetailOrderTab1.GoodsinfoList g : orderInfo.obj.goodsinfoList) {
			// Price and count arrive as strings, so a non-numeric value throws here. Example:
			// lines "3.50" x "2" and "1.00" x "1" give price 8.0 and count 3.
			price += Double.parseDouble(g.purchaseprice) * Integer.parseInt(g.purchasecount);
			
			count += Integer.parseInt(g.purchasecount);
		}

		if (orderInfo.obj.spendcredits != null) {
			// Credits are divided by 100 and subtracted, then 0.005 is added before formatting.
			// Example: 8.0 with "150" credits becomes 8.0 - 1.5 + 0.005 = 6.505.
			price = price - Double.parseDouble(orderInfo.obj.spendcredits) / 100 + 0.005;
		}

		// A server-supplied price is shown as is with a 元 suffix. The computed price is used only
		// when that field is absent, while the count is always computed.
		if (orderInfo.obj.price != null) {
			priceView.setText(orderInfo.obj.price + "元");
		} else {
			priceView.setText(Cast.getInstance().get2Double(price) + "");
		}
		
		countView.setText(count + "");
		
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		EventBus.getDefault().unregister(this);
	}
}
