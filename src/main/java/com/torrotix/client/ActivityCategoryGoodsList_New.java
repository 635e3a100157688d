/*
 * Shows a paged two-column grid of goods from a server URL given in the launching intent, and
 * opens a goods detail screen when an item is tapped. Loads start through the pull-to-refresh
 * listener. The delayed setRefreshing calls at startup and from the infinite-scroll listener put
 * the widget into its refreshing state. loadGoods sends the location, pageNo, a page size and up
 * to two intent-named parameters. Its response replaces or extends the adapter's list depending on
 * pageNo, then advances pageNo and ends the refresh, so pageNo is the state the callbacks share.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.torrotix.model.GoodsInfo;
import com.torrotix.model.ListRet;
import com.torrotix.model.StoreInfo;
import com.torrotix.utility.Define;
import com.torrotix.utility.InfiniteScrollListener;
import com.torrotix.utility.Location;
import com.torrotix.utility.RequestNoProcess;
import com.torrotix.utility.SimpleBaseAdapter;
import com.torrotix.utility.UniversalImage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityCategoryGoodsList_New extends FragmentActivity {

	PullToRefreshGridView gridView;
	/**
	 * Next page to request, starting at 1; it rises by one only after a non-empty page arrives,
	 * and a value of 1 makes the next response replace the list instead of appending.
	 */
	int pageNo;
	TestFoodListAdapter adapter;

	private void initGridView() {

		setupTitleBar("商品列表");
		pageNo = 1;
		gridView = (PullToRefreshGridView) findViewById(R.id.gridview);
		// Only the pull-from-end gesture is enabled, so a user pull loads the next page without
		// resetting pageNo.
		gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		gridView.getRefreshableView().setNumColumns(2);
		gridView.getRefreshableView().setSelector(new ColorDrawable(Color.TRANSPARENT));
		adapter = new TestFoodListAdapter(this, null);
		gridView.setAdapter(adapter);

		gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				// Resetting to 1 makes the response replace the adapter's list instead of
				// appending to it.
				pageNo = 1;
				loadGoods();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				loadGoods();
			}
		});
		gridView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CategoryGoods goods = adapter.getItem(position);
				Intent intent = new Intent(ActivityCategoryGoodsList_New.this, ActivityGoods.class);
				// The detail screen gets the goods id and uses the goods name as its title, so
				// goodsinfo must be present in every entry.
				intent.putExtra("storegoodsid", goods.storegoodsid);
				intent.putExtra("title", goods.goodsinfo.goodsname);
				startActivity(intent);
			}
		});
		// When the scroll listener calls loadMore, the same delayed refresh used at startup is
		// triggered, so loading continues from the current pageNo.
		gridView.setOnScrollListener(new InfiniteScrollListener(10) {
			@Override
			public void loadMore(int page, int totalItemsCount) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						gridView.setRefreshing(true);
					}
				}, 200);
			}
		});

		// Starts the first page load 200 ms after setup by putting the widget into its refreshing
		// state.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				gridView.setRefreshing(true);
			}
		}, 200);
	}

	private void setupTitleBar(String title) {
		findViewById(R.id.bar_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		((TextView) findViewById(R.id.bar_title)).setText(title);
	}

	final void loadGoods() {

		Map<String, String> params = new HashMap<String, String>();
		params.put("latitude", String.valueOf(Location.getInstance().lat));
		params.put("longitude", String.valueOf(Location.getInstance().lon));
		params.put("pageNo", String.valueOf(pageNo));
		// Each request asks for up to 25 items; pages 1, 2 and 3 give at most 75 entries.
		params.put("pageSize", "25");
		// The intent must carry "url"; key and key1 each name an extra whose value is sent under
		// that same name, so key "categoryid" sends the extra categoryid as categoryid=value.
		String url = getIntent().getStringExtra("url");
		String key = getIntent().getStringExtra("key");
		if (key != null) {
			params.put(key, getIntent().getStringExtra(key));
		}
		String key1 = getIntent().getStringExtra("key1");
		if (key1 != null) {
			params.put(key1, getIntent().getStringExtra(key1));
		}
		new RequestNoProcess(
				url,
				params,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						ListRet<CategoryGoods> ret = new Gson().fromJson(response,
								new TypeToken<ListRet<CategoryGoods>>() {
								}.getType());
						// An empty page is treated as the end of the data: a toast says so and
						// pageNo is not advanced, so the next pull asks for the same page again.
						if (!ret.obj.isEmpty()) {
							if (pageNo == 1) {
								adapter.replaceAll(ret.obj);
							} else {
								adapter.addAll(ret.obj);
							}
							++pageNo;
						} else {
							Toast.makeText(ActivityCategoryGoodsList_New.this, "已经是全部数据了", Toast.LENGTH_SHORT).show();
						}
						adapter.notifyDataSetChanged();
						// Called on both success and error so the widget leaves its refreshing
						// state and can load again.
						gridView.onRefreshComplete();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// On error the list and pageNo are left unchanged, so a retry requests the
						// same page.
						adapter.notifyDataSetChanged();
						gridView.onRefreshComplete();
					}
				});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category_goods_list_new);
		initGridView();
	}

	/**
	 * Shape of one list entry as Gson fills it from the response; storeinfo may be null, goodsinfo
	 * is read without a check.
	 */
	public class CategoryGoods {
		public String storegoodsid;
		public String storeprice;
		public String origprice;
		public GoodsInfo goodsinfo;
		public StoreInfo storeinfo;
	}

	public class TestFoodListAdapter extends SimpleBaseAdapter<CategoryGoods> {

		public TestFoodListAdapter(Context context, List<CategoryGoods> data) {
			super(context, data);
		}

		@Override
		public int getItemResource() {
			return R.layout.fragment_store1_goods_item;
		}

		@Override
		public View getItemView(int position, View convertView, ViewHolder holder) {

			CategoryGoods item = getItem(position);

			ImageView itemImage = (ImageView) holder.getView(R.id.item_image);
			TextView itemTitle = (TextView) holder.getView(R.id.item_title);
			TextView itemPrice = (TextView) holder.getView(R.id.item_price);
			TextView itemOriginPrice = (TextView) holder.getView(R.id.item_origin_price);
			TextView itemDistance = (TextView) holder.getView(R.id.item_distance);

			// The full image URL is Define.ImagePrefix followed by the entry's relative picture
			// path.
			String picurl = Define.ImagePrefix + item.goodsinfo.goodstitlepicurl;
			UniversalImage.getInstance().display(picurl, itemImage);
			itemTitle.setText(item.goodsinfo.goodsname);
			itemPrice.setText("￥ " + item.storeprice);
			itemOriginPrice.setText("￥ " + item.origprice);
			// OR-ing the flag keeps the view's other paint flags and is harmless when a recycled
			// view already has it.
			itemOriginPrice.setPaintFlags(itemOriginPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

			String distance = item.storeinfo != null ? item.storeinfo.distance : null;
			// For example, "12.3456" becomes "12.3 km" and "0.5" stays "0.5 km". With no store
			// info or no distance, the view is cleared.
			if (distance != null) {
				// Show at most the first four characters of the distance
				itemDistance.setText((distance.length() > 4 ? distance.substring(0, 4) : distance) + " km");
			} else {
				itemDistance.setText("");
			}
			return convertView;
		}
	}
}
