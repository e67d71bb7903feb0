/*
 * Scrolls a view so that its bottom sits offset pixels above the bottom of a content view.
 */
package com.lantetix.webview;

import android.view.View;

/**
 * 将滚动视图滚动到内容高度减去视图高度和偏移量的位置
 */
final class ScrollRunnable implements Runnable {
	
	private View scrollView;
	private View contentView;
	private int offset;
	
	ScrollRunnable(View scrollView, View contentView, int offset) {
		this.scrollView = scrollView;
		this.contentView = contentView;
		this.offset = offset;
	}
	
	@Override
	public final void run() {
		//防止空指针
		if (scrollView == null || contentView == null) {
			return;
		}
		// With content 1000, view 400 and offset 100 the result is 500; a result below 0 scrolls
		// to the top.
		int off = contentView.getMeasuredHeight() - scrollView.getHeight() - offset;
		if (off < 0) {
			off = 0;
		}
		
		scrollView.scrollTo(0, off);
		scrollView.invalidate();
	}
}
