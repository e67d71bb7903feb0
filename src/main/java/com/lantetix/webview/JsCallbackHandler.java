/*
 * Receives a page-script result as text and reports a failed-script event through the shared
 * RefreshContentHolder when the result is false.
 */
package com.lantetix.webview;

import android.webkit.JavascriptInterface;

import com.lantetix.systeminfo.RgLogger;
import com.lantetix.utils.WebViewJsEvent;

final class JsCallbackHandler {
	private RefreshContentHolder controller;

	@JavascriptInterface
	public void checkJs(String error){
		RgLogger.debug("onPageFinished:"+error);
		// The injected script sends its boolean as the text "true" or "false".
		if(error.equals("false")) {
			controller.sendJsEvent("",WebViewJsEvent.FAILED_WEBVIEW_JS,controller.getJsCallback());
		}
		return;
	}

	JsCallbackHandler(RefreshContentHolder controller) {
		this.controller = controller;
	}
}
