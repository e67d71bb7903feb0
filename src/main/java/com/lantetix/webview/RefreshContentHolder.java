package com.lantetix.webview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lantetix.utils.CallbackLayout;
import com.lantetix.utils.WebViewJsEvent;

/**
 * The wall's content view: the wall page in web view 100, the same page in the hidden web view
 * 200 where adCheckJs checks that it is the wall, an image container above them and a loading
 * placeholder. Page events go through CallbackLayout to the controller.
 */
public final class RefreshContentHolder extends CallbackLayout {

	/** holds imageView; hidden until an image arrives */
	public LinearLayout container;
	public ImageView imageView;
	/** shown while the page or image is on its way */
	public View placeholder;
	public Bitmap bitmap;
	public boolean initialized = false;

	boolean loadingFinished = false;
	boolean redirect = false;
	PageFinishedListener pageFinishedListener;
	/** the address being loaded, cleared when web view 100 has loaded it */
	String pendingRequest;

	private TouchWebView primaryWebView;
	private TouchWebView secondaryWebView;

	public RefreshContentHolder(Context context) {
		super(context);
	}

	public final void init(Activity activity) {
		container = new LinearLayout(activity);
		container.setId(300);
		container.setVisibility(View.GONE);
		imageView = new ImageView(activity);
		container.addView(imageView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		RelativeLayout.LayoutParams top = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		top.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		addView(container, top);

		primaryWebView = newWebView(activity, 100);
		secondaryWebView = newWebView(activity, 200);
		secondaryWebView.setVisibility(View.GONE);
		secondaryWebView.addJavascriptInterface(new JsCallbackHandler(this), "adCheckJs");

		TextView loadingText = new TextView(activity);
		loadingText.setText("加载中...");
		loadingText.setTextColor(Color.DKGRAY);
		RelativeLayout.LayoutParams center = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		center.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(loadingText, center);
		placeholder = loadingText;
		initialized = true;
	}

	private TouchWebView newWebView(Activity activity, int id) {
		TouchWebView webView = new TouchWebView(activity);
		webView.setId(id);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new PageEventClient(this));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.BELOW, container.getId());
		addView(webView, params);
		return webView;
	}

	/**
	 * Loads the wall page into both web views.
	 */
	public final void loadPage(String url) {
		pendingRequest = url;
		placeholder.setVisibility(View.VISIBLE);
		primaryWebView.loadUrl(url);
		secondaryWebView.loadUrl(url);
	}

	public final void setContentListener(PageFinishedListener listener) {
		pageFinishedListener = listener;
	}

	public final TouchWebView getPrimaryWebView() {
		return primaryWebView;
	}

	public final TouchWebView getSecondaryWebView() {
		return secondaryWebView;
	}

	final WebView getJsCallback() {
		return primaryWebView;
	}

	final void sendJsEvent(String url, WebViewJsEvent event, WebView webView) {
		reportEvent(event, url, webView);
	}

	final void onLoadEnded() {
		placeholder.setVisibility(View.GONE);
	}

	/**
	 * Takes the web views out of the layout and destroys them.
	 */
	public final void detach() {
		removeAllViews();
		for (WebView webView : new WebView[] { primaryWebView, secondaryWebView }) {
			if (webView != null) {
				webView.stopLoading();
				webView.destroy();
			}
		}
	}

	/**
	 * Drops this view's reference to the image; the image view keeps what it shows.
	 */
	public final void release() {
		bitmap = null;
	}
}
