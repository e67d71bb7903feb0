/*
 * Runs on the background thread that PointsManager.loadConfig starts. It decodes the stored config
 * address, builds the request URL with the owner's app id and mode, then fetches and parses the
 * response. The outcome goes back through postConfigResult.
 */
package com.lantetix.utils;

import java.io.IOException;
import java.io.InputStream;

import com.lantetix.meta.ConfigItem;
import com.lantetix.network.ConfigParser;
import com.lantetix.network.HttpClient;
import com.lantetix.systeminfo.RgLogger;
import com.lantetix.webstatus.manager.DownloadStatusManager;

final class ConfigTask implements Runnable {

	private PointsManager owner;

	ConfigTask(PointsManager points) {
		owner = points;
	}
	
	public final void run() {
		String msg = null;
		try {
			byte[] buff = DownloadStatusManager.decodeBase64(SdkUtils.configUrl);
			String configAddress = new String(buff);
			String url = SdkUtils.buildUrl(owner.context, configAddress, owner.appId, owner.devMode);
			RgLogger.debug("configurl:" + url);
			InputStream ins = HttpClient.openStream(url);
			ConfigItem configItem = ConfigParser.parseConfig(ins);
			ins.close();
			if (configItem == null) {
				RgLogger.debug("configItem is null");
				msg = "其他错误";
				owner.postConfigResult(false, msg, null);
				return ;
			}
			// A null item or a null code both report 'other error' with no item. A code that maps
			// to an error message reports failure but keeps the item, so onConfigLoaded can turn
			// its code into a number.
			if (configItem.getCode() != null) {
			    String errorMessage = SdkUtils.errorMessageForCode(configItem.getCode());
				if (errorMessage != null) {
					msg = errorMessage;
					owner.postConfigResult(false, msg, configItem);
					return ;
				}
				owner.postConfigResult(true, "获取配置成功", configItem);
			} else {
				msg = "其他错误";
				owner.postConfigResult(false, msg, null);
				return ;
			}
		} catch (IOException e) {
		    owner.postConfigResult(false, "网络错误", null);
		}
	}
}
