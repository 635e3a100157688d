package com.torrotix.client;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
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
import com.torrotix.utility.PreferencesConfig;
import com.torrotix.utility.RequestNoProcess;
import com.torrotix.utility.RequestWithProcess;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs in with phone and password. The password is stored exactly as sent, because every silent
 * re-login (FragmentMy, FragmentMain1) sends the stored one again.
 */
public class ActivityLogin extends FragmentActivity {

	EditText cellphoneEdit;
	EditText passwordEdit;

	private void initViews() {
		setupTitleBar("登录");

		cellphoneEdit = (EditText) findViewById(R.id.cellphone);
		passwordEdit = (EditText) findViewById(R.id.password);

		findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});

		findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityLogin.this, ActivityRegister1.class);
				startActivityForResult(intent, 1);
			}
		});

		findViewById(R.id.forget_password).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ActivityForgetPassword1 has no phone field, so the typed number goes with it.
				if (cellphoneEdit.getText().toString().length() != 11) {
					Toast.makeText(ActivityLogin.this, "请先输入11位手机号", Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent(ActivityLogin.this, ActivityForgetPassword1.class);
				intent.putExtra("telphone", cellphoneEdit.getText().toString());
				startActivityForResult(intent, 2);
			}
		});
	}

	private void setupTitleBar(String title) {
		findViewById(R.id.bar_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.bar_title)).setText(title);
	}

	final void login() {
		final String password = passwordEdit.getText().toString();
		Map<String, String> params = new HashMap<String, String>();
		params.put("telphone", cellphoneEdit.getText().toString());
		params.put("password", password);
		params.put("clienttype", "1");
		new RequestWithProcess(this, "", Define.NetworkPrefix + "/userinfo/login.do", params,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						ObjectRet<UserInfo> ret = new Gson().fromJson(response,
								new TypeToken<ObjectRet<UserInfo>>() {
								}.getType());
						PreferencesConfig.getInstance().saveUserinfo(ret.obj, password);
						uploadPushToken();
						finish();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
	}

	/**
	 * ActivityMain stores the push token at start-up and uploads it only when somebody is logged
	 * in, so the login uploads it for the new user. No dialog: the screen closes meanwhile.
	 */
	private void uploadPushToken() {
		final String pushToken = PreferencesConfig.getInstance().get("originpushtoken");
		if (pushToken.isEmpty()) {
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("userinfoid", PreferencesConfig.getInstance().get("userinfoid"));
		params.put("pushtoken", pushToken);
		new RequestNoProcess(Define.NetworkPrefix + "/userinfo/mod.do", params,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("PUSHTOKEN", "上传push token: " + pushToken + "成功");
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
		// 100 from the register chain: the new user is logged in already.
		if (requestCode == 1 && resultCode == 100) {
			finish();
		}
		// 100 or 101 from the forgotten-password chain: log in again with the new password.
		else if (requestCode == 2 && (resultCode == 100 || resultCode == 101)) {
			passwordEdit.setText("");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initViews();
	}
}
