/*
 * First registration step: takes a phone number, asks the server whether a user already has it,
 * and goes on only if none does. The Next button starts disabled and gray, and the text watcher
 * enables it exactly when the input holds 11 characters. The next step is opened for a result.
 * When it returns code 100, this screen passes 100 to its own caller and closes, so finishing
 * registration closes both screens.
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

public class ActivityRegister1 extends FragmentActivity {

	Button nextButton;
	EditText cellphoneInput;

	private void initViews() {
		initTitleBar("注册");

		nextButton = (Button) findViewById(R.id.next_step);
		nextButton.setEnabled(false);
		nextButton.setTextColor(0xffaaaaaa);

		// The listener reads cellphoneInput, which is assigned only further down in this method.
		// This works because no click can arrive before initViews returns.
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = Define.NetworkPrefix + "/userinfo/find.do";

				Map<String, String> params = new HashMap<String, String>();

				params.put("telphone", cellphoneInput.getText().toString());

				new RequestWithProcess(
						ActivityRegister1.this, "", url, params,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								ObjectRet<UserInfo> info = new Gson().fromJson(
										response,
										new TypeToken<ObjectRet<UserInfo>>() {
										}.getType());

								// A null obj means no account has this number, so registration
								// goes on with the number passed as the "cellphone" extra.
								// Otherwise a toast says the number is taken and the screen stays.
								if (info.obj == null) {
									Intent intent = new Intent(
											ActivityRegister1.this,
											ActivityRegister2.class);

									intent.putExtra(
											"cellphone",
											cellphoneInput.getText().toString());

									// onActivityResult ignores request code 1 and checks only the
									// result code.
									startActivityForResult(intent, 1);
								} else {
									Toast.makeText(ActivityRegister1.this,
											"该号码已注册", Toast.LENGTH_SHORT)
											.show();
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {

							}
						});
			}
		});

		cellphoneInput = (EditText) findViewById(R.id.cellphone);

		cellphoneInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Only the length counts: a 10-character entry such as "1380013800", or a
				// 12-character one, disables the button, and exactly 11 enables it. The characters
				// are not checked to be digits.
				if (cellphoneInput.getText().toString().length() != 11) {
					nextButton.setEnabled(false);
					nextButton.setTextColor(0xffaaaaaa);
				} else if (cellphoneInput.getText().toString().length() == 11) {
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

	private void initTitleBar(String titleName) {
		findViewById(R.id.bar_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		TextView title = (TextView) findViewById(R.id.bar_title);
		title.setText(titleName);
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);

		// Any other result, such as backing out of step two, keeps this screen open so the number
		// can be changed.
		if (result == 100) {
			setResult(100, null);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_register1);

		initViews();
	}

}
