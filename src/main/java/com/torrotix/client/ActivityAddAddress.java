/*
 * Collects a new delivery address and hands it to the receiveaddress add endpoint. onCreate
 * inflates the layout, and initViews prefills the region and street fields from the shared
 * Location singleton and then binds the submit button. Submitting runs validateInput and builds a
 * form map from the fields and the stored user id. The address is then either marked default at
 * once or the user is asked through a dialog. Each branch sends the same map and closes the screen
 * when the request succeeds.
 */
package com.torrotix.client;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.herily.dialog.HerilyAlertDialog;
import com.torrotix.utility.Define;
import com.torrotix.utility.Location;
import com.torrotix.utility.PreferencesConfig;
import com.torrotix.utility.RequestWithProcess;

import java.util.HashMap;
import java.util.Map;

public class ActivityAddAddress extends FragmentActivity {
	/**
	 * Holds province, city and district joined by single spaces; the submit handler splits it back
	 * into those three parts, so the text must keep that form.
	 */
	TextView provinceCityText;
	TextView streetText;
	EditText nameEdit;
	EditText phoneEdit;

	/**
	 * Checks the fields in a fixed order and stops at the first failure with a toast and false, so
	 * only one message shows at a time. The limits are street 50 characters, name 20 and phone 24;
	 * for example, a 25-digit phone fails while a 24-digit one passes.
	 */
	final Boolean validateInput() {
		if (provinceCityText.getText().toString().trim().isEmpty()) {
			Toast.makeText(this, "地址不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (streetText.getText().toString().isEmpty()) {
			Toast.makeText(this, "地址不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (streetText.getText().toString().length() > 50) {
			Toast.makeText(this, "地址超过最大长度", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (nameEdit.getText().toString().isEmpty()) {
			Toast.makeText(this, "姓名不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (nameEdit.getText().toString().length() > 20) {
			Toast.makeText(this, "姓名超过最大长度", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (phoneEdit.getText().toString().isEmpty()) {
			Toast.makeText(this, "号码不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (phoneEdit.getText().toString().length() > 24) {
			Toast.makeText(this, "号码超过最大长度", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	private void setupTitleBar(String title) {
		findViewById(R.id.bar_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		((TextView) findViewById(R.id.bar_title)).setText(title);
	}

	/**
	 * Assigns the four view fields as well as wiring the buttons, so the click handlers depend on
	 * this having run from onCreate.
	 */
	private void initViews() {
		setupTitleBar("添加新地址");
		findViewById(R.id.add_address_location)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						provinceCityText.setText(Location.getInstance().province
								+ " " + Location.getInstance().city + " "
								+ Location.getInstance().district);
						streetText.setText(Location.getInstance().street
								+ Location.getInstance().streetNumber);
					}
				});
		// Prefills the field in the same format the refill button uses, with one space between
		// province, city and district.
		provinceCityText = (TextView) findViewById(R.id.add_address_provincecity);
		provinceCityText.setText(Location.getInstance().province + " "
				+ Location.getInstance().city + " "
				+ Location.getInstance().district);
		streetText = (TextView) findViewById(R.id.add_address_street);
		streetText.setText(Location.getInstance().street
				+ Location.getInstance().streetNumber);
		nameEdit = (EditText) findViewById(R.id.add_address_people);
		phoneEdit = (EditText) findViewById(R.id.add_address_cellphone);
		findViewById(R.id.add_address).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(!validateInput()) {
							return;
						}
						// Declared final so that the dialog button listeners below can add
						// isdefault to this same map before sending it.
						final Map<String, String> map = new HashMap<String, String>();
						// Relies on at least three space-separated parts; for example, text of "A
						// B" leaves splits with two entries, and splits[2] then throws
						// ArrayIndexOutOfBoundsException.
						String[] splits = provinceCityText.getText().toString()
								.split(" ");
						// The owning user id is read from PreferencesConfig under the key
						// userinfoid.
						map.put("reluserinfoid", PreferencesConfig
								.getInstance().get("userinfoid"));
						map.put("receivename", nameEdit.getText().toString());
						map.put("telphone", phoneEdit.getText().toString());
						map.put("address", streetText.getText().toString());
						map.put("province", splits[0]);
						map.put("city", splits[1]);
						map.put("district", splits[2]);
						// The launching intent must carry a string extra named default, since it
						// is dereferenced here without a null check. The value "y" saves the
						// address as default without asking; any other value opens the dialog.
						if (getIntent().getStringExtra("default").equals("y")) {
							map.put("isdefault", "1");
							// RequestWithProcess receives the map and the add URL built from
							// Define.NetworkPrefix; its success listener is the only place the
							// activity closes.
							new RequestWithProcess(ActivityAddAddress.this, "",
									Define.NetworkPrefix
											+ "/receiveaddress/add.do", map,
									new Response.Listener<String>() {
										@Override
										public void onResponse(String response) {
											finish();
										}
									}, new Response.ErrorListener() {

										@Override
										public void onErrorResponse(
												VolleyError error) {
										}
									});
						} else {
							// Ask whether the new address becomes the default one
							HerilyAlertDialog.Builder builder = new HerilyAlertDialog.Builder(
									ActivityAddAddress.this);
							builder.setTitle("收货地址")
									.setMessage("将其设为默认收货地址吗?")
									.setPositiveButton("是的",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														final DialogInterface dialog,
														int which) {
													// Sets isdefault to 1 on the shared map just before
													// the request, then dismisses the dialog and closes
													// the activity on success.
													map.put("isdefault", "1");
													new RequestWithProcess(
															ActivityAddAddress.this,
															"", Define.NetworkPrefix
																	+ "/receiveaddress/add.do",
															map,
															new Response.Listener<String>() {
																@Override
																public void onResponse(
																		String response) {
																	dialog.dismiss();
																	finish();
																}
															}, new Response.ErrorListener() {

																@Override
																public void onErrorResponse(
																		VolleyError error) {
																}
															});
												}

											})
									.setNegativeButton("不要",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														final DialogInterface dialog,
														int which) {
													// Sends the same request as the positive button, but
													// with isdefault set to 0.
													map.put("isdefault", "0");
													new RequestWithProcess(
															ActivityAddAddress.this,
															"", Define.NetworkPrefix
																	+ "/receiveaddress/add.do",
															map,
															new Response.Listener<String>() {
																@Override
																public void onResponse(
																		String response) {
																	dialog.dismiss();
																	finish();
																}
															}, new Response.ErrorListener() {
																@Override
																public void onErrorResponse(
																		VolleyError error) {
																}
															});
												}
											});
							// Nothing is sent until the user picks one of the two buttons.
							builder.create().show();
						}
					}
				});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_add_address);

		initViews();
	}
}
