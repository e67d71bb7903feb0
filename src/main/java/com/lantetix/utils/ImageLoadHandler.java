/*
 * Handler bound to an AdController that, on message 255, decodes the Base64 image in
 * CacheStore.encodedImage into the ad view's bitmap, shows it, swaps the placeholder for the
 * container and then calls release on the view.
 */
package com.lantetix.utils;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.lantetix.systeminfo.CacheStore;
import com.lantetix.webstatus.manager.DownloadStatusManager;

final class ImageLoadHandler extends Handler {
	private AdController owner = null;
	
	ImageLoadHandler(AdController controller) {
		owner = controller;
	}
	
	public void handleMessage(Message msg) {
		switch (msg.what) {
			// 处理返回得到的ui请求图片数据
			case 255:
				// Drops any further queued 255 messages, so the image is decoded once even if
				// several arrive together.
				removeMessages(msg.what);
				if (owner.adView != null && owner.adView.container != null) {
					byte[] data = DownloadStatusManager.decodeBase64(CacheStore.encodedImage);
					owner.adView.bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					owner.adView.imageView.setImageBitmap(owner.adView.bitmap);
					owner.adView.container.setVisibility(View.VISIBLE);
					owner.adView.placeholder.setVisibility(View.GONE);
					owner.adView.release();
				}
				break;
		}
	}
}
