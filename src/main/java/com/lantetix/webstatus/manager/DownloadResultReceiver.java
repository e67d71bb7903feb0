/*
 * Broadcast receiver that turns download-result broadcasts into DownloadStatusManager work: it
 * reads the status, adid and progress extras, ignores empty ids, and queues a handler message for
 * each known status, except code 5, which calls notifyInstallComplete directly instead of
 * queueing; unknown codes are ignored.
 */
package com.lantetix.webstatus.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.HashMap;

final class DownloadResultReceiver extends BroadcastReceiver {
	private DownloadStatusManager manager = null;
	
	DownloadResultReceiver(DownloadStatusManager manager) {
		this.manager = manager;
	}
	
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.lantetix.download.result.message")) {
			// Missing status or progress extras default to 0, so a broadcast with no status is
			// handled as a failure.
			int code = intent.getIntExtra("status", 0);
			String id = intent.getStringExtra("adid");
			int progress = intent.getIntExtra("progress", 0);
			if (!TextUtils.isEmpty(id)) {
				if (code == 0) {
					// 下载失败
					manager.sendMessage(DownloadStatusManager.MSG_ERROR, id);
				} else if (code == 1) {
					// 下载成功
					manager.sendMessage(DownloadStatusManager.MSG_COMPLETE, id);
				} else if (code == 3) {
					// 正在下载
					manager.sendMessage(DownloadStatusManager.MSG_START, id);
				} else if (code == 2) {
					// 等待下载
					manager.sendMessage(DownloadStatusManager.MSG_PAUSE, id);
				} else if (code == 4) {
					// Progress needs both id and value, so they travel in one map whose keys id
					// and pro StatusHandler reads back.
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("id", id);
					map.put("pro", progress);
					// 下载进度
					manager.sendMessage(DownloadStatusManager.MSG_PROGRESS, map);
				} else if (code == 5) {
					manager.notifyInstallComplete(id);
				} else if (code == 6) {
					// 暂停下载
					manager.sendMessage(DownloadStatusManager.MSG_WAIT, id);
				}
			}
		}
	}
	
}
