/*
 * Shows a single activity-detail image. onCreate inflates the layout, then initViews sets the
 * title and loads the image named by the intent's image extra through UniversalImage.
 */
package com.torrotix.client;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrotix.utility.Define;
import com.torrotix.utility.UniversalImage;

public class ActivityAdvertiseType4 extends FragmentActivity {
	private void initViews() {
		setupTitleBar("活动详情");
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		ImageView imageView = (ImageView) findViewById(R.id.image);
		// The extra is a path appended directly to Define.ImagePrefix with no separator added; for
		// example, an extra of a.jpg loads ImagePrefix followed by a.jpg.
		String url = Define.ImagePrefix + getIntent().getStringExtra("image");
		UniversalImage.getInstance().display(url, imageView);
	}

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

		setContentView(R.layout.activity_advertise_type4);

		initViews();
	}
}
