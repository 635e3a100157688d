/*
 * First step of password recovery for the phone number passed as the "telphone" extra. initViews
 * shows the number, requests a code at once and enables the next-step button only while exactly
 * four characters are typed. A successful request stores the parsed reply and starts a
 * once-a-second countdown on the send button. A countdown of 60 also marks the idle state that
 * lets requestValidCode send again. The next step hands the number and typed code to
 * ActivityForgetPassword2, and this screen closes when either of two result codes comes back.
 */
package com.torrotix.client;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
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
import com.torrotix.model.StringRet;
import com.torrotix.utility.Define;
import com.torrotix.utility.RequestWithProcess;

import java.util.HashMap;
import java.util.Map;

public class ActivityForgetPassword1 extends Activity {
	EditText validCodeEdit;
	Button nextStepButton;
	Button sendCodeButton;
	
	/**
	 * Seconds left before another code may be requested; 60 means no countdown is running.
	 */
	int countdown = 60;
	Handler handler = new Handler();
	StringRet verifyResult;
	
	Runnable countdownRunnable = new Runnable() {
		@Override
		public void run() {
			// Each run is one tick. The first run comes 1 s after a successful request and shows
			// 59. The run that takes 1 to 0 resets to 60 and restores the label and white text
			// instead of posting again, so sending is blocked for about 59 s.
			countdown--;
			if (countdown == 0) {
				countdown = 60;
				sendCodeButton.setTextColor(Color.WHITE);
				sendCodeButton.setText("发送验证码");
			}
			else {
				sendCodeButton.setText("重发: " + countdown + "秒");
				handler.postDelayed(this, 1000);
			}
		}
	};

	private void initViews() {
		setTitleBar("忘记密码");
		
		TextView cellphone = (TextView)findViewById(R.id.cellphone);
		cellphone.setText(getIntent().getStringExtra("telphone"));
		
		nextStepButton = (Button)findViewById(R.id.next_step);
		nextStepButton.setEnabled(false);
		nextStepButton.setTextColor(Color.LTGRAY);
		
		nextStepButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// 尚未收到验证码时按验证码不正确处理
				// The typed code goes on with the number: the server checks it when the password is reset.
				if (verifyResult == null) {					
					Toast.makeText(ActivityForgetPassword1.this, "验证码不正确", Toast.LENGTH_SHORT).show();
				}
				else {
					// verifyResult is assigned only in the success callback of a code request, so
					// this branch needs at least one answered request.
					Intent intent = new Intent(ActivityForgetPassword1.this, ActivityForgetPassword2.class);
					intent.putExtra("telphone", getIntent().getStringExtra("telphone"));
					intent.putExtra("verifycode", validCodeEdit.getText().toString());
					startActivityForResult(intent, 1);
				}				
			}
		});
		
		sendCodeButton = (Button)findViewById(R.id.send_valid_code);
		sendCodeButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				requestValidCode();
			}
		});
		
		validCodeEdit = (EditText)findViewById(R.id.valid_code);
		validCodeEdit.addTextChangedListener(new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The length is checked on every edit, so deleting back to three characters
				// disables the button again.
				if (validCodeEdit.getText().toString().length() != 4) {
					nextStepButton.setEnabled(false);
					nextStepButton.setTextColor(Color.LTGRAY);
				}
				else {
					nextStepButton.setEnabled(true);
					nextStepButton.setTextColor(Color.WHITE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		requestValidCode();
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
				finish();
			}
		});
		TextView titleText = (TextView) findViewById(R.id.bar_title);
		titleText.setText(title);
	}
	
	final void requestValidCode() {
		// Returns at once while a countdown is running.
		if (countdown != 60)
			return;
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("telphone", getIntent().getStringExtra("telphone"));
		new RequestWithProcess(this, 
				"", 
				Define.NetworkPrefix + "/userinfo/getverifycode.do", 
				params, 
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						verifyResult = new Gson().fromJson(response, StringRet.class);
						// The countdown starts only after a successful response, so countdown
						// stays at 60 after a failed request.
						handler.postDelayed(countdownRunnable, 1000);
						sendCodeButton.setTextColor(0xffaaaaaa);
					}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 关闭这个Activity
		if (resultCode == 100 || resultCode == 101) {
			setResult(resultCode, null);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_password1);
		initViews();
	}
}
