/*
 * Runs the second step of changing the account's phone number. It shows the number passed in the
 * "cellphone" intent extra, requests a verification code for it as soon as the views are built,
 * and lets the user submit a four-character code. The countdown field doubles as a resend guard:
 * it sits at 60 while idle, countdownTask lowers it once a second after each successful code
 * request, and it returns to 60 at zero. Submitting posts the number, the code and the stored user
 * id to the modify endpoint, then finishes with result 100.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrotix.model.ObjectRet;
import com.torrotix.model.StringRet;
import com.torrotix.model.UserInfo;
import com.torrotix.utility.Define;
import com.torrotix.utility.PreferencesConfig;
import com.torrotix.utility.RequestWithProcess;

import java.util.HashMap;
import java.util.Map;

public class ActivityChangeCellphoneStep2 extends FragmentActivity  {
	
	/**
	 * Set only by a successful code-request response; the commit handler checks it against null.
	 */
	StringRet             validCodeRet;
	EditText              validCodeInput;
	Button                sendCodeButton;
	Button                commitButton;
	ObjectRet<UserInfo>   userInfoRet; 
	/**
	 * A value of 60 means no countdown is running; anything lower means a code was sent less than
	 * a minute ago.
	 */
	int                   countdown = 60;
	/**
	 * Created while the activity is constructed, so countdownTask posts run on that thread, the UI
	 * thread.
	 */
	Handler               handler = new Handler();
	
    private void initViews() {
        this.initTitleBar("更改手机号");
        
        ((TextView)findViewById(R.id.cellphone)).setText(getIntent().getStringExtra("cellphone")); 
        
        commitButton = (Button)findViewById(R.id.commit);
        // Kept disabled until the input holds exactly four characters, as enforced by the text
        // watcher below.
        commitButton.setEnabled(false);
        commitButton.setTextColor(Color.LTGRAY);
        commitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// no code sent yet; the server checks the typed one with the new number
				if(validCodeRet == null) {
					Toast.makeText(ActivityChangeCellphoneStep2.this, "验证码不正确", Toast.LENGTH_SHORT).show();
				} else {
					Map<String, String> parameters = new HashMap<String, String>();
					parameters.put("telphone", getIntent().getStringExtra("cellphone"));
					parameters.put("verifycode", validCodeInput.getText().toString());
					parameters.put("userinfoid", PreferencesConfig.getInstance().get("userinfoid"));
					new RequestWithProcess(ActivityChangeCellphoneStep2.this, "", 
							Define.NetworkPrefix + "/userinfo/mod.do", parameters, 
							new Response.Listener<String>() {
						@Override public void onResponse(String response) {
							userInfoRet = new Gson().fromJson(response, 
								new TypeToken<ObjectRet<UserInfo>>(){}.getType());
							// Stores the returned user object through PreferencesConfig before the
							// result is set and the screen closes.
							PreferencesConfig.getInstance().save(userInfoRet.obj);
							// Result code 100 tells the launching activity that the number was
							// changed.
							setResult(100, null);
							finish();
						}
					}, new Response.ErrorListener() {
						@Override public void onErrorResponse(VolleyError error) {
						}
					});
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

        validCodeInput = (EditText)findViewById(R.id.valid_code);
        validCodeInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Enables only at length 4; typing a fifth character or deleting one disables the
				// button again.
				if(validCodeInput.getText().toString().length() != 4) {
					commitButton.setEnabled(false);
					commitButton.setTextColor(Color.LTGRAY);
				} else if(validCodeInput.getText().toString().length() == 4) {
					commitButton.setEnabled(true);
					commitButton.setTextColor(Color.WHITE);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override public void afterTextChanged(Editable s) { }
        });
        // The screen asks for a code on open; countdown is still 60 here, so the guard passes.
        requestValidCode();
    }
    
    private void initTitleBar(String title) {
    	findViewById(R.id.bar_back).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				finish();
			}
		});
		((TextView)findViewById(R.id.bar_title)).setText(title);
	}
    
    Runnable countdownTask = new Runnable() {
		@Override public void run() {
			// Trace: the first run, one second after a code arrives, shows 59; after 59 more ticks
			// the value reaches 0, is reset to 60 and the label is restored, so requestValidCode
			// accepts a new request.
			countdown--;
			if(countdown == 0) {
				countdown = 60;
				sendCodeButton.setTextColor(Color.WHITE);
				sendCodeButton.setText("发送验证码");
			} else {
				sendCodeButton.setText("重发: " + countdown + "秒");
				handler.postDelayed(this, 1000);
			}
		}
	};
    
    final void requestValidCode() {
        // a countdown is still running, so no new code is requested
        if(countdown != 60) {
			return;
		}
    	Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("telphone", getIntent().getStringExtra("cellphone"));
		new RequestWithProcess(ActivityChangeCellphoneStep2.this, "", 
				Define.NetworkPrefix + "/userinfo/getverifycode.do", parameters, 
				new Response.Listener<String>() {
			@Override public void onResponse(String response) {
				validCodeRet = new Gson().fromJson(response, StringRet.class);
				// The countdown starts only after a successful response; if the request fails,
				// countdown stays at 60 and the user can retry at once.
				handler.postDelayed(countdownTask, 1000);
				// Greys the send button's text while counting; the button stays clickable, and the
				// countdown guard blocks repeat requests.
				sendCodeButton.setTextColor(0xFFAAAAAA);
			}
		}, new Response.ErrorListener() {
			@Override public void onErrorResponse(VolleyError error) {
			}
		});
    }
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes a result of 100 back up the chain, so the caller sees the same outcome.
		if(resultCode == 100) {
			setResult(100, null);
			finish();
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_cellphone_step2);
		initViews();
	} 
}
