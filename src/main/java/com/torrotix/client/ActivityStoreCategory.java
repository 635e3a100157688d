/*
 * Category picker that returns a category code to the screen that opened it. Every TextView leaf
 * in the layout gets a click handler. A tap puts the view's tag, or else the code mapped from its
 * label, into the "id" extra, sets RESULT_OK and closes. The label map is filled after the
 * handlers are bound, but it is read only on click.
 */
package com.torrotix.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class ActivityStoreCategory extends FragmentActivity {

	/**
	 * Keys are the exact label texts, line breaks included: "1段\n(0-12月宝宝)" gives "1001"; group
	 * headings end in 00.
	 */
	Map<String, String> categoryCodes;
	
	private void initViews() {
		setupTitleBar("全部分类");
		
		// Binding before the map is filled is fine, because the map is read only when a view is
		// tapped.
		bindClickListeners((LinearLayout)findViewById(R.id.activity_category_layout));
		
		categoryCodes = new HashMap<String, String>();
		categoryCodes.put("奶粉/辅食", "1000");
		categoryCodes.put("1段\n(0-12月宝宝)", "1001");
		categoryCodes.put("2段\n(6-18月宝宝)", "1002");
		categoryCodes.put("3段\n(1-3岁宝宝)", "1003");
		categoryCodes.put("4段\n(3-7岁宝宝)", "1004");
		categoryCodes.put("妈妈奶粉\n(孕妇及授乳妇女)", "1005");
		categoryCodes.put("其他奶粉", "1006");
		categoryCodes.put("纸尿裤", "1100");
		categoryCodes.put("NB码\n(5kg以下宝宝)", "1101");
		categoryCodes.put("S码\n(3-8kg宝宝)", "1102");
		categoryCodes.put("M码\n(6-11kg宝宝)", "1103");
		categoryCodes.put("L吗\n(9-14kg宝宝)", "1104");
		categoryCodes.put("XL码\n(12kg以上宝宝)", "1105");
		categoryCodes.put("其他型号", "1106");
		categoryCodes.put("喂养用品", "1200");
		categoryCodes.put("奶瓶/奶嘴", "1201");
		categoryCodes.put("餐具", "1202");
		categoryCodes.put("水杯/水壶", "1203");
		categoryCodes.put("辅助配件", "1204");
		categoryCodes.put("保鲜容器", "1205");
		categoryCodes.put("牙胶", "1206");
		categoryCodes.put("吸乳器", "1207");
		categoryCodes.put("其他用品", "1208");
		// The label 日常用品 names both the group 1300 and its code 1302, and the later put wins, so
		// the group's heading carries 1300 in its tag.
		categoryCodes.put("日常用品", "1300");
		categoryCodes.put("医护用品", "1301");
		categoryCodes.put("日常用品", "1302");
		categoryCodes.put("安全防护", "1303");
		categoryCodes.put("浴室用品", "1304");
		categoryCodes.put("宝宝牙刷", "1305");
		categoryCodes.put("坐便器", "1306");
		categoryCodes.put("驱蚊用品", "1307");
		categoryCodes.put("洗涤用品", "1400");
		categoryCodes.put("洗衣用品", "1401");
		categoryCodes.put("消毒液", "1402");
		categoryCodes.put("洗手液", "1403");
		categoryCodes.put("空气清新剂", "1404");
		categoryCodes.put("清洁剂", "1405");
		categoryCodes.put("孕婴湿巾", "1406");
		categoryCodes.put("护肤用品", "1500");
		categoryCodes.put("护唇/护脸/护体/护臀", "1501");
		categoryCodes.put("洗护套装", "1502");
		categoryCodes.put("口腔/鼻腔护理", "1503");
		categoryCodes.put("爽身粉/祛痱粉", "1504");
		categoryCodes.put("洁肤", "1505");
		categoryCodes.put("防蚊/驱蚊", "1506");
		categoryCodes.put("防晒", "1507");
		categoryCodes.put("孕妈护肤", "1508");
		categoryCodes.put("洗发/沐浴", "1600");
		categoryCodes.put("洗发水/沐浴液", "1601");
		categoryCodes.put("护理贴", "1602");
		categoryCodes.put("保温/消毒", "1700");
		categoryCodes.put("消毒用品", "1701");
		categoryCodes.put("保温用品", "1702");
		categoryCodes.put("暖奶器", "1703");
		// "全部商品" returns "0" rather than a group code.
		categoryCodes.put("全部商品", "0");
	}

	private void setupTitleBar(String title) {
		findViewById(R.id.bar_back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.bar_title)).setText(title);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_category);
		initViews();
	}

	public void bindClickListeners(ViewGroup viewGroup) {
		// Depth-first walk over the children, last to first; the order does not matter, since each
		// leaf gets its own listener.
		for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
			final View childView = viewGroup.getChildAt(i);
			// Layouts are only descended into and never get a listener themselves, while Buttons,
			// being TextViews, are bound too.
			if (childView instanceof ViewGroup) {
				bindClickListeners((ViewGroup) childView);
			} else {
				if (childView != null)
					if (childView instanceof TextView){
						childView.setOnClickListener(new OnClickListener() 
						{
							public void onClick(View v) {
								// A code in the view's tag comes before the one its label maps to.
								String categoryCode = childView.getTag() != null ? childView.getTag().toString()
										: categoryCodes.get(((TextView) childView).getText().toString());

								Intent intent = new Intent();
								intent.putExtra("id", categoryCode);
								// ActivityStore reads the "id" extra from this intent when the
								// request code is 1216.
								setResult(Activity.RESULT_OK, intent);
								finish();
							}
						});
					}
			}
		}
	}
}
