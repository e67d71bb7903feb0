/*
 * Performs a spend request on the background thread that PointsManager.consume starts. It resolves
 * the points server address, builds the /consume URL, parses the reply and posts the result to the
 * listener through postRequestResult. The posted amount is 0 on every path for this action.
 */
package com.lantetix.utils;

import java.io.IOException;
import java.io.InputStream;

import com.lantetix.meta.ConfigItem;
import com.lantetix.network.HttpClient;
import com.lantetix.network.MetaParser;
import com.lantetix.systeminfo.RgLogger;

final class ConsumeTask implements Runnable {
		
		private PointsManager owner;
		
	    ConsumeTask(PointsManager instance) {
	    	owner = instance;
	    }

	    public final void run() {
			try {
				String itgl = owner.getItglAddr();
				String url = owner.performRequest(itgl, PointsManager.CONSUME_ACTION);
				InputStream ins = HttpClient.openStream(url);
				ConfigItem consumeItem = MetaParser.parseMeta(ins);
				ins.close();
				if (consumeItem == null) {
					owner.postRequestResult(PointsManager.CONSUME_ACTION, false, 0, "网络错误");
					return;
				}
				// Success needs a code with no mapped error message and a non-empty points field.
				// A missing code, an empty points value or a null parse all report the
				// network-error message.
				if (consumeItem.getCode() != null) {
				    String errorMessage = SdkUtils.errorMessageForCode(consumeItem.getCode());
					if (errorMessage != null) {
						owner.postRequestResult(PointsManager.CONSUME_ACTION, false, 0, errorMessage);
						return ;
					}
					// success
					if (consumeItem == null || consumeItem.getPoints() == null
							|| consumeItem.getPoints().equals("")) {
						owner.postRequestResult(PointsManager.CONSUME_ACTION, false, 0, "网络错误");
					} else {
						owner.postRequestResult(PointsManager.CONSUME_ACTION, true, 0, "消费成功");
					}
				} else {
					owner.postRequestResult(PointsManager.CONSUME_ACTION, false, 0, "网络错误");
				}
			} catch (IOException e) {
				owner.postRequestResult(PointsManager.CONSUME_ACTION, false, 0, "网络错误");
				RgLogger.logException(e);
			}
	    }
	}
