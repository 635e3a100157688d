/*
 * Sends a token-bearing form POST through the shared Volley queue behind a non-cancelable progress
 * dialog, then routes the reply by the "ret"/"msg" envelope in its body. A ret of "fail" is shown
 * as a toast and reaches neither listener. Other replies with a ret go to the listener as the full
 * string. Unparsable bodies and transport errors go to errorListener, and the dialog is dismissed
 * on every path.
 */
package com.torrotix.utility;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.Map;

public class RequestWithProcess {
	
	private final static String TAG = "RequestWithProcess";
	
	CustomProgressDialog pd;
	
	/**
	 * Gson fills only ret and msg from the body and ignores any other fields.
	 */
	public class ReturnData {
		public String msg;
		public String ret;
	}
	
	public RequestWithProcess(final Context context, String tag, String url, final Map<String, String> params, final Listener<String> listener, final ErrorListener errorListener) {
		
		if (Define.getInstance().getToken().isEmpty()) {
			return;
		}
		
		params.put("token", Define.getInstance().getToken());
		
		// The dialog is shown before the request is queued, so the screen stays blocked until one
		// of the callbacks below dismisses it.
		pd = CustomProgressDialog.createDialog(context);
		pd.setCancelable(false);
		pd.setMessage("");
		pd.show();
		
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url, 
				new Listener<String>() {
					@Override
					public void onResponse(String response) {
						Gson gson = new Gson();
						ReturnData data;
						try {
							data = gson.fromJson(response, ReturnData.class);
						} catch (JsonParseException e) {
							data = null;
						}
						// A body that is no envelope with "ret" goes to the error listener.
						if (data == null || data.ret == null) {
							errorListener.onErrorResponse(new ParseError());
							pd.dismiss();
							return;
						}
						// The comparison is exact and case-sensitive, so any other ret value
						// counts as success and the listener gets the raw body.
						if (data.ret.equals("fail")) {
							Log.i(TAG, data.msg);
							Toast.makeText(context, data.msg, Toast.LENGTH_SHORT).show();
						}
						else {
							listener.onResponse(response);	
						}
						pd.dismiss();
				
					}
				}, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// The caller's listener runs first. A NoConnectionError additionally shows
						// a toast, while other error types are only logged.
						errorListener.onErrorResponse(error);	
						Log.i(TAG, error.toString());
						if (error instanceof NoConnectionError) {
							Toast.makeText(context, "网络不可用，请检查你的网络设备", Toast.LENGTH_SHORT).show();
						}
						if (pd != null) {
							pd.dismiss();
						}
					}
					
				})
		{   
			@Override
			protected Map<String, String> getParams()
			{
				return params;
			}  
		};
		
		VolleyWrapped.getInstance().getRequestQueue().add(stringRequest);
	}
		
	
}
