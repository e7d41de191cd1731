/*
 * Reads and writes string values in the app's default SharedPreferences. The overloads without a
 * Context use the Globals application object and pass it to the Context overloads, which look up
 * the default preferences again on every call.
 */
package com.fenvolin.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fenvolin.Globals;

public class ConfigUtil {

	public static boolean save(String key,String value){
		return save(Globals.getApplication(),key,value);
	}
	/**
	 * @param key key
	 * @param value 保存的值
	 * @return true 保存成功
	 */
	public static boolean saveNow(String key,String value){
		return saveNow(Globals.getApplication(),key,value);
	}

	public static String get(String key,String defaultValue){
		return get(Globals.getApplication(),key,defaultValue);
	}

	/**
	 * @param key key
	 * @param value 保存的值
	 * @return true 保存成功
	 */
	public static boolean save(Context context,String key,String value){
		SharedPreferences prefs = ConfigUtil.getDefault(context);
		// apply() queues the disk write and returns at once, so the true returned below only means
		// the value is in the in-memory store, not that it has reached disk.
		prefs.edit().putString(key, value).apply();
		return true;
	}

	/**
	 * @param key key
	 * @param value 保存的值
	 * @return true 保存成功
	 */
	public static boolean saveNow(Context context,String key,String value){
		SharedPreferences prefs = ConfigUtil.getDefault(context);
		// commit() writes synchronously on the calling thread and returns whether it succeeded, so
		// false means the value was not stored.
		return prefs.edit().putString(key, value).commit();
	}

	public static String get(Context context,String key,String defaultValue){
		SharedPreferences prefs = ConfigUtil.getDefault(context);
		return prefs.getString(key, defaultValue);
	}




	public static SharedPreferences getDefault(){
		return PreferenceManager.getDefaultSharedPreferences(Globals.getApplication());
	}

	public static SharedPreferences getDefault(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
