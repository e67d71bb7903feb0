/*
 * Click handler that closes the RGActivity passed to it by calling finish; RGActivity attaches it
 * to the title bar's back button.
 */
package com.lantetix;

import android.view.View;
import android.view.View.OnClickListener;

/***
 * Button点击事件监听;
 */
final class CloseClickListener implements OnClickListener {

	private RGActivity activity;

	CloseClickListener(RGActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final View v) {
		// 结束本界面
		activity.finish();
	}
}
