/*
 * Switches the store goods to query type 2 on a tab click, and skips the request when type 2 is
 * already active.
 */
package com.torrotix.client;

import android.view.View;

class Tab2ClickListener implements View.OnClickListener {
	FragmentStoreTab1 fragment;

	Tab2ClickListener(FragmentStoreTab1 fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		if (this.fragment.queryType != 2) {
			this.fragment.setQueryType(2);
		}
	}
}
