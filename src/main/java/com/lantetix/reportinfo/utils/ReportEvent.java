package com.lantetix.reportinfo.utils;

/**
 * One page event on its way from CallbackLayout to PrefsHelper.submitReport.
 */
public final class ReportEvent {
	public Object eventName;
	public Object jsEvent;
	public Object webView;

	public ReportEvent(Object eventName, Object jsEvent, Object webView) {
		this.eventName = eventName;
		this.jsEvent = jsEvent;
		this.webView = webView;
	}
}
