/*
 * Turns InfiniteScrollListener's loadMore callback into a grid refresh, delayed by 200 ms, for the
 * store goods fragment.
 */
package com.torrotix.client;

import android.os.Handler;

import com.torrotix.utility.InfiniteScrollListener;

class LoadMoreScrollListener extends InfiniteScrollListener {

	FragmentStoreTab1 fragment;

	LoadMoreScrollListener(FragmentStoreTab1 fragment, int threshold) {
		super(threshold);
		this.fragment = fragment;
	}

	@Override
	public void loadMore(int page, int totalItemsCount) {
		// page and totalItemsCount are ignored; the page to load comes from the fragment's pageNo.
		new Handler().postDelayed(new LoadMoreRefreshRunnable(this), 200L);
	}
}
