/*
 * Shows a static about screen: onCreate inflates its layout, then the title bar gets a fixed title
 * and a back button that closes the activity.
 */
package com.torrotix.client;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

public class ActivityAbout extends FragmentActivity {
	private void initTitle() {
		setupTitleBar("关于");
	}

	/**
	 * Must run after setContentView, because both views are looked up in the inflated layout.
	 */
	private void setupTitleBar(String title) {
		findViewById(R.id.bar_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		((TextView) findViewById(R.id.bar_title)).setText(title);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about);

		initTitle();
	}
}
