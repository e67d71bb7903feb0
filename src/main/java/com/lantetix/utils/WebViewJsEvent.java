/*
 * Four event constants. parseByName throws IllegalArgumentException for unknown names, and
 * copyValues returns a fresh array copy.
 */
package com.lantetix.utils;

public enum WebViewJsEvent {

	SUCCESS_WEBVIEW_JS,FAILED_WEBVIEW_JS,GETAMSG_WEBVIEW_JS,CLOSE_WEBVIEW_JS;

	private static WebViewJsEvent parseByName(String name) 
	{
		return Enum.valueOf(WebViewJsEvent.class, name);
	}
	
	public static WebViewJsEvent[] copyValues()
	{
		return values().clone();
	}
}
