/*
 * Reads and writes single values in a named private SharedPreferences file, and each put commits
 * synchronously. Separately, an instance can hold an AdController and forward report events to its
 * dispatch method.
 */
package com.lantetix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.lantetix.reportinfo.utils.ReportEvent;

public class PrefsHelper {

	public static void putLongPref(Context con, String name, String key,  long value) {
		SharedPreferences prefs = con.getSharedPreferences(name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(key, value);
		editor.commit();
	}
	
	
	public static void putStringPref(Context con,  String name, String key,  String value) {
		SharedPreferences prefs = con.getSharedPreferences(name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	public static void putIntPref(Context con,  String name, String key,  int value) {
		SharedPreferences prefs = con.getSharedPreferences(name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	public static int getIntPref(Context con,  String name, String key,  int defaultValue) {
		SharedPreferences prefs = con.getSharedPreferences(name, Context.MODE_PRIVATE);
		// A key absent from the file yields defaultValue.
		int value = prefs.getInt(key, defaultValue);
		return value;
	}
	public static String getStringPref(Context con,  String name, String key,  String defaultValue) {
		SharedPreferences prefs = con.getSharedPreferences(name, Context.MODE_PRIVATE);
		String value = prefs.getString(key, defaultValue);
		return value;
	}
	
	public static long getLongPref(Context con,  String name, String key,  long defaultValue) {
		SharedPreferences prefs = con.getSharedPreferences(name, Context.MODE_PRIVATE);
		long value = prefs.getLong(key,  defaultValue);
		return value;
	}
	AdController delegate;
	/**
	 * The argument is cast to AdController here, so any other type throws ClassCastException at
	 * construction.
	 */
	public PrefsHelper(Object delegate) {
	    this.delegate = (AdController) delegate;
	}
	
	/**
	 * Leaves delegate null; submitReport needs an instance built with a delegate.
	 */
	public PrefsHelper() {
	}


	public void submitReport(ReportEvent event) {
	    // Casts the event's name, JS event and web view fields to the types dispatch takes. A
	    // field of another type throws ClassCastException.
	    delegate.dispatch((String)event.eventName,(WebViewJsEvent)event.jsEvent,(WebView) event.webView);
	    
	}
	
}
