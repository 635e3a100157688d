/*
 * Handles the third tab by switching to query type 1, back at page 1, and skips the request when
 * type 1 is already active.
 */
package com.torrotix.client;

import android.view.View;

class Tab3ClickListener implements View.OnClickListener {
	FragmentStoreTab1 fragment;

	Tab3ClickListener(FragmentStoreTab1 fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		if (this.fragment.queryType != 1)
			this.fragment.setQueryType(1);
	}
}
