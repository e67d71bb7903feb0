package com.lantetix.webview;

/**
 * Told by PageEventClient when the wall page (web view 100) has finished loading.
 */
public interface PageFinishedListener {
	void onPageFinished();
}
