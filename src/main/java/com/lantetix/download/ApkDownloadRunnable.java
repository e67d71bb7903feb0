/*
 * Runs one ApkDownloadTask on a worker thread: it calls start, then download, retrying up to 20
 * times one second apart while download returns 1. A pause ends the loop early. The final code (0
 * success, 1 failure, 2 paused) picks the status passed to updateStatus, and a success also hands
 * the file to the file manager and installs it. In every case the notification is cancelled, the
 * task is finished and the service drops it from its queue.
 */
package com.lantetix.download;

import com.lantetix.systeminfo.RgLogger;

/**
 * 下载任务
 * 
 */

final class ApkDownloadRunnable implements Runnable {
	private ApkDownloadTask downloadTask;

	ApkDownloadRunnable(ApkDownloadTask downloadTask) {
		this.downloadTask = downloadTask;
	}

	@Override
	public final void run() {
		downloadTask.stopped = false;
		int result = -1;
		
		try {
			downloadTask.start();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		// Only a return of 1 repeats the loop; any other code ends it. The retryCount limit of 20
		// reads a field this loop never resets.
		while ((result = downloadTask.download()) == 1 && downloadTask.retryCount < 20) {
			// The pause flag is checked only after a failed attempt, and turns that attempt's
			// result into 2.
			if(downloadTask.paused)
			{
				result = 2;
				break;
			}
			downloadTask.retryCount++;
			// 每隔1秒去下载一次
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (result == 1) {
			downloadTask.updateStatus(0, 0);
			RgLogger.debug("adid="+downloadTask.downloadItem.getId()+":下载失败");
		} else if(result==2)
		{
			downloadTask.updateStatus(2, 0);
			RgLogger.debug("adid="+downloadTask.downloadItem.getId()+":下载暂停");
		}
		else if (result == 0) {
			RgLogger.debug("adid="+downloadTask.downloadItem.getId()+":下载成功");
			downloadTask.updateStatus(1, 0);

			String filePath = downloadTask.fileManager.getFilePath(downloadTask.downloadItem);
			// 下载成功回调
			downloadTask.fileManager.onDownloadComplete(downloadTask.downloadItem);
			downloadTask.install(filePath, downloadTask.downloadItem.getPackageName());
		}
		
		downloadTask.notificationManager.cancel(downloadTask.notificationId);
		downloadTask.finish();
		
		// 完成后移出内存中的队列
		downloadTask.service.removeTask(downloadTask.downloadItem.getId());
	}
}
