/*
 * Shows a web page inside the app under a title bar with a back button. The address comes from the
 * launch extra "website" and the title from "title", both read once in onCreate.
 */
package com.torrotix.client;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

public class ActivityWebView extends FragmentActivity {
	private WebView webView;
	
	private void initWebView() {
		initTitleBar(getIntent().getStringExtra("title"));
		
		webView = (WebView)findViewById(R.id.webview);
		
		WebSettings settings = webView.getSettings();
		// Zoom is allowed, and overview mode opens the page zoomed out to fit the screen width.
		settings.setSupportZoom(true);
	    settings.setLoadWithOverviewMode(true);
		
		webView.loadUrl(getIntent().getStringExtra("website"));
	}

	private void initTitleBar(String title) {
		findViewById(R.id.bar_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		
		((TextView)findViewById(R.id.bar_title)).setText(title);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		
		initWebView();
	}
}
