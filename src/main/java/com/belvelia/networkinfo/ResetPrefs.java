/*
 * Stores the last reset time and the JSON baseline of per-app counts as strings in the app's
 * private preferences file, named by the package name with "_preferences" appended. Each getter
 * writes a default for a missing key before reading it.
 */
package com.belvelia.networkinfo;

import android.content.Context;
import android.content.SharedPreferences;

public class ResetPrefs {
	private static ResetPrefs instance = null;
	
	private ResetPrefs() {
		
	}
	
	/**
	 * Creates the single instance on first call; it holds no state, since each method opens the
	 * preferences from the given Context.
	 */
	public static ResetPrefs getInstance() {
		if (instance == null) {
			instance = new ResetPrefs();
		}
		
		return instance;
	}
	
	/**
	 * Writes "0" when the key is absent; the stored string must parse as a long, or Long.parseLong
	 * throws.
	 */
	public long getLastResetTime(Context context) {
		SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		
		if(!pref.contains("data_reset_time")){
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("data_reset_time", "0");
			editor.commit();
		}
		
		return Long.parseLong(pref.getString("data_reset_time", "0"));
	}
	
	public void setLastResetTime(Context context, String time) {
		SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		
		if(!pref.contains("data_reset_time")){
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("data_reset_time", time);
			editor.commit();
		}
		
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("data_reset_time", time);
		editor.commit();
	}

	/**
	 * Writes an empty JSON array when the key is absent, so loadSavedUsage always gets an array to
	 * parse.
	 */
	public String getResetData(Context context) {
		SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		
		if(!pref.contains("data_reset_data")){
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("data_reset_data", "[]");
			editor.commit();
		}
		
		return pref.getString("data_reset_data", "[]");
	}
	
	/**
	 * commit writes synchronously, so this blocks until the data is stored.
	 */
	public void setResetData(Context context, String data) {
		SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		
		if(!pref.contains("data_reset_data")){
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("data_reset_data", data);
			editor.commit();
		}
		
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("data_reset_data", data);
		editor.commit();
	}
}
