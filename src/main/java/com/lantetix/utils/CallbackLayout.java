/*
 * A RelativeLayout that keeps its Context and an optional PrefsHelper, and turns reportEvent calls
 * into ReportEvent objects for that helper's submitReport; nothing is reported until setListener
 * supplies a non-null helper.
 */
package com.lantetix.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.lantetix.reportinfo.utils.ReportEvent;

public class CallbackLayout extends RelativeLayout {
	protected Context context = null;
	
	/**
	 * Null until setListener is called; reportEvent checks it on each call, so setting it back to
	 * null silently stops reporting.
	 */
	private PrefsHelper listener = null;
	
	public CallbackLayout(Context context) {
		super(context);
		this.context = context;
	}
	
	private CallbackLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
        this.context = context;
    }

	public final void setListener(PrefsHelper listener) {
		this.listener = listener;
	}
	
	private void clearListener() {
		this.listener = null;
	}
	
	public final void reportEvent(Object jsEvent, Object eventName, Object webView) {
		if (listener != null) {
			// ReportEvent takes eventName before jsEvent, the reverse of this method's parameter order.
			listener.submitReport(new ReportEvent(eventName, jsEvent, webView));
		}
	}
}
