/*
 * Volley POST request that sends the given map as form parameters and parses the reply as a JSON
 * array. Volley calls getParams to build the body and parseNetworkResponse to decode the bytes
 * into a JSONArray with cache metadata from the headers. It then calls deliverResponse, which
 * hands the array to the listener. An unknown charset or malformed JSON becomes a ParseError,
 * which Volley routes to the error listener instead.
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

import org.json.JSONArray;
import org.json.JSONException;

public class JsonArrayPostRequest extends Request<JSONArray> {
	private Map<String, String> mParams;
	private Listener<JSONArray> mListener;


	public JsonArrayPostRequest(String url, Listener<JSONArray> listener,
			ErrorListener errorListener, @SuppressWarnings("rawtypes") Map params) {
		super(Method.POST, url, errorListener);
		mListener = listener;
		mParams = params;
	}

	@Override
	protected void deliverResponse(JSONArray response) {
		mListener.onResponse(response);
	}
	@Override
	protected Map<String, String> getParams(){
		return mParams;  
	}
	@Override
	protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
		Response<JSONArray> res;
		try {
			// The charset comes from the Content-Type header, with HttpHeaderParser's default used
			// when none is declared.
			String jsonString = new String(response.data,HttpHeaderParser.parseCharset(response.headers));
			res = Response.success(new JSONArray(jsonString),HttpHeaderParser.parseCacheHeaders(response));

		} catch (UnsupportedEncodingException e) {
			res =  Response.error(new ParseError(e));
		}catch (JSONException je) {
			res =  Response.error(new ParseError(je));
		}
		return res;
	}
}
