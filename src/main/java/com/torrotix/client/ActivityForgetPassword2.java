/*
 * Resets a forgotten password with two chained requests. Once the new password is non-empty, the
 * commit click runs findUser, which looks up the account by the "telphone" extra. Its success
 * callback passes the found userinfoid to modPassword. modPassword sends that id with the typed
 * password and the "verifycode" extra from the starting intent, then returns result 100 and
 * closes. The phone number on screen comes from the same extra and is only displayed.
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
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrotix.model.ObjectRet;
import com.torrotix.model.UserInfo;
import com.torrotix.utility.Define;
import com.torrotix.utility.RequestWithProcess;

import java.util.HashMap;
import java.util.Map;

/**
 * Second step of a forgotten password: the new password is set on the account found by the
 * number, and result 100 goes back to the login screen, where the user logs in with it.
 */
public class ActivityForgetPassword2 extends FragmentActivity {

	EditText passwordEdit;

	private void initViews() {
		setTitleBar("忘记密码");

		TextView cellphone = (TextView) findViewById(R.id.cellphone);
		cellphone.setText(getIntent().getStringExtra("telphone"));

		passwordEdit = (EditText) findViewById(R.id.password);

		findViewById(R.id.commit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (passwordEdit.getText().toString().isEmpty()) {
					Toast.makeText(ActivityForgetPassword2.this, "密码不能为空", Toast.LENGTH_SHORT).show();
				}
				else {
					findUser();
				}
			}
		});
	}

	private void setTitleBar(String title) {
		findViewById(R.id.bar_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.bar_title)).setText(title);
	}

	final void findUser() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("telphone", getIntent().getStringExtra("telphone"));
		new RequestWithProcess(this, "", Define.NetworkPrefix + "/userinfo/find.do", params,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// The reply is parsed as ObjectRet<UserInfo>. A null obj means no account
						// has that number, so the chain stops with a toast and modPassword is not
						// called.
						ObjectRet<UserInfo> ret = new Gson().fromJson(response,
								new TypeToken<ObjectRet<UserInfo>>() {
								}.getType());
						if (ret.obj == null) {
							Toast.makeText(ActivityForgetPassword2.this, "该号码未注册", Toast.LENGTH_SHORT).show();
						}
						else {
							modPassword(ret.obj.userinfoid);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
	}

	final void modPassword(String userinfoid) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("userinfoid", userinfoid);
		// The password is read from the field when this second request is built, after findUser's
		// reply, so any edit made while the lookup ran is what gets sent.
		params.put("password", passwordEdit.getText().toString());
		params.put("verifycode", getIntent().getStringExtra("verifycode"));
		new RequestWithProcess(this, "", Define.NetworkPrefix + "/userinfo/mod.do", params,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Toast.makeText(ActivityForgetPassword2.this, "密码已重置，请重新登录", Toast.LENGTH_SHORT).show();
						// The caller checks only the result code; no data intent is returned.
						setResult(100, null);
						finish();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_password2);
		initViews();
	}
}
