/*
 * Shows a paged grid of goods in columns, fetched from a URL passed in the launching Intent.
 * initPage measures the screen, builds the columns inside the scroll view, puts a date header at
 * the top of the first column and requests page 1. Each response is parsed with Gson into
 * CategoryGoods records, and the items are spread round-robin across the columns. Reaching the
 * bottom of the scroll view raises pageNo and requests the next page, which is appended to the
 * existing columns; tapping an item opens the goods detail screen for its store goods id.
 */
package com.torrotix.client;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrotix.model.GoodsInfo;
import com.torrotix.model.ListRet;
import com.torrotix.model.StoreInfo;
import com.torrotix.utility.Define;
import com.torrotix.utility.LazyScrollView;
import com.torrotix.utility.Location;
import com.torrotix.utility.RequestWithProcess;
import com.torrotix.utility.UniversalImage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityCategoryGoodsList extends FragmentActivity {
	
	private int screenWidth;
	private int columnWidth;
	/**
	 * columnCount drives column creation, column and image widths, and the round-robin placement,
	 * so all of them follow a change to it.
	 */
	int columnCount = 2;
	
	private LazyScrollView lazyScrollView;
	private LinearLayout goodsContainer;
	private int pageSize = 15;
	int pageNo = 1;

	private int padding = 5;

	/**
	 * Gson fills these fields by name from each list entry's JSON, so the names must match the
	 * response keys.
	 */
	public class CategoryGoods
	{
		public StoreInfo storeinfo;
		public GoodsInfo goodsinfo;
		public String origprice;
		public String storeprice;
		public String storegoodsid;
	}
	
	ListRet<CategoryGoods> listResult;
	
	List<CategoryGoods> goodsList;
	
	private void initPage()
	{
		setTitleBar("商品列表");
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		screenWidth = displayMetrics.widthPixels;
		// Each column has padding on both sides, so the image width is the screen width minus two
		// paddings per column, split evenly: for 1080 px and 2 columns, (1080 - 2*2*5) / 2 = 530
		// px, which is the 540 px column minus its 10 px of padding.
		columnWidth = (displayMetrics.widthPixels - 2 * columnCount * padding) / columnCount;
		
		goodsList = new ArrayList<CategoryGoods>();
		
		// Order matters: the columns need screenWidth, and the header goes into column 0, which
		// exists only after initColumns.
		initColumns();
		addDateHeader();
		loadGoods();
	}
	
	private void setTitleBar(String title)
	{
		this.findViewById(R.id.bar_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView titleLabel = (TextView)this.findViewById(R.id.bar_title);
		titleLabel.setText(title);
	}
	
	/**
	 * Index of the column for the next item; it persists across pages, so later pages continue the
	 * alternation where the last one stopped.
	 */
	int nextColumn = 0;
	final void addGoodsItem(String imageUrl, int columnIndex,
			final String title, String originPrice, String price, 
			String distance, final String storeGoodsId) {

		LinearLayout item = (LinearLayout) getLayoutInflater().inflate(
				R.layout.fragment_store1_goods_item, null);

		item.setPadding(0, 8, 0, 0);

		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityCategoryGoodsList.this, ActivityGoods.class);
				intent.putExtra("storegoodsid", storeGoodsId);
				intent.putExtra("title", title);
				ActivityCategoryGoodsList.this.startActivity(intent);
			}
		});

		ImageView goodsImage = (ImageView) item.findViewById(R.id.item_image);
		// Square image as wide as the column's inner width.
		goodsImage.setLayoutParams(new LinearLayout.LayoutParams(columnWidth, columnWidth));

		TextView goodsTitle = (TextView) item.findViewById(R.id.item_title);
		goodsTitle.setText(title);

		// Shows at most the first four characters of the distance string, e.g. "1.2345" becomes "1.23 km".
		if (distance != null) {
			TextView goodsDistance = (TextView) item.findViewById(R.id.item_distance);
			goodsDistance.setText(distance.substring(0, Math.min(4, distance.length())) + " km");
		}

		TextView priceView = (TextView) item.findViewById(R.id.item_price);
		priceView.setText("￥ " + price);
		
		TextView originPriceView = (TextView) item.findViewById(R.id.item_origin_price);
		originPriceView.setText("￥ " + originPrice);
		// The original price is struck through so it reads as the old price next to the store
		// price.
		originPriceView.setPaintFlags(originPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

		ViewGroup column = (ViewGroup) goodsContainer.getChildAt(columnIndex);
		column.addView(item);

		// The image request starts only once the item is attached to its column.
		UniversalImage.getInstance().display(imageUrl, goodsImage);
	}
	
	final void loadGoods() {
		Map<String, String> params = new HashMap<String, String>();
		
		// Location fields are read when each request is built, so every page uses the position
		// known at that moment.
		params.put("latitude", "" + Location.getInstance().lat);
		params.put("longitude", "" + Location.getInstance().lon);

		params.put("pageNo", "" + pageNo);
		params.put("pageSize", "" + pageSize);
		
		// Intent extra "key" names another extra whose value is sent under that name; for example,
		// key="code" with code="1001" adds code=1001. "key1" adds a second filter the same way,
		// and an absent one is skipped.
		String url = getIntent().getStringExtra("url");
		String key = getIntent().getStringExtra("key");
		if(key != null){
			params.put(key, getIntent().getStringExtra(key));
		}
		String key1 = getIntent().getStringExtra("key1");
		if(key1 != null){
			params.put(key1, getIntent().getStringExtra(key1));
		}

		new RequestWithProcess(this, "", url, params,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						
						listResult = new Gson().fromJson(response,
								new TypeToken<ListRet<CategoryGoods>>() {}.getType());
						
						// Page 1 starts the backing list afresh; later pages append to it.
						if(pageNo == 1){
							goodsList.clear();
						}

						for (CategoryGoods categoryGoodsInfo : listResult.obj) {							
							goodsList.add(categoryGoodsInfo);
							
							// Wraps back to column 0 once the index reaches columnCount; with two
							// columns the post-increment below places items in 0, 1, 0, 1.
							nextColumn = nextColumn >= columnCount ? 0
									: nextColumn;
							
							// Distance stays null when the record has no store info, and
							// addGoodsItem then leaves the distance view as inflated.
							String distance = null;
							if(categoryGoodsInfo.storeinfo != null) {
								distance = categoryGoodsInfo.storeinfo.distance;
							}
							
							addGoodsItem(Define.ImagePrefix
									+ categoryGoodsInfo.goodsinfo.goodstitlepicurl,
									nextColumn++,
									categoryGoodsInfo.goodsinfo.goodsname,
									categoryGoodsInfo.origprice,
									categoryGoodsInfo.storeprice, 
									distance,
									categoryGoodsInfo.storegoodsid);
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

					}
				});
	}
	
	private void initColumns() {
		lazyScrollView = (LazyScrollView) findViewById(R.id.category_goods_list_lazy_scroll);
		lazyScrollView.getView();

		lazyScrollView.setOnScrollListener(new LazyScrollView.OnScrollListener() {
			@Override
			public void onBottom() {
				// pageNo is raised before the request so that loadGoods asks for the following
				// page.
				pageNo++;
				loadGoods();
			}

			@Override
			public void onTop() {
			}

			@Override
			public void onScroll() {
			}
		});

		goodsContainer = (LinearLayout) findViewById(R.id.category_goods_list_container);

		for (int i = 0; i < columnCount; i++) {
			LinearLayout column = new LinearLayout(this);
			// Each column takes an equal share of the screen width, for example 540 px on a 1080
			// px screen with two columns.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					screenWidth / columnCount, LinearLayout.LayoutParams.WRAP_CONTENT);
			column.setPadding(padding, padding, padding, padding);
			column.setOrientation(LinearLayout.VERTICAL);

			column.setLayoutParams(params);
			goodsContainer.addView(column);
		}
	}
	
	private void addDateHeader() {
		LinearLayout dateHeader = (LinearLayout) getLayoutInflater().inflate(
				R.layout.activity_goods_history_padding, null);
		// Half the screen width, which matches one column when columnCount is 2.
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(screenWidth / 2,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		dateHeader.setLayoutParams(param);

		// The header text is a fixed label followed by the current month and day in this pattern.
		String date = new SimpleDateFormat("MM月dd日").format(new Date(System.currentTimeMillis()));
		((TextView) dateHeader.findViewById(R.id.padding_text)).setText("示例™宝贝 " + date);
		((ViewGroup)goodsContainer.getChildAt(0)).addView(dateHeader);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category_goods_list);
		this.initPage();
	}
}
