/*
 * Shows the user's credit stored under "personcredit" and checks the user in when the button is
 * tapped. The tap posts the stored user id to the sign endpoint, whose response obj holds the new
 * credit total as a numeric string. The handler updates the stored credit and the label, then
 * reports the gain in a toast; on a network error it shows Define.networkErrMsg instead.
 */
package com.torrotix.client;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.torrotix.model.StringRet;
import com.torrotix.utility.Define;
import com.torrotix.utility.PreferencesConfig;
import com.torrotix.utility.RequestWithProcess;

import java.util.HashMap;
import java.util.Map;

public class ActivityCheckin extends FragmentActivity {

	TextView   creditView;
	public StringRet checkinRet;
	private TextView checkinButton;

    private void initViews() {
        this.initTitleBar("签到积分");
        creditView = (TextView)findViewById(R.id.credit);
        // Reads the cached value, so the label shows the credit as last stored, not a fresh server
        // value.
        creditView.setText("当前积分: " + PreferencesConfig.getInstance().get("personcredit") + "分");
        checkinButton = (TextView)findViewById(R.id.activity_checkin_button);
        checkinButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Map<String, String> parameters = new HashMap<String, String>();
				parameters.put("userinfoid", PreferencesConfig.getInstance().get("userinfoid"));
				new RequestWithProcess(ActivityCheckin.this, "", Define.NetworkPrefix + "/userinfo/sign.do", 
						parameters, new Response.Listener<String>() {
					@Override public void onResponse(String response) {
						checkinRet = new Gson().fromJson(response, StringRet.class);
						// Both values must be decimal integer strings, because Integer.parseInt
						// throws on anything else.
						int crtCredit = Integer.parseInt(checkinRet.obj);
						// The old value must be read before the put below overwrites it; otherwise
						// the difference would always be 0. For example, a stored 120 and a
						// returned "125" report a gain of 5.
						int preCredit = Integer.parseInt(PreferencesConfig.getInstance().get("personcredit"));
						PreferencesConfig.getInstance().put("personcredit", checkinRet.obj);
						creditView.setText("当前积分: " + PreferencesConfig.getInstance().get("personcredit") + "分");
						Toast.makeText(ActivityCheckin.this, "积分增加了" + (crtCredit-preCredit) + "分", Toast.LENGTH_SHORT).show();
					}
				},  new Response.ErrorListener() {
					@Override public void onErrorResponse(VolleyError error) {
						Toast.makeText(ActivityCheckin.this, Define.networkErrMsg, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
    }
    
    private void initTitleBar(String title) {
    	findViewById(R.id.bar_back).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				finish();
			}
		});
		((TextView)findViewById(R.id.bar_title)).setText(title);
	}
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checkin);
		initViews();
	} 
}
