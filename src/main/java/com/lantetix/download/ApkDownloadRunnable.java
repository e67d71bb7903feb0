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
		int c = -1;
		
		try {
			ApkDownloadTask.access$000(downloadTask);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		while ((c = downloadTask.download()) == 1 && downloadTask.retryCount < 20) {
			if(downloadTask.paused)
			{
				c = 2;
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
		if (c == 1) {
			ApkDownloadTask.access$400(downloadTask, 0, 0);
			RgLogger.debug("adid="+downloadTask.downloadItem.getId()+":下载失败");
		} else if(c==2)
		{
			ApkDownloadTask.access$400(downloadTask, 2, 0);
			RgLogger.debug("adid="+downloadTask.downloadItem.getId()+":下载暂停");
		}
		else if (c == 0) {
			RgLogger.debug("adid="+downloadTask.downloadItem.getId()+":下载成功");
			ApkDownloadTask.access$400(downloadTask, 1, 0);

			String filePath = downloadTask.fileManager.getFilePath(downloadTask.downloadItem);
			// 下载成功回调
			downloadTask.listener.onDownloadComplete(downloadTask.downloadItem);
			ApkDownloadTask.access$800(downloadTask, filePath, downloadTask.downloadItem.getPackageName());
		}
		
		downloadTask.notificationManager.cancel(downloadTask.notificationId);
		ApkDownloadTask.access$1100(downloadTask);
		
		// 完成后移出内存中的队列
		downloadTask.service.removeTask(downloadTask.downloadItem.getId());
	}
}
