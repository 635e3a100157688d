package com.torrotix.client;

/**
 * Puts the activity's pull-to-refresh grid into its refreshing state when run, typically after
 * being posted to a Handler.
 */
class RefreshRunnable implements Runnable {

	final ActivityPopGoods activity;
	
	RefreshRunnable(ActivityPopGoods activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		this.activity.gridView.setRefreshing(true);
	}

}
