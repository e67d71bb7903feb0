package com.lantetix.utils;

import java.io.InputStream;

import com.lantetix.meta.ConfigItem;
import com.lantetix.network.HttpClient;
import com.lantetix.network.MetaParser;
import com.lantetix.systeminfo.RgLogger;

/**
 * This runs on its own thread for action 6. A result with a code follows the same rules as
 * ConsumeTask.
 */
final class QueryTask implements Runnable {
	
	private PointsManager owner; 	
		
    QueryTask(PointsManager instance) {
    	owner = instance;
    }

    public final void run() {
		try {
			String itgl = owner.getItglAddr();
			String url = owner.performRequest(itgl, 6);
			InputStream ins = HttpClient.openStream(url);
			new MetaParser();
			ConfigItem mGetPointsItem = MetaParser.parseMeta(ins);
			ins.close();
			if (mGetPointsItem == null) {
				owner.postRequestResult(6, false, 0, "网络错误");
				return ;
			}
			RgLogger.debug("mGetPointsItem" + mGetPointsItem.getPoints());
			if (mGetPointsItem.getCode() != null) {
			    String tmp = SdkUtils.errorMessageForCode(mGetPointsItem.getCode());
				if (tmp != null) {
					owner.postRequestResult(6, false, 0, tmp);
					return ;
				}
				// success
				if (mGetPointsItem == null || mGetPointsItem.getPoints() == null
						|| mGetPointsItem.getPoints().equals("")) {
				    owner.postRequestResult(6, false, 0, "网络错误");
				} else {
					// Non-numeric points throw NumberFormatException, which the catch below
					// reports as a network error.
					owner.postRequestResult(6, true, Long.parseLong(mGetPointsItem.getPoints()), "查询成功");
				}
			} else {
				owner.postRequestResult(6, false, 0, "网络错误");
			}
		} catch (Exception e) {
		    // Catching Exception here also covers parse failures, and all of them are posted as
		    // "network error".
		    owner.postRequestResult(6, false, 0, "网络错误");
		    RgLogger.logException(e);
		}
		
	}
}
