/*
 * Handles the fourth tab as a sort toggle, driven by which arrow image is showing.
 */
package com.torrotix.client;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

class Tab4ClickListener implements View.OnClickListener {

	FragmentStoreTab1 fragment;

	Tab4ClickListener(FragmentStoreTab1 fragment) {
		this.fragment = fragment;
	}

	// Toggles the sort arrow and switches between query types 4 and 3.
	@Override
	public void onClick(View view) {
		ImageView imageView = (ImageView) fragment.getActivity().findViewById(
				R.id.fragment_store_tab1_tab4_image);
		Drawable downImage = fragment.getResources().getDrawable(
				R.drawable.fragment_store_tab1_goods_sort_desc);
		// Drawables loaded from the same resource share a constant state, so this tells whether
		// the desc arrow is showing. Any other image counts as asc and leads to type 3.
		if (imageView.getDrawable().getConstantState()
				.equals(downImage.getConstantState())) {
			imageView.setImageResource(R.drawable.fragment_store_tab1_goods_sort_asc);
			// The arrow flips on every click, but a request is only sent when the type actually
			// changes.
			if (fragment.queryType != 4) {
				fragment.setQueryType(4);
			}
		} else {
			imageView.setImageResource(R.drawable.fragment_store_tab1_goods_sort_desc);
			if (fragment.queryType != 3) {
				fragment.setQueryType(3);
			}
		}
	}
}
