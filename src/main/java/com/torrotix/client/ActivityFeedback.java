/*
 * Lets the user send feedback text along with a contact phone number. initViews sets the title,
 * prefills the phone field from the stored "telphone" preference and wires the commit button. That
 * button posts both fields to the feedback endpoint through RequestWithProcess. A successful
 * response shows a toast and closes the screen.
 */
package com.torrotix.client;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torrotix.utility.Define;
import com.torrotix.utility.PreferencesConfig;
import com.torrotix.utility.RequestWithProcess;

import java.util.HashMap;
import java.util.Map;

public class ActivityFeedback extends FragmentActivity {
	EditText feedbackText;
	EditText phoneEdit;
	
	private void initViews() {
		setTitleBar("意见反馈");
		
		feedbackText = (EditText)findViewById(R.id.feedback_text);
		
		phoneEdit = (EditText)findViewById(R.id.phone);
		phoneEdit.setText(PreferencesConfig.getInstance().get("telphone"));
		
		findViewById(R.id.commit).setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Both fields are read at click time, so the request carries whatever is typed
				// then, empty strings included; nothing is checked before sending.
				final Map<String, String> addParams = new HashMap<String, String>();			
				addParams.put("feedbacktel", phoneEdit.getText().toString());
				addParams.put("content", feedbackText.getText().toString());
				new RequestWithProcess(ActivityFeedback.this, 
						"", 
						Define.NetworkPrefix + "/feedbackinfo/add.do", 
						addParams, 
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {								
								Toast.makeText(ActivityFeedback.this, "提交成功", Toast.LENGTH_SHORT).show();
								// Finishing only on success keeps the typed text on screen if no
								// success response arrives.
								finish();
							}			
						},
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
							}
				});
			}
		});
	}
	
	/**
	 * 设置标题栏，包括返回键处理函数和标题
	 * @param title
	 */
	private void setTitleBar(String title) {
		View btnBack = findViewById(R.id.bar_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back control closes the screen without sending anything.
				finish();
			}
		});
		TextView titleText = (TextView) findViewById(R.id.bar_title);
		titleText.setText(title);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		initViews();
	}
}
