package com.torrotix.client;

import android.widget.GridView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * Links the grid's pull gestures to paging. Pulling down resets pageNo to 1, so the response
 * replaces the list. Pulling up keeps pageNo, so the next page is appended.
 */
class PopGoodsRefreshListener implements PullToRefreshBase.OnRefreshListener2<GridView> {
	
	final ActivityPopGoods activity;
	
	PopGoodsRefreshListener(ActivityPopGoods activity) {
		this.activity = activity;
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
		this.activity.pageNo = 1;
		this.activity.loadGoods();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
		this.activity.loadGoods();
	}

}
