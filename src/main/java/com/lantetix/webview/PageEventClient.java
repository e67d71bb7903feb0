/*
 * Turns WebView page-load callbacks into JavaScript events on the shared RefreshContentHolder. The
 * loadingFinished and redirect flags span these callbacks, so a finish that follows a redirect is
 * not treated as final. Views are told apart by id: view 100 checks the final URL, and view 200
 * gets a check script injected.
 */
package com.lantetix.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.lantetix.systeminfo.RgLogger;
import com.lantetix.utils.WebViewJsEvent;

final class PageEventClient extends WebViewClient {
	private RefreshContentHolder controller;

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url){
		// a new load before the previous one finished counts as a redirect
		if(!controller.loadingFinished){
			controller.redirect = true;
		}
		controller.loadingFinished = false;
		RgLogger.debug("System.out", url);
		Uri uri = Uri.parse(url);
		// URLs with the amsg scheme are forwarded as events, and returning true stops the WebView
		// from loading them.
		if (uri.getScheme().equals("amsg")){
			RgLogger.debug("System.out", "100");
			controller.sendJsEvent(url,WebViewJsEvent.GETAMSG_WEBVIEW_JS,controller.getJsCallback());
			return true;
		}
		return false;
	}
	
	@Override
	public final void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		controller.loadingFinished = false;
	}

	@Override
	public final void onPageFinished(WebView view, String url) {
		RgLogger.debug("onPageFinished"+Integer.toString(view.getId())+":"+url);
		controller.onLoadEnded();
		if(view.getId()==100){
			if (controller.pageFinishedListener != null){
				controller.pageFinishedListener.onPageFinished();
			}
		}
		if(view.getId()==200){
			// The !! turns window.AD_Notify into a true or false value for checkJs.
			view.loadUrl(
					"javascript:window.adCheckJs.checkJs(!!window['AD_Notify']);");
		}
		RgLogger.debug("onPageFinished in");
		if(!controller.redirect){
			controller.loadingFinished = true;
		}
		// The else branch clears a flagged redirect so that the next finish can count as final.
		if (controller.loadingFinished&&!controller.redirect) {
			RgLogger.debug(Integer.toString(view.getId()));
			RgLogger.debug("onPageFinished");
			Uri uri = Uri.parse(url);
			if (view.getId() == 100) {
				// A final URL on view 100 with no host is reported as a failure; any other final
				// URL clears pendingRequest.
				if (uri.getHost() == null) {
						controller.sendJsEvent(url, WebViewJsEvent.FAILED_WEBVIEW_JS,
								controller.getJsCallback());
				} else {
					controller.pendingRequest = null;
				}
			}
		} else {
			controller.redirect = false;
		}
	}

	@Override
	public final void onReceivedError(
		WebView webView,
		int errorCode,
		String description,
		String failingUrl) {
		RgLogger.debug(Integer.toString(webView.getId()));
		RgLogger.debug(
			"failed: "
			+ failingUrl
			+ ", error code: "
			+ errorCode
			+ " ["
			+ description
			+ "]"
		);
		controller.onLoadEnded();
		Uri uri = Uri.parse(failingUrl);
		if (uri.getScheme() == null) {
			controller.sendJsEvent(failingUrl, WebViewJsEvent.FAILED_WEBVIEW_JS, controller.getJsCallback());
		} 
		else{
			// Failed amsg loads are not reported as failures.
			if(!uri.getScheme().equals("amsg")){	
				controller.sendJsEvent(failingUrl,WebViewJsEvent.FAILED_WEBVIEW_JS, controller.getJsCallback());
			}
		}
		super.onReceivedError(webView, errorCode, description, failingUrl);
	}

	PageEventClient(RefreshContentHolder controller) {
		this.controller = controller;
	}
}
