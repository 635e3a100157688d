/*
 * Second step of registration: shows the phone number passed in the intent, asks the server to
 * send a verification code, and passes the number and the typed code on to ActivityRegister3. A
 * code is requested as soon as the screen is built and again on the send button. Each reply starts
 * a 60-second countdown on that button. The next-step button works only once a reply has arrived
 * and exactly four characters are typed. The field countdown is shared state: 60 means idle, and
 * any lower value means a countdown is running.
 */
package com.torrotix.client;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.torrotix.model.StringRet;
import com.torrotix.utility.Define;
import com.torrotix.utility.RequestWithProcess;

import java.util.HashMap;
import java.util.Map;

public class ActivityRegister2 extends FragmentActivity {

	EditText validCodeInput;
	Button sendCodeButton, nextStepButton;
	StringRet verifyResult;

	/**
	 * requestVerifyCode sends only while this equals 60, and countdownTask puts it back to 60 when
	 * it reaches zero.
	 */
	int countdown = 60;

	Handler handler = new Handler();

	/**
	 * Posted on the main-thread handler, one run per second: from 60 the first run shows "重发:
	 * 59秒", runs 2 to 59 count down to 1, and the 60th run hits 0, resets and stops reposting.
	 */
	Runnable countdownTask = new Runnable() {
		@Override
		public void run() {
			--countdown;
			if (countdown == 0) {
				countdown = 60;
				sendCodeButton.setTextColor(Color.WHITE);
				sendCodeButton.setText("发送验证码");
			} else {
				sendCodeButton.setText("重发: " + countdown + "秒");
				handler.postDelayed(this, 1000);
			}
		}
	};

	private void initViews() {
		setupTitleBar("注册");

		TextView cellphone = (TextView) findViewById(R.id.cellphone);
		cellphone.setText(getIntent().getStringExtra("cellphone"));

		nextStepButton = (Button) findViewById(R.id.next_step);
		// Stays disabled until the watcher below sees exactly four characters.
		nextStepButton.setEnabled(false);
		nextStepButton.setTextColor(Color.LTGRAY);
		nextStepButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// verifyResult is set only once a code-request reply has been parsed, so clicks
				// before any reply do nothing.
				if (verifyResult != null) {
					// the server checks the code when the account is added
					Intent intent = new Intent(ActivityRegister2.this,
							ActivityRegister3.class);
					TextView cellphone = (TextView) findViewById(R.id.cellphone);
					
					intent.putExtra("cellphone", cellphone.getText().toString());
					intent.putExtra("verifycode", validCodeInput.getText().toString());
					// onActivityResult checks only the result code, not this request code.
					startActivityForResult(intent, 1);
				}
			}
		});

		sendCodeButton = (Button) findViewById(R.id.send_valid_code);
		sendCodeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				requestVerifyCode();
			}
		});

		validCodeInput = (EditText) findViewById(R.id.valid_code);
		validCodeInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Typing "123" keeps the button disabled, "1234" enables it, and a fifth character
				// disables it again.
				if (validCodeInput.getText().toString().length() != 4) {
					nextStepButton.setEnabled(false);
					nextStepButton.setTextColor(Color.LTGRAY);
				} else if (validCodeInput.getText().toString().length() == 4) {
					nextStepButton.setEnabled(true);
					nextStepButton.setTextColor(Color.WHITE);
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

		// Sends the first request without the user pressing the send button.
		requestVerifyCode();
	}

	private void setupTitleBar(String title) {
		findViewById(R.id.bar_back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.bar_title)).setText(title);
	}

	final void requestVerifyCode() {
		if (countdown == 60) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("telphone", getIntent().getStringExtra("cellphone"));
			new RequestWithProcess(ActivityRegister2.this, "", Define.NetworkPrefix
					+ "/userinfo/getverifycode.do", params,
					new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							// Any reply delivered here starts the countdown; its parsed content is
							// kept only in verifyResult.
							verifyResult = new Gson().fromJson(response,
									StringRet.class);

							// schedule a countdown;
							handler.postDelayed(countdownTask, 1000);

							// Grey marks the cooling-down state, and countdownTask turns the text
							// white again at zero.
							sendCodeButton.setTextColor(0xFFAAAAAA);
						}

					}, new Response.ErrorListener() {

						// Nothing changes on error, so countdown stays 60 and the send button can
						// request again.
						@Override
						public void onErrorResponse(VolleyError error) {
						}
					});
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result 100 from ActivityRegister3 is passed up so that the screen which opened this one
		// can close too.
		if (resultCode == 100){
			setResult(100,null);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register2);
		initViews();
	}
}
