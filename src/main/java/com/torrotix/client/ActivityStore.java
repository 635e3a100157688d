/*
 * Store screen with a two-tab pager: a product list and a store-info page, both built from the
 * same intent extras. The category button opens ActivityStoreCategory with request code 1216. The
 * code it returns is pushed into the product tab through setGoodsTypeCode. The search button opens
 * ActivityStoreSearch scoped to the same store id.
 */
package com.torrotix.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.viewpagerindicator.TabPageIndicator;

public class ActivityStore extends FragmentActivity {
	private ViewPager viewPager;
	private ViewPagerAdapter pagerAdapter;

	FragmentStoreTab1 productTab;
	FragmentStoreTab2 storeInfoTab;
	private String storeInfoId;

	private void initViews() {
		setupTitleBar("店铺");

		pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
		viewPager = (ViewPager) findViewById(R.id.viewpage);
		viewPager.setAdapter(pagerAdapter);

		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.store_indicator);
		indicator.setViewPager(viewPager);

		// Read before the bundle is built because both tabs and the search intent use it.
		storeInfoId = getIntent().getStringExtra("storeinfoid");

		productTab = new FragmentStoreTab1();
		Bundle args = new Bundle();
		args.putString("storeinfoid", storeInfoId);
		String storeInfo = getIntent().getStringExtra("storeinfo");
		// An absent or empty store-info extra leaves the key out of the bundle rather than storing
		// an empty string.
		if (storeInfo != null && !storeInfo.isEmpty()) {
			args.putString("storeinfo", storeInfo);
		}
		productTab.setArguments(args);

		storeInfoTab = new FragmentStoreTab2();
		// Both fragments get the very same Bundle instance.
		storeInfoTab.setArguments(args);
		
		findViewById(R.id.serach_in_store).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityStore.this,ActivityStoreCategory.class);
				startActivityForResult(intent, 1216);
			}
		});
		findViewById(R.id.store_search).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityStore.this, ActivityStoreSearch.class);
				intent.putExtra("storeinfoid", storeInfoId);
				startActivity(intent);
			}
		});
	}

	/**
	 * The title argument is not used: the bar shows the intent's "title" extra instead.
	 */
	private void setupTitleBar(String title) {
		findViewById(R.id.bar_back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.bar_title)).setText(getIntent()
				.getStringExtra("title"));
	}

	public class ViewPagerAdapter extends FragmentPagerAdapter {

		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Positions other than 0 and 1 give an empty title, though getCount never exposes
			// them.
			return position == 0 ? "全部商品" : (position == 1 ? "门店信息" : "");
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the instances built in initViews instead of new ones, so productTab is the
			// fragment the pager shows and setGoodsTypeCode reaches it.
			return position == 0 ? productTab : (position == 1 ? storeInfoTab
					: null);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1216 pairs this reply with the category screen, which puts its code under "id", such as
		// "1001", or "0" for all products.
		if (resultCode == Activity.RESULT_OK && 1216 == requestCode) {
			Bundle extras = data.getExtras();
			String goodsTypeCode = extras.getString("id");
			productTab.setGoodsTypeCode(goodsTypeCode);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initViews makes the pager's fragments anew. Restored ones would be shown in their place
		// while productTab points at one never attached, so none are restored.
		super.onCreate(null);
		setContentView(R.layout.activity_store);
		initViews();
	}
}
