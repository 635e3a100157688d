/*
 * Puts the grid into refresh state for LoadMoreScrollListener, so the next page loads through
 * PullRefreshListener.
 */
package com.torrotix.client;

class LoadMoreRefreshRunnable implements Runnable {
	LoadMoreScrollListener listener;

	LoadMoreRefreshRunnable(LoadMoreScrollListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		this.listener.fragment.refreshGridView.setRefreshing(true);
	}
}
