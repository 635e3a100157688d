/*
 * Shows a two-column grid of the same goods as offered by nearby stores, and opens the goods
 * screen for a tapped cell. Every load goes through the pull-to-refresh widget. A delayed
 * setRefreshing(true) at start and the infinite scroll listener both put the grid into its
 * refreshing state, and the widget's refresh listener then calls loadGoods. loadGoods sends the
 * current location and the goodsinfoid from the starting intent. The response listener swaps the
 * parsed items into the adapter and ends the refresh. The listeners and adapter share the
 * activity's gridView and adapter fields.
 */
package com.torrotix.client;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.torrotix.model.ListRet;
import com.torrotix.model.StoreGoods;
import com.torrotix.model.StoreInfo;
import com.torrotix.utility.Define;
import com.torrotix.utility.InfiniteScrollListener;
import com.torrotix.utility.Location;
import com.torrotix.utility.RequestNoProcess;
import com.torrotix.utility.SimpleBaseAdapter;
import com.torrotix.utility.UniversalImage;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityOneGoodsInNearStore extends FragmentActivity{
	PullToRefreshGridView gridView;
	TestFoodListAdapter adapter;
	private void initView(){
		initTitleBar("看看其他店");
		DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        
		gridView=(PullToRefreshGridView)findViewById(R.id.gridview);
		// PULL_FROM_END allows only the pull-up gesture, so a user pull arrives through
		// onPullUpToRefresh.
		gridView.setMode(Mode.PULL_FROM_END);
		gridView.getRefreshableView().setNumColumns(2);
		// A transparent selector stops the grid from painting the default highlight over tapped
		// cells.
		gridView.getRefreshableView().setSelector(new ColorDrawable(Color.TRANSPARENT));
		// The adapter starts with null data and gets items only through replaceAll in the response
		// listener.
		adapter=new TestFoodListAdapter(ActivityOneGoodsInNearStore.this,ActivityOneGoodsInNearStore.this, null);
		gridView.setAdapter(adapter);
		gridView.setOnRefreshListener(new GoodsRefreshListener());
		gridView.getRefreshableView().setOnItemClickListener(new GoodsItemClickListener());
		// The threshold 10 is handed to InfiniteScrollListener, which decides when loadMore runs
		// as the grid scrolls.
		gridView.setOnScrollListener(new GoodsScrollListener(this, 10));
		// The first load is posted 200 ms later instead of running here. setRefreshing(true) shows
		// the spinner and makes the widget call the refresh listener, which runs loadGoods.
		new Handler().postDelayed(new InitialRefreshRunnable(this), 200);
	}
	public class GoodsScrollListener extends InfiniteScrollListener{

		public GoodsScrollListener(ActivityOneGoodsInNearStore activity, int visibleThreshold) {
			super(visibleThreshold);
			this.activity=activity;
		}

		@Override
		public void loadMore(int page, int totalItemsCount) {
			// page and totalItemsCount are not used, and no page number reaches loadGoods. A
			// scroll load therefore requests the same list again, and replaceAll swaps it in.
			new Handler().postDelayed(new LoadMoreRunnable(this), 200);
		}
		final ActivityOneGoodsInNearStore activity;
		
	}

	public class LoadMoreRunnable implements Runnable{
		LoadMoreRunnable(GoodsScrollListener scrollListener){this.scrollListener=scrollListener;}
		final GoodsScrollListener scrollListener;
		@Override
		public void run() {
			scrollListener.activity.gridView.setRefreshing(true);
		}
		
	}
	public class InitialRefreshRunnable implements Runnable{
		InitialRefreshRunnable(ActivityOneGoodsInNearStore activity){this.activity=activity;}
		@Override
		public void run() {
			activity.gridView.setRefreshing(true);
		}
		final ActivityOneGoodsInNearStore activity;
	}
	public class GoodsRefreshListener implements OnRefreshListener2<GridView>{

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
			loadGoods();
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
			loadGoods();
		}
		
	}
	private void initTitleBar(String title) {
		findViewById(R.id.bar_back).setOnClickListener(new BackClickListener(this));
		((TextView)findViewById(R.id.bar_title)).setText(title);
	}
	private class BackClickListener implements OnClickListener {
		BackClickListener(ActivityOneGoodsInNearStore activity){this.activity=activity;}
		@Override
		public void onClick(View v) {
			activity.finish();
		}
		final ActivityOneGoodsInNearStore activity;
	}
	public class GoodsItemClickListener implements OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			GoodsItem goodsItem=adapter.getItem(position);
			Intent intent=new Intent(ActivityOneGoodsInNearStore.this,ActivityGoods.class);
			intent.putExtra("storegoodsid", goodsItem.storegoods.storegoodsid);
			intent.putExtra("title", goodsItem.goodsname);
			startActivity(intent);
		}
		
	}
	final void loadGoods(){
		Map<String, String> params = new HashMap<String, String>();
		// The coordinates become strings through + "", so the server receives the Location
		// singleton's current values as plain decimal text.
		params.put("latitude", Location.getInstance().lat + "");
		params.put("longitude", Location.getInstance().lon + "");
		// goodsinfoid has to be in the starting intent; it selects which goods the nearby stores
		// are listed for.
		params.put("goodsinfoid", getIntent().getStringExtra("goodsinfoid"));
		new RequestNoProcess(Define.NetworkPrefix
				+ "/goodsinfo/findgoodgoodsList.do", params,
				new GoodsListResponseListener(this),
				new GoodsListErrorListener(this));
	}
	private class GoodsListResponseListener implements Response.Listener<String> {
		GoodsListResponseListener(ActivityOneGoodsInNearStore activity){this.activity=activity;}
		@Override
		public void onResponse(String response) {
			 // The TypeToken subclass fixes the generic type ListRet<GoodsItem>, so Gson builds
			 // GoodsItem objects for the obj list.
			 Type listType = new GoodsListTypeToken(this).getType();
			 Gson gson = new Gson();
			 ListRet<GoodsItem> retList = gson.fromJson(response, listType);
					
				// A null or empty obj list leaves the current items in place, so an empty reply
				// does not clear the grid.
				if (retList.obj != null && !retList.obj.isEmpty()) {
					
					adapter.replaceAll(retList.obj);
				}
				
				adapter.notifyDataSetChanged();
				// onRefreshComplete hides the spinner so the widget can start the next refresh.
				// The error listener does the same, so a failed request does not leave the grid
				// stuck refreshing.
				gridView.onRefreshComplete();
		}
		final ActivityOneGoodsInNearStore activity;
	}
	
	/**
	 * A named subclass captures the generic argument the same way an anonymous TypeToken subclass
	 * would; the listener field plays no part in that.
	 */
	private class GoodsListTypeToken extends TypeToken<ListRet<GoodsItem>> {
		GoodsListTypeToken(GoodsListResponseListener listener){this.listener=listener;}

		final GoodsListResponseListener listener;
	}
	
	private class GoodsListErrorListener implements Response.ErrorListener {
		GoodsListErrorListener(ActivityOneGoodsInNearStore activity){this.activity=activity;}
		@Override
		public void onErrorResponse(VolleyError error) {
			adapter.notifyDataSetChanged();
			gridView.onRefreshComplete();
		}
		final ActivityOneGoodsInNearStore activity;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_one_goods_in_near_store);
		initView();
	}

	public class GoodsItem {
		public String goodsinfoid;
		public String goodsname;
		public String goodstitlepicurl;
		public StoreGoods storegoods;
		public StoreInfo storeinfo;
		/**
		 * transient keeps Gson from reading or writing this field, so the JSON never needs an
		 * activity entry.
		 */
		final transient ActivityOneGoodsInNearStore activity;
		public GoodsItem(ActivityOneGoodsInNearStore activity){this.activity=activity;}
	}

	public class TestFoodListAdapter extends SimpleBaseAdapter<GoodsItem> {
		final ActivityOneGoodsInNearStore activity;
		public TestFoodListAdapter(ActivityOneGoodsInNearStore activity,Context context, List<GoodsItem> data) {
			super(context, data);
			this.activity=activity;
		}

		@Override
		public int getItemResource() {
			return R.layout.fragment_store1_goods_item;
		}

		@Override
		public View getItemView(int position, View convertView, ViewHolder holder) {
			final GoodsItem item = getItem(position);

			ImageView itemImage = (ImageView) holder.getView(R.id.item_image);
			TextView itemTitle = (TextView) holder.getView(R.id.item_title);
			
			final TextView itemPrice = (TextView) holder.getView(R.id.item_price);
			
			TextView itemOriginalPrice = (TextView) holder.getView(R.id.item_origin_price);
			
			final TextView itemDistance=(TextView) holder.getView(R.id.item_distance);
			// Image paths from the server are joined onto Define.ImagePrefix before loading.
			String url = Define.ImagePrefix + item.goodstitlepicurl;
			UniversalImage.getInstance().display(url, itemImage);
			itemTitle.setText(item.goodsname);
			// storegoods has to be present in every item, since both prices and the distance are
			// read from it.
			itemPrice.setText("￥ "+item.storegoods.storeprice);
			itemOriginalPrice.setText("￥ " + item.storegoods.origprice);
			// The strike-through flag is OR-ed onto the existing paint flags so the others stay
			// set, and the original price is shown crossed out.
			itemOriginalPrice.getPaint().setFlags(itemOriginalPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

			String distance=item.storegoods.distance;
			// The distance is cut to its first four characters. For example, "1.23456" becomes
			// "1.23 km" and "12" stays "12 km". A null distance sets no text.
			if(distance!=null)
				itemDistance.setText((distance.length()>4?distance.substring(0,4):distance)+" km");
			return convertView;
		}
	}
}
