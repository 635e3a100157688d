/*
 * A singleton created on first use that holds the login token, next to static server url prefixes
 * and a shared network error message.
 */
package com.torrotix.utility;

import android.util.Log;

public class Define 
{
	private static Define uniqueInstance=null;
	public static int ActivityMyAddressSelectList_Select = 1216;
	
	/**
	 * Starts empty, so getToken returns "" before any setToken; null is possible only if null is
	 * set.
	 */
	private String token = "";
	private static final String TAG = "Define";
	
	public static String ImagePrefix = "http://203.0.113.10:9090/emall";
	public static String NetworkPrefix = "http://203.0.113.10:9090/emall";
	public static String networkErrMsg = "网络不可用，请检查你的网络设备";
	  
	public static Define getInstance()
	{       
		if(uniqueInstance==null)
		{
			uniqueInstance=new Define();
		}
		return uniqueInstance;
	}
	
	private Define()
	{
		
	}
	
	public String getToken()
	{
		if (token == null)
		{
			Log.i(TAG, "getToken = null");
		}
		return token;
	}
	
	public void setToken(String token)
	{
		Log.i(TAG, "setToken = " + token);
		this.token = token;
	}

}
