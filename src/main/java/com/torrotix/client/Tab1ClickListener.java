/*
 * Switches the store goods to query type 1 on a tab click, and skips the request when type 1 is
 * already active.
 */
package com.torrotix.client;

import android.view.View;

class Tab1ClickListener implements View.OnClickListener {
	FragmentStoreTab1 fragment;

	Tab1ClickListener(FragmentStoreTab1 fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		if (this.fragment.queryType != 1) {
			this.fragment.setQueryType(1);
		}
	}
}
