package com.lantetix.webview;

/**
 * Called by PullRefreshLayout when a pull past the header is released.
 */
public interface RefreshCallback {
	void onRefresh();
}
