/*
 * Pull-to-refresh callback for RGActivity: it calls the controller's refresh only when the
 * container is actually refreshing, a content view exists, the controller is not null after
 * onDestroy, and no load is already in progress.
 */
package com.lantetix;

import com.lantetix.systeminfo.RgLogger;
import com.lantetix.webview.PullRefreshLayout;
import com.lantetix.webview.RefreshCallback;

final class RefreshListener implements RefreshCallback {
	private RGActivity activity;

	RefreshListener(RGActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onRefresh() {
		// The loading check keeps repeated pulls from starting overlapping loads.
		if (activity.webContainer.refreshState == PullRefreshLayout.STATE_REFRESHING && activity.webContainer.contentHolder != null && activity.controller != null && !activity.controller.loading) {
			RgLogger.debug("refresh requestAdInfo");
			activity.controller.refresh();
		}
	}
}
