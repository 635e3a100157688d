package com.torrotix.utility;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.Map;

// the network request with progress dialog and that is without token
public class RequestWithProcessNoToken {
	CustomProgressDialog pd;
	private static final String TAG = "NetworkRequest";	
	public class ReturnData {
		public String ret;
		public String msg;
	}

	/*
	 * url: the target url 
	 * params: the POST parameters 
	 * listener: the listener for the response 
	 * errorListener: the listener for the error
	 */
	public RequestWithProcessNoToken(final Context context, final String tag, String url, final Map<String, String> params,
			final Listener<String> listener, final ErrorListener errorListener) {

		// The dialog is shown before the request is queued and cannot be cancelled by the user, so
		// every response path below has to dismiss it.
		pd = CustomProgressDialog.createDialog(context);
		pd.setCancelable(false);
		pd.setMessage("");
		pd.show();
		
		StringRequest stringRequest = new StringRequest(Method.POST, url, new Listener<String>() {
			@Override
			public void onResponse(String response) {
				// A body that is not JSON with a "ret" field goes to the error listener; of the rest,
				// only the value "fail" is treated as an error here.
				ReturnData data;
				try {
					data = new Gson().fromJson(response, ReturnData.class);
				} catch (JsonParseException e) {
					data = null;
				}
				if (data == null || data.ret == null) {
					errorListener.onErrorResponse(new ParseError());
					pd.dismiss();
					return;
				}
				// On "fail" the caller's listener is never called; the user only sees the server
				// message.
				if( data.ret.equals("fail") ){
					// handle the fail case
					Log.i(TAG, data.msg);
					Toast.makeText(context, data.msg, Toast.LENGTH_SHORT).show();
				}else{
					listener.onResponse(response);
				}
				pd.dismiss();
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				errorListener.onErrorResponse(error);
				Log.i(TAG, error.toString());
				if( error instanceof NoConnectionError ){
					Toast.makeText(context, "网络不可用，请检查你的网络设备", Toast.LENGTH_SHORT).show();
				}
				if( pd != null){
					pd.dismiss();
				}
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				return params;
			}
		};
		// VolleyWrapped.init must have run first, otherwise getInstance returns null.
		VolleyWrapped.getInstance().getRequestQueue().add(stringRequest);
	}
}
