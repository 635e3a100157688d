/*
 * Shows one order's details as three swipeable tabs, driven by an "orderinfoid" string extra in
 * the launching intent. onCreate inflates the layout and passes that id to loadOrder. loadOrder
 * sets the title bar, builds the pager adapter, creates the three tab fragments and binds a tab
 * indicator to the pager. The inner adapter hands out the fragment fields, so those fields must be
 * set before the pager first asks it for pages. pageLoaded records which tabs have been selected,
 * starting with only the first one marked.
 */
package com.torrotix.client;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.viewpagerindicator.TabPageIndicator;

public class ActivityDetailOrder extends FragmentActivity {
	private ViewPager viewPager;
	private ViewPagerAdapter pagerAdapter;

	FragmentDetailOrderTab1_1 orderInfoFragment;
	FragmentDetailOrderTab2 goodsInfoFragment;
	FragmentDetailOrderTab3 logisticsFragment;

	/**
	 * Keyed by tab position 0 to 2; a value is true once that tab counts as loaded.
	 */
	SparseBooleanArray pageLoaded = new SparseBooleanArray(3);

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
	
	private void loadOrder(String orderinfoid) {
		// A null or empty id returns before anything is set up, leaving the title bar, pager and
		// tabs without content.
		if (orderinfoid == null || orderinfoid.isEmpty()) {
			return;
		}

		pageLoaded.put(0, true);
		pageLoaded.put(1, false);
		pageLoaded.put(2, false);

		// 设置标题栏文字
		setTitleBar("订单详情");

		// 设置ViewPager
		pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());

		viewPager = (ViewPager) findViewById(R.id.viewpage);
		// With three pages, a limit of 2 keeps every page alive once it is created, so switching
		// tabs does not rebuild the fragments.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setAdapter(pagerAdapter);
		Bundle bundle = new Bundle();
		bundle.putString("orderinfoid", orderinfoid);
		
		// Only the first tab gets the order id in its arguments; the other two are created with no
		// arguments.
		orderInfoFragment = new FragmentDetailOrderTab1_1();
		orderInfoFragment.setArguments(bundle);
		goodsInfoFragment = new FragmentDetailOrderTab2();
		logisticsFragment = new FragmentDetailOrderTab3();

		// 设置tabs
		TabPageIndicator indicator = (TabPageIndicator)findViewById(R.id.order_detail_indicator);
		// The listener goes on the indicator rather than the pager, because the indicator installs
		// itself as the pager's page-change listener when bound and forwards the events.
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Selecting a tab only flips its flag and loads nothing here, so each flag becomes
				// true on first selection and stays true.
				if (pageLoaded.get(position) == false) {
					pageLoaded.put(position, true);
				}
			}
		});
		indicator.setViewPager(viewPager);
	}
	
	public void showTestToast() {
    	Toast.makeText(this, "test", Toast.LENGTH_SHORT).show();
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_order);
		String orderinfoid = getIntent().getStringExtra("orderinfoid");
		loadOrder(orderinfoid);
	}

	public class ViewPagerAdapter extends
			FragmentPagerAdapter {

		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public Fragment getItem(int position) {
			// Positions 0 and 1 map to their own fields, and any other position gets the logistics
			// fragment, so getCount must stay in step with this mapping.
			if (position == 0)
				return orderInfoFragment;

			if (position == 1)
				return goodsInfoFragment;
			
			return logisticsFragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			if (position == 0)
				return "订单信息";

			if (position == 1)
				return "商品信息";

			return "物流信息";
		}

	}
}
