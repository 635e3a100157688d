package com.torrotix.client;

import android.os.Handler;

import com.torrotix.utility.InfiniteScrollListener;

/**
 * When InfiniteScrollListener reports that more items are needed, puts the grid into its
 * refreshing state after a 200 ms delay.
 */
class PopGoodsScrollListener extends InfiniteScrollListener {

	final ActivityPopGoods activity;
	
	PopGoodsScrollListener(ActivityPopGoods activity, int threshold) {
		super(threshold);
		this.activity = activity;
	}

	@Override
	public void loadMore(int page, int totalItemsCount) {
		// new Handler() binds to the calling thread's Looper, so the runnable runs on that same
		// thread.
		new Handler().postDelayed(new ScrollRefreshRunnable(this), 200);
	}

}
