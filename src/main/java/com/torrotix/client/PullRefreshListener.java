/*
 * Connects the grid's pull gestures to loadGoodsPage. A pull-down starts again from page 1; a
 * pull-up requests the current pageNo.
 */
package com.torrotix.client;

import android.util.Log;
import android.widget.GridView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

class PullRefreshListener implements
		PullToRefreshBase.OnRefreshListener2<GridView> {

	FragmentStoreTab1 fragment;

	PullRefreshListener(FragmentStoreTab1 fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onPullDownToRefresh(
			PullToRefreshBase<GridView> refreshView) {
		// Resetting first makes the response replace the list instead of appending to it.
		this.fragment.pageNo = 1;
		this.fragment.loadGoodsPage();
	}

	@Override
	public void onPullUpToRefresh(
			PullToRefreshBase<GridView> refreshView) {
		Log.i("lid", "onPullUpToRefresh");
		this.fragment.loadGoodsPage();
	}
}
