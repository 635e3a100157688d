/*
 * Shows goods near the user in a two-column grid that loads more when pulled up from the bottom,
 * fetched from the server page by page. initGridView resets pageNo to the first page and wires the
 * refresh, item-click and scroll listeners, each given this activity. It then schedules
 * RefreshRunnable 200 ms later. loadGoods sends the current location and whatever pageNo holds at
 * call time.
 */
package com.torrotix.client;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.torrotix.utility.Define;
import com.torrotix.utility.Location;
import com.torrotix.utility.RequestNoProcess;

import java.util.HashMap;
import java.util.Map;

public class ActivityPopGoods extends FragmentActivity {

	PullToRefreshGridView gridView;
	GoodsAdapter adapter;

	final private int startPage = 1;

	int pageNo;

	private void initGridView() {
		initTitleBar("商品列表");

		pageNo = startPage;

		gridView = (PullToRefreshGridView) findViewById(R.id.gridview);
		// With PULL_FROM_END, only pulling up from the bottom fires the refresh listener; pulling
		// down from the top does nothing.
		gridView.setMode(Mode.PULL_FROM_END);

		gridView.getRefreshableView().setNumColumns(2);
		gridView.getRefreshableView().setSelector(new ColorDrawable(Color.TRANSPARENT));

		adapter = new GoodsAdapter(this, ActivityPopGoods.this, null);

		gridView.setAdapter(adapter);

		gridView.setOnRefreshListener(new PopGoodsRefreshListener(this));

		gridView.getRefreshableView().setOnItemClickListener(
				new PopGoodsItemClickListener(this));
		gridView.setOnScrollListener(new PopGoodsScrollListener(this,
				10));

		new Handler().postDelayed(new RefreshRunnable(this), 200);
	}

	private void initTitleBar(String titleName) {
		findViewById(R.id.bar_back).setOnClickListener(
				new FinishClickListener(this));

		TextView title = (TextView) findViewById(R.id.bar_title);
		title.setText(titleName);
	}

	final void loadGoods() {
		String url = Define.NetworkPrefix + "/goodsinfo/findpreferentiallist.do";

		Map<String, String> params = new HashMap<String, String>();

		// Coordinates are read when the request is built, so each page uses whatever location
		// Location holds at that moment.
		String userLatitude = Location.getInstance().lat + "";
		String userLongitude = Location.getInstance().lon + "";

		params.put("latitude", userLatitude);
		params.put("longitude", userLongitude);

		params.put("pageNo", pageNo + "");
		// The page size stays at 25 on every call, so pageNo moves through the list in blocks of
		// 25 items.
		params.put("pageSize", "25");

		new RequestNoProcess(url, params, new GoodsListResponseListener(this),
				new GoodsErrorListener(this));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_pop_goods);

		initGridView();
	}

}
