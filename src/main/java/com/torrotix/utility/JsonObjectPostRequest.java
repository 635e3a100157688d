/*
 * Volley POST request that sends the given map as form parameters and parses the reply as a single
 * JSON object. Volley calls getParams to build the body and parseNetworkResponse to decode the
 * bytes into a JSONObject with cache metadata from the headers. It then calls deliverResponse,
 * which hands the object to the listener. An unknown charset or a body that is not a JSON object
 * becomes a ParseError for the error listener.
 */
package com.torrotix.utility;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectPostRequest extends Request<JSONObject> {
	private Map<String, String> mParams;
	private Listener<JSONObject> mListener;


	public JsonObjectPostRequest(String url, Listener<JSONObject> listener,
			ErrorListener errorListener, @SuppressWarnings("rawtypes") Map params) {
		super(Method.POST, url, errorListener);
		mListener = listener;
		mParams = params;
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		mListener.onResponse(response);
	}
	@Override
	protected Map<String, String> getParams(){
		return mParams;  
	}
	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		Response<JSONObject> res;
		try {
			// The charset comes from the Content-Type header, with HttpHeaderParser's default used
			// when none is declared.
			String jsonString = new String(response.data,HttpHeaderParser.parseCharset(response.headers));
			res = Response.success(new JSONObject(jsonString),HttpHeaderParser.parseCacheHeaders(response));

		} catch (UnsupportedEncodingException e) {
			res =  Response.error(new ParseError(e));
		}catch (JSONException je) {
			res =  Response.error(new ParseError(je));
		}
		return res;
	}
}
