/*
 * A WebView that keeps WebView's own touch handling; PullRefreshLayout reads its scroll position
 * to decide interception.
 */
package com.lantetix.webview;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * 触摸事件直接交给父类处理的webview
 */
public final class TouchWebView extends WebView {

	public TouchWebView(Context context) {
		super(context);
	}

	@Override
	public final boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(ev);
	}
}
