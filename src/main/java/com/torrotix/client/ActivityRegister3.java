/*
 * Finishes registration. The phone number and verification code come in as the "cellphone" and
 * "verifycode" extras, and the user types the password twice. register posts them to the add
 * endpoint with client type "1". The reply's UserInfo is saved together with the typed password
 * through saveUserinfo, which makes the new account the logged-in one. Then result 100 is set and
 * the screen closes.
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
import com.torrotix.utility.PreferencesConfig;
import com.torrotix.utility.RequestWithProcess;

import java.util.HashMap;
import java.util.Map;

/**
 * Last register step: the password, twice. The new account is logged in at once, and result 100
 * closes the chain back to the login screen.
 */
public class ActivityRegister3 extends FragmentActivity {

	EditText passwordEdit;
	EditText passwordAgainEdit;

	private void initViews() {
		setupTitleBar("注册");

		((TextView) findViewById(R.id.cellphone)).setText(getIntent().getStringExtra("cellphone"));

		passwordEdit = (EditText) findViewById(R.id.password);
		passwordAgainEdit = (EditText) findViewById(R.id.password_again);

		findViewById(R.id.commit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty password is rejected before the two fields are compared, so two empty
				// fields produce the empty-password message, not the mismatch one.
				String password = passwordEdit.getText().toString();
				if (password.isEmpty()) {
					Toast.makeText(ActivityRegister3.this, "密码不能为空", Toast.LENGTH_SHORT).show();
				}
				else if (!password.equals(passwordAgainEdit.getText().toString())) {
					Toast.makeText(ActivityRegister3.this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
				}
				else {
					register(password);
				}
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

	final void register(final String password) {
		Map<String, String> params = new HashMap<String, String>();
		// The phone travels as "telphone" in the request but is read from the "cellphone" extra.
		params.put("telphone", getIntent().getStringExtra("cellphone"));
		params.put("password", password);
		params.put("clienttype", "1");
		params.put("verifycode", getIntent().getStringExtra("verifycode"));
		new RequestWithProcess(this, "", Define.NetworkPrefix + "/userinfo/add.do", params,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						ObjectRet<UserInfo> ret = new Gson().fromJson(response,
								new TypeToken<ObjectRet<UserInfo>>() {
								}.getType());
						// The password saved is the one typed on this screen; it is stored
						// alongside the UserInfo from the reply.
						PreferencesConfig.getInstance().saveUserinfo(ret.obj, password);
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
		setContentView(R.layout.activity_register3);
		initViews();
	}
}
