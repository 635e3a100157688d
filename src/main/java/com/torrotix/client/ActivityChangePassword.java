/*
 * Lets a logged-in user set a new password. The commit click compares the typed old password with
 * the stored "password" preference and rejects an empty new one. It then calls changePassword,
 * which posts the stored "userinfoid" and the new password to the modify endpoint. onCreate sets
 * the layout before initViews, because every view is looked up by id in that layout.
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

/**
 * Changes the password of the logged-in user. The old one is checked against the stored
 * "password", and the new one is stored after the change, since every silent re-login sends it.
 */
public class ActivityChangePassword extends FragmentActivity {

	EditText oldPasswordEdit;
	EditText passwordEdit;

	private void initViews() {
		setupTitleBar("修改密码");

		oldPasswordEdit = (EditText) findViewById(R.id.old_password);
		passwordEdit = (EditText) findViewById(R.id.password);

		findViewById(R.id.commit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The old password is checked locally: the typed text must equal the stored
				// preference exactly, so a wrong old password is rejected without any request.
				if (!oldPasswordEdit.getText().toString().equals(PreferencesConfig.getInstance().get("password"))) {
					Toast.makeText(ActivityChangePassword.this, "原密码不正确", Toast.LENGTH_SHORT).show();
				}
				else if (passwordEdit.getText().toString().isEmpty()) {
					Toast.makeText(ActivityChangePassword.this, "新密码不能为空", Toast.LENGTH_SHORT).show();
				}
				else {
					changePassword(passwordEdit.getText().toString());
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

	/**
	 * The new password arrives as a final parameter and is not read from the field again in the
	 * callback, so the value stored is the value that was sent.
	 */
	final void changePassword(final String password) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("userinfoid", PreferencesConfig.getInstance().get("userinfoid"));
		params.put("password", password);
		new RequestWithProcess(this, "", Define.NetworkPrefix + "/userinfo/mod.do", params,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// The stored password changes only in the success callback; on an error
						// nothing is stored and the screen stays open.
						PreferencesConfig.getInstance().put("password", password);
						Toast.makeText(ActivityChangePassword.this, "密码修改成功", Toast.LENGTH_SHORT).show();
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
		setContentView(R.layout.activity_change_password);
		initViews();
	}
}
