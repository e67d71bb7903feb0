/*
 * Sends one package-mismatch report and logs success when the reply code is 0. Unlike the
 * activation task, it does not retry.
 */
package com.lantetix.download;

import com.lantetix.reportinfo.data.ReportData;
import com.lantetix.reportinfo.http.HttpRequester;
import com.lantetix.systeminfo.RgLogger;
import com.lantetix.utils.PointsManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * 包名上报任务
 * 
 *
 */
final class PackageErrorReportTask implements Runnable {
	
	/**
	 * 父组件
	 */
	private DownloadReporter owner;
	
	/**
	 * 上报地址
	 */
	private String url;

	PackageErrorReportTask(DownloadReporter downloadReporter, String url) {
		owner = downloadReporter;
		this.url = url;
	}

	@Override
	public final void run() {
		// Skips the request when the shared context has been cleared.
		if(owner.context == null)return;
		InputStream stream = HttpRequester.request(owner.context, url);
		// A null stream ends the task silently. Otherwise the stream is closed after parsing, and
		// close failures are ignored.
		if (stream != null) {
			ReportData response = PointsManager.parseReport(stream);
			try {
				stream.close();
			} catch (IOException e) {
			}
			if (response != null) {
				int code = response.getCode();
				if (code == 0) {
					RgLogger.debug("包名错误汇报成功");
				}
			}
		}
	}

}
