/*
 * Sends a form-encoded POST through the shared Volley queue with the session token added to the
 * caller's params. It forwards the raw response string or the error to the given listeners. All
 * work happens in the constructor; with a null or empty token it returns without sending, and
 * neither listener is ever called.
 */
package com.torrotix.utility;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

public class RequestNoProcess {
	
	private final static String TAG = "RequestNoProcess";
	

	public RequestNoProcess(String url, final Map<String, String> params, final Listener<String> listener, final ErrorListener errorListener) {
		if (Define.getInstance().getToken() == null || Define.getInstance().getToken().isEmpty()) {
			return;
		}
		// The caller's map is changed in place, so it still holds "token" after this call.
		params.put("token", Define.getInstance().getToken());

		StringRequest stringRequest = new StringRequest(Request.Method.POST, url, 
				new Listener<String>() {
					@Override
					public void onResponse(String response) {
						listener.onResponse(response);				
					}
				}, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {	
						errorListener.onErrorResponse(error);						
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
