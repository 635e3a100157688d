/*
 * First step of changing the account's phone number: the next button is enabled only while the
 * typed number has exactly 11 characters. Tapping it asks the server's userinfo/find endpoint for
 * a user with that number. If none comes back, step 2 opens with the number; otherwise a toast
 * says it is already registered. When step 2 ends with result code 100, this screen returns 100 to
 * its own caller and closes.
 */
package com.torrotix.client;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrotix.model.ObjectRet;
import com.torrotix.model.UserInfo;
import com.torrotix.utility.Define;
import com.torrotix.utility.RequestWithProcess;

import java.util.HashMap;
import java.util.Map;

public class ActivityChangeCellphoneStep1 extends FragmentActivity {

	Button nextButton;
	EditText cellphoneEdit;
	
	private void initViews() {

		setupTitleBar("更改手机号");
		
		nextButton = (Button) findViewById(R.id.next_step);
		// Starts disabled and grey; the text watcher below switches it once the input reaches 11
		// characters.
		nextButton.setEnabled(false);
		nextButton.setTextColor(0xffaaaaaa);
		// The click handler reads cellphoneEdit, which is assigned further down in initViews; a
		// tap can only come after initViews has returned.
		nextButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {

				Map<String, String> params = new HashMap<String, String>();
				params.put("telphone", cellphoneEdit.getText().toString());
				new RequestWithProcess(
						ActivityChangeCellphoneStep1.this,
						"",
						Define.NetworkPrefix + "/userinfo/find.do",
						params,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								ObjectRet<UserInfo> ret = new Gson().fromJson(response,
										new TypeToken<ObjectRet<UserInfo>>() {
										}.getType());
								// A null obj means no user has this number, so it can be used for
								// the change.
								if (ret.obj == null) {
									Intent intent = new Intent(ActivityChangeCellphoneStep1.this, ActivityChangeCellphoneStep2.class);
									intent.putExtra("cellphone", cellphoneEdit.getText().toString());
									// Request code 1 is sent, but onActivityResult decides only on
									// the result code.
									startActivityForResult(intent, 1);
								} else {
									Toast.makeText(ActivityChangeCellphoneStep1.this, "该号码已注册", Toast.LENGTH_SHORT).show();
								}
							}
						},
						new Response.ErrorListener() {
							// On a network error nothing is shown and the user stays on this
							// screen.
							@Override
							public void onErrorResponse(VolleyError error) {
							}
						});
			}
		});

		cellphoneEdit = (EditText) findViewById(R.id.cellphone);
		cellphoneEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Only the length is checked here, so any 11 characters enable the button and any
				// other length disables it again.
				if (cellphoneEdit.getText().toString().length() != 11) {
					nextButton.setEnabled(false);
					nextButton.setTextColor(0xffaaaaaa);
				} else if (cellphoneEdit.getText().toString().length() == 11) {
					nextButton.setEnabled(true);
					nextButton.setTextColor(Color.WHITE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void setupTitleBar(String title) {
		findViewById(R.id.bar_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		((TextView)findViewById(R.id.bar_title)).setText(title);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result 100 from step 2 means the change went through; any other result keeps this screen
		// open so the user can try again.
		if (resultCode == 100) {
			setResult(100, null);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_cellphone_step1);
		initViews();
	}
}
