package com.torrotix.client;

/**
 * Same as RefreshRunnable, but reaches the activity through the scroll listener that posted it.
 */
class ScrollRefreshRunnable implements Runnable {

	final PopGoodsScrollListener listener;
	
	ScrollRefreshRunnable(PopGoodsScrollListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void run() {
		this.listener.activity.gridView.setRefreshing(true);
	}

}
