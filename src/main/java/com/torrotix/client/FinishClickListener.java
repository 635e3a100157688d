/*
 * Closes the ActivityPopGoods it was created with when the view it is attached to is clicked.
 */
package com.torrotix.client;

import android.view.View;

class FinishClickListener implements View.OnClickListener {

	final ActivityPopGoods activity;
	
	FinishClickListener(ActivityPopGoods activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		this.activity.finish();
	}	

}
