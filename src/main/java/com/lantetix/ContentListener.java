package com.lantetix;

import com.lantetix.webview.PageFinishedListener;

/**
 * Ends the pull-to-refresh once the wall page has finished loading.
 */
final class ContentListener implements PageFinishedListener {
	private RGActivity activity;

	ContentListener(RGActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onPageFinished() {
		if (activity.webContainer != null) {
			activity.webContainer.finishRefresh();
		}
	}
}
