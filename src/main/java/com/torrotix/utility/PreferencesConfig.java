/*
 * Process-wide wrapper over the private "config" SharedPreferences file that stores string
 * settings and the logged-in user's profile. init must run with a Context before getInstance is
 * used, since getInstance returns null until then. Later init calls return the existing instance
 * and ignore their context. get returns "" for a missing key. save and saveUserinfo write the same
 * profile keys, the latter adding the password, and logout removes exactly those keys while
 * leaving anything stored through put.
 */
package com.torrotix.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.torrotix.model.UserInfo;

public class PreferencesConfig{  
	private SharedPreferences sharedPre;
	private static final String TAG = "SharedPreferences";
	private static PreferencesConfig uniqueInstance = null;
	
	
	private PreferencesConfig(Context context) {
		this.sharedPre = context.getSharedPreferences("config", Context.MODE_PRIVATE);
	}
	
	public static PreferencesConfig getInstance() {
		return uniqueInstance;
	}
	
	public static PreferencesConfig init(Context context) {
		if (uniqueInstance == null) {
			uniqueInstance = new PreferencesConfig(context);
		}
		return uniqueInstance;
	}
		

	/**
	 * Removes every key in the file, including values stored via put, which logout leaves in
	 * place.
	 */
	public void clear() {  
		Editor e = sharedPre.edit();
		e.clear();
		// commit writes synchronously, so the change is on disk when the method returns.
		e.commit();
	}
		
	public String get(String key) {
		return sharedPre.getString(key, "");
	}
	
	public void put(String key, String value) {
		Editor ed = sharedPre.edit();
		ed.putString(key, value);
		ed.commit();
	}
	
	public void save(UserInfo item) {
		Editor ed = sharedPre.edit();
		// Each field is concatenated with "" to store it as text, so a null field is saved as the
		// string "null" rather than being left out.
		ed.putString("userinfoid", item.userinfoid+"");

		ed.putString("telphone", item.telphone+"");
		ed.putString("personcredit", item.personcredit+"");
		ed.putString("nickname", item.nickname+"");
		ed.putString("headpicurl", item.headpicurl+"");
		ed.putString("latitude", item.latitude+"");
		ed.putString("longitude", item.longitude+"");
		ed.putString("isnewinfoalert", item.isnewinfoalert+"");
		ed.putString("clienttype", item.clienttype+"");
		ed.commit();
	}
	
	/**
	 * Same keys as save plus "password", so a later logout clears all of them together.
	 */
	public void saveUserinfo(UserInfo item, String password) {
		Editor ed = sharedPre.edit();
		ed.putString("userinfoid", item.userinfoid+"");
		ed.putString("password", password);
		ed.putString("telphone", item.telphone+"");
		ed.putString("personcredit", item.personcredit+"");
		ed.putString("nickname", item.nickname+"");
		ed.putString("headpicurl", item.headpicurl+"");
		ed.putString("latitude", item.latitude+"");
		ed.putString("longitude", item.longitude+"");
		ed.putString("isnewinfoalert", item.isnewinfoalert+"");
		ed.putString("clienttype", item.clienttype+"");
		ed.commit();
	}
	
	public void logout() {
		Editor ed = sharedPre.edit();
		ed.remove("userinfoid");
		ed.remove("password");
		ed.remove("telphone");
		ed.remove("personcredit");
		ed.remove("nickname");
		ed.remove("headpicurl");
		ed.remove("latitude");
		ed.remove("longitude");
		ed.remove("isnewinfoalert");
		ed.remove("clienttype");
		ed.commit();
	}
}
