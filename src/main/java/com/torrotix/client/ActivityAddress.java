/*
 * Edits an existing delivery address and submits the changes to the receiveaddress modify
 * endpoint. initViews fills an AddressInfo from the launching intent's extras and prefills the
 * form from it. It also binds a location button that overwrites the region and street fields from
 * the shared Location singleton. Submitting sends the edited fields keyed by the address id and
 * closes the activity on success.
 */
package com.torrotix.client;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torrotix.model.AddressInfo;
import com.torrotix.utility.Define;
import com.torrotix.utility.Location;
import com.torrotix.utility.RequestWithProcess;
import com.torrotix.utility.Utility;

import java.util.HashMap;
import java.util.Map;

public class ActivityAddress extends FragmentActivity {
	TextView provinceCityText;
	TextView streetText;
	EditText nameEdit;
	EditText phoneEdit;

	/**
	 * Filled from intent extras in initViews; at submit time only its receiveaddressid is read,
	 * while the other fields just seed the form.
	 */
	AddressInfo address;

	private void initViews() {
		setupTitleBar("地址");

		address = new AddressInfo();
		// Must run before the views below are filled, because they read this object's fields.
		Utility.getInstance().readPropertyFromIntent(address, getIntent());
		findViewById(R.id.address_location)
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
		provinceCityText = (TextView) findViewById(R.id.address_provincecity);
		// Writes the space-separated layout that the submit handler splits again, e.g. "P C D"
		// becomes province P, city C and district D.
		provinceCityText.setText(address.province + " " + address.city + " "
				+ address.district);
		streetText = (TextView) findViewById(R.id.address_street);
		streetText.setText(address.address);
		nameEdit = (EditText) findViewById(R.id.address_people);
		phoneEdit = (EditText) findViewById(R.id.address_cellphone);
		nameEdit.setText(address.receivename);
		phoneEdit.setText(address.telphone);
		findViewById(R.id.address).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The map carries receiveaddressid rather than a user id and has no
						// isdefault key.
						Map<String, String> map = new HashMap<String, String>();
						// Needs at least three space-separated parts, or the splits[2] read throws
						// ArrayIndexOutOfBoundsException.
						String[] splits = provinceCityText.getText().toString()
								.split(" ");
						map.put("receiveaddressid", address.receiveaddressid);
						map.put("receivename", nameEdit.getText().toString());
						map.put("telphone", phoneEdit.getText().toString());
						map.put("address", streetText.getText().toString());
						map.put("province", splits[0]);
						map.put("city", splits[1]);
						map.put("district", splits[2]);
						new RequestWithProcess(ActivityAddress.this, "",
								Define.NetworkPrefix + "/receiveaddress/mod.do",
								map, new Response.Listener<String>() {
									@Override
									public void onResponse(String response) {
										finish();
									}
								}, new Response.ErrorListener() {

									@Override
									public void onErrorResponse(VolleyError error) {
									}
								});
					}
				});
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_address);

		initViews();
	}
}
