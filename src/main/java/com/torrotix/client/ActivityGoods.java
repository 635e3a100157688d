/*
 * Shows one store's product in three tabs, keyed by the "storegoodsid" extra that every tab
 * fragment receives in its arguments. initViews creates the fragments, sets up the pager and binds
 * a tab indicator. The indicator's selection listener calls each tab's load method the first time
 * that tab is chosen. A button opens a nearby-store search using the store and goods ids held by
 * the first tab's fragment. detailImageUrl is a string that starts empty and is exposed through a
 * getter and a setter.
 */
package com.torrotix.client;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torrotix.utility.ViewPagerFixed;
import com.viewpagerindicator.TabPageIndicator;

public class ActivityGoods extends FragmentActivity {
	private String storeGoodsId;
	
	private ViewPagerFixed viewPager;
	private ViewPagerAdapter pagerAdapter;
	
	FragmentGoodsTab1 goodsParamsFragment;
	FragmentGoodsTab2 graphicFragment;
	FragmentGoodsTab3 commentFragment;
	
	private String detailImageUrl;
	
	/**
	 * Keyed by tab position 0 to 2; true once that tab has been loaded. Tab 0 starts true, so this
	 * listener never calls loadGoods.
	 */
	SparseBooleanArray pageLoaded = new SparseBooleanArray(3);
	
	private void initViews() {
		setTitleBar("商品详情");
		
		// 查找附近是否有配送该商品的店
		Button searchGoodsBtn = (Button)findViewById(R.id.search_goods_in_other_store);
		searchGoodsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityGoods.this, ActivityOneGoodsInNearStore.class);
				// Both ids are taken from the first tab's fragment at click time, not from this
				// activity's own extra.
				intent.putExtra("storeinfoid", goodsParamsFragment.getStoreInfoId());
				intent.putExtra("goodsinfoid", goodsParamsFragment.getGoodsInfoId());
				startActivity(intent);
			}
		});
		
		detailImageUrl = "";
		storeGoodsId = getIntent().getStringExtra("storegoodsid");
		
		// 创建Fragment
		Bundle bundle = new Bundle();
		// One Bundle instance is shared as the arguments of all three fragments.
		bundle.putString("storegoodsid", storeGoodsId);
		
		pageLoaded.put(0, true);
		pageLoaded.put(1, false);
		pageLoaded.put(2, false);		
		
		goodsParamsFragment = new FragmentGoodsTab1();
		goodsParamsFragment.setArguments(bundle);
		graphicFragment = new FragmentGoodsTab2();
		graphicFragment.setArguments(bundle);
		commentFragment = new FragmentGoodsTab3();
		commentFragment.setArguments(bundle);

		// 设置ViewPager
		pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
		viewPager = (ViewPagerFixed) findViewById(R.id.viewpage);

		viewPager.setAdapter(pagerAdapter);
		// With three pages, a limit of 2 keeps all of them alive once created, so a tab's loaded
		// content survives swiping away.
		viewPager.setOffscreenPageLimit(2);
		
		// 绑定viewPager
		TabPageIndicator indicator = (TabPageIndicator)findViewById(R.id.activity_goods_indicator);
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// The flag limits each load call to once per tab. Selecting tab 1, then 2, then 1
				// again calls loadImage once and refresh once.
				if (pageLoaded.get(position) == false) {
					if (position == 0) {
						goodsParamsFragment.loadGoods();
					}
					else if (position == 1) {
						graphicFragment.loadImage();
					}
					else if (position == 2) {
						commentFragment.refresh();
					}
					pageLoaded.put(position, true);
				}
			}
		});		
		indicator.setViewPager(viewPager);
	}
	
	/**
	 * 设置标题栏，包括返回键处理函数和标题
	 * @param title
	 */
	private void setTitleBar(String title) {
		View btnBack = findViewById(R.id.bar_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView titleText = (TextView) findViewById(R.id.bar_title);
		titleText.setText(title);
	}
	
	public String getDetailImageUrl() {
		return detailImageUrl;
	}
	
	public void setDetailImageUrl(String detailImageUrl) {
		this.detailImageUrl = detailImageUrl;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initViews makes the pager's fragments anew. Restored ones would be shown in their place
		// while the fields point at fragments never attached, so none are restored.
		super.onCreate(null);
		setContentView(R.layout.activity_goods);
		initViews();
	}

	public class ViewPagerAdapter extends FragmentPagerAdapter {
		
		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public Fragment getItem(int position) {
			// Positions 0 and 1 map to their own fields, and any other position gets the comment
			// fragment, which with a count of 3 means position 2.
			if (position == 0) 
				return goodsParamsFragment;
			
			if (position == 1)
				return graphicFragment;
			
			return commentFragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			if (position == 0)
				return "尺码参数";
			
			if (position == 1)
				return "图文详情";
			
			if (position == 2)
				return "累计评价";
			
			// Returned only for positions beyond the three tabs, which a count of 3 never
			// produces.
			return "";
		}
		
	}
}
