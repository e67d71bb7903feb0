/*
 * Handler that receives the messages DownloadStatusManager.sendMessage posts and maps each code to
 * the matching notify call on that manager, so the web view update runs on this handler's Looper
 * thread. Messages with an empty id are dropped, and codes not listed have no effect.
 */
package com.lantetix.webstatus.manager;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.util.HashMap;

final class StatusHandler extends Handler {
	private DownloadStatusManager manager = null;
	
	StatusHandler(DownloadStatusManager manager) {
		this.manager = manager;
	}
	
	public void handleMessage(Message msg) {
		String id = null;
		switch (msg.what) {
			// 下载失败
			case DownloadStatusManager.MSG_ERROR:
				id = (String) msg.obj;
				if (!TextUtils.isEmpty(id)) {
					manager.notifyDownloadError(id);
				}
				break;
			// 下载成功
			case DownloadStatusManager.MSG_COMPLETE:
				id = (String) msg.obj;
				if (!TextUtils.isEmpty(id)) {
					manager.notifyDownloadComplete(id);
				}
				break;
			// 下载进度
			case DownloadStatusManager.MSG_PROGRESS:
				// Unchecked cast: a progress message must carry the map built by
				// DownloadResultReceiver, a String under id and an Integer under pro.
				HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
				if (map != null) {
					String imgId = (String) map.get("id");
					// Unboxing throws NullPointerException if pro is missing; unlike the other
					// cases, the id is not checked for emptiness here.
					int progress = (Integer) map.get("pro");
					manager.sendProgress(imgId, progress);
				}
				break;
			// 启动下载
			case DownloadStatusManager.MSG_START:
				id = (String) msg.obj;
				if (!TextUtils.isEmpty(id)) {
					manager.notifyDownloadStart(id);
				}
				break;
			// 等待下载
			case DownloadStatusManager.MSG_PAUSE:
				// MSG_PAUSE goes to notifyDownloadPause and MSG_WAIT to notifyDownloadWait. This
				// matches receiver codes 2 and 6.
				id = (String) msg.obj;
				if (!TextUtils.isEmpty(id)) {
					manager.notifyDownloadPause(id);
				}
				break;
			// 暂停下载
			case DownloadStatusManager.MSG_WAIT:
				id = (String) msg.obj;
				if (!TextUtils.isEmpty(id)) {
					manager.notifyDownloadWait(id);
				}
				break;
		}
	}
}
