/*
 * Sends one activation report by requesting the task's URL and parsing the reply, retrying when no
 * reply arrives. The owning DownloadReporter supplies the shared Context and runs the task on its
 * thread pool.
 */
package com.lantetix.download;

import com.lantetix.reportinfo.data.ReportData;
import com.lantetix.reportinfo.http.HttpRequester;
import com.lantetix.systeminfo.RgLogger;
import com.lantetix.utils.PointsManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * 激活上报任务
 * 
 *
 */
final class ActivateReportTask implements Runnable {
	
	/**
	 * 父组件
	 */
	private DownloadReporter owner;
	
	/**
	 * 上报地址
	 */
	private String url;

	ActivateReportTask(DownloadReporter downloadReporter, String url) {
		owner = downloadReporter;
		this.url = url;
	}

	@Override
	public final void run() {
		InputStream stream ;
		int retryIndex = 0;
		// Attempts run while retryIndex is 0 through 30, so there are at most 31 requests. A null
		// stream waits one second before the next try, while an exception retries at once.
		while (retryIndex <= 10 * 3) {
			try {
				// Checked on every attempt because setContext can replace or clear the shared
				// context while the task is retrying.
				if (owner.context == null) return;
				stream = HttpRequester.request(owner.context, url);
				if (stream == null) { 
					Thread.sleep(1 * 1000); 
				} else {
					ReportData response = PointsManager.parseReport(stream);
					try {
						stream.close();
					} catch (IOException e) {
					}
					if (response != null) {
						int code = response.getCode();
						if (code == 0) {
							RgLogger.debug("激活上报成功");
						}
					}
					// Any non-null stream ends the task, even when the reply cannot be parsed or
					// its code is not 0.
					return;
				}
				retryIndex++;
			} catch (Exception e) {
				e.printStackTrace();
				retryIndex++;
			}
		}
	}

}
