/*
 * Handles package-installed broadcasts. When the package has a pending entry with an ad id, it
 * launches the app, broadcasts status 5 for that ad id and removes the ad id from
 * RGDownloadService.statusMap. When the session id, app id and device uuid2 are also present, it
 * builds an activation report and submits it through the owning DownloadReporter.
 */
package com.lantetix.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lantetix.systeminfo.DeviceInfoProvider;

import java.util.Map;

/**
 * 应用安装监听广播
 * 
 *
 */
final class PackageAddedReceiver extends BroadcastReceiver {
	/**
	 * 父组件
	 */
	private DownloadReporter owner;

	PackageAddedReceiver(DownloadReporter downloadReporter) {
		owner = downloadReporter;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
			// For a package: URI, the scheme-specific part is the package name itself.
			String packageName = intent.getData().getSchemeSpecificPart();
			if (TextUtils.isEmpty(packageName)) return;
			//提示存在可拉起的任务
			PendingInstall downloadEntity = owner.pendingInstalls.get(packageName);
			if (downloadEntity != null && !TextUtils.isEmpty(downloadEntity.adId)) {
				owner.launchPackage(packageName);
				Intent statusIntent = new Intent("com.lantetix.download.result.message");
				statusIntent.putExtra("status", 5);
				statusIntent.putExtra("adid", downloadEntity.adId);
				RGDownloadService.statusMap.remove(downloadEntity.adId);
				// Sent with the reporter's shared context rather than the receiver's context
				// argument.
				owner.context.sendBroadcast(statusIntent);
			}
			
			DeviceInfoProvider deviceInfoProvider = DeviceInfoProvider.getInstance(context);
			Map<String, String> deviceIdsMap = deviceInfoProvider.getDeviceIds();
			String uuid2 = deviceIdsMap.get("uuid2");
			// Activation needs the ad id, session id and app id of the entry plus the device
			// uuid2; if any is empty, no report is sent.
			if (downloadEntity != null && !TextUtils.isEmpty(downloadEntity.adId) 
					&& !TextUtils.isEmpty(downloadEntity.sessionId) && !TextUtils.isEmpty(downloadEntity.appId)
					&& !TextUtils.isEmpty(uuid2) ) {
				String adId = downloadEntity.adId;
				String appId = downloadEntity.appId;
				String sessionId = downloadEntity.sessionId;
				// The time in seconds feeds both encryptParams and the aderTimestamp parameter, so
				// the two carry the same value.
				long timestamp = System.currentTimeMillis() / 1000;
				String mid = owner.encryptParams(adId, appId, uuid2, sessionId, timestamp);
				String reportUrl = owner.buildReportUrl(mid, adId, appId, sessionId, String.valueOf(timestamp), downloadEntity.adMode);
				
				//提交上报
				owner.submitActivateReport(reportUrl);
			}
		} 
	}
}
