/*
 * Builds each start report's URL from the Base64 config address, the device query string, the app
 * id and the type. It sends the reports on a single worker thread, so they go out in call order.
 * Type 1 is parsed as a ReportConfig and the rest as a ReportData; in both cases the code is only
 * logged and the stream closed.
 */
package com.lantetix.reportinfo.manager;

import android.content.Context;

import com.lantetix.reportinfo.data.ReportConfig;
import com.lantetix.reportinfo.data.ReportData;
import com.lantetix.reportinfo.http.HttpRequester;
import com.lantetix.systeminfo.DeviceInfoProvider;
import com.lantetix.systeminfo.RgLogger;
import com.lantetix.utils.PointsManager;
import com.lantetix.utils.SdkUtils;
import com.lantetix.webstatus.manager.DownloadStatusManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the start reports to the config address's "/report", one after the other on a worker
 * thread. Report 1 is answered with a ReportConfig, the others with a ReportData.
 */
public final class ReportEventSender {

	private static ReportEventSender instance = null;

	private Context context;
	private String appId;
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	private ReportEventSender(Context context) {
		this.context = context;
	}

	/**
	 * One shared instance; each call overwrites appId, so reports built afterwards use the latest
	 * caller's id.
	 */
	public static synchronized ReportEventSender getInstance(Context context, String appId) {
		if (instance == null) {
			instance = new ReportEventSender(context);
		}
		instance.appId = appId;
		return instance;
	}

	public final void report(final int type) {
		// Built on the calling thread, so the app id and device data are those at call time. The
		// query string is joined directly before app_id, so it has to end with "&" for the URL to
		// be well formed.
		final String url = new String(DownloadStatusManager.decodeBase64(SdkUtils.configUrl)) + "/report?"
				+ DeviceInfoProvider.getInstance(context).getQueryString()
				+ "app_id=" + URLEncoder.encode(appId) + "&type=" + type;
		executor.submit(new Runnable() {
			public void run() {
				InputStream stream = HttpRequester.request(context, url);
				// A null stream means no network or a failed request; the report is only logged,
				// not sent again.
				if (stream == null) {
					RgLogger.debug("上报失败:" + type);
				} else if (type == 1) {
					ReportConfig config = PointsManager.parseReportConfig(stream);
					RgLogger.debug("上报" + type + ":" + config.getCode());
				} else {
					ReportData data = PointsManager.parseReport(stream);
					RgLogger.debug("上报" + type + ":" + data.getCode());
				}
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
					}
				}
			}
		});
	}
}
