package com.torrotix.client;

import android.view.View;

/**
 * Finishes the owning ActivityPopGoods whenever its view is clicked.
 */
class FinishClickListener implements View.OnClickListener {

	final ActivityPopGoods goods;
	
	FinishClickListener(ActivityPopGoods goods) {
		this.goods = goods;
	}
	
	@Override
	public void onClick(View v) {
		this.goods.finish();
	}	

}
