/*
 * Posted by initViews 500 ms after setup; puts the fragment's grid into refresh state to start the
 * first load.
 */
package com.torrotix.client;

class InitialRefreshRunnable implements Runnable {
	FragmentStoreTab1 fragment;

	InitialRefreshRunnable(FragmentStoreTab1 fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		this.fragment.refreshGridView.setRefreshing(true);
	}
}
