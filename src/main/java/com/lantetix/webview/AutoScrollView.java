/*
 * Posts a ScrollRunnable on a Handler to scroll a view toward the bottom of a content view; the
 * ScrollView subclass adds nothing else.
 */
package com.lantetix.webview;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/** 
 * 可通过Handler延后滚动到内容底部附近的ScrollView
 */
public final class AutoScrollView extends ScrollView {

	private AutoScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	private AutoScrollView(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
	}
	
	private AutoScrollView(Context context) {
		super(context);
	}

	/**
	 * 延后执行滚动，滚动到距内容底部offset的位置
	 */
	private static void postScroll(final View scrollView, final View contentView, final int offset) {
		   // The Handler binds to the calling thread's Looper, so the scroll runs later on that
		   // thread, which must have one.
		   Handler handler =  new Handler();
		   handler.post(new ScrollRunnable(scrollView,contentView,offset));
	}
}
