package com.torrotix.client;

/**
 * When run, puts the activity's pull-to-refresh grid into its refreshing state.
 */
class RefreshRunnable implements Runnable {

	final ActivityPopGoods goods;
	
	RefreshRunnable(ActivityPopGoods goods) {
		this.goods = goods;
	}
	
	@Override
	public void run() {
		this.goods.gridView.setRefreshing(true);
	}

}
