/*
 * Performs a points balance query on the background thread that PointsManager.query starts. It
 * builds the /query URL from the stored server address, parses the reply, and posts the balance or
 * an error to the listener through postRequestResult.
 */
package com.lantetix.utils;

import java.io.InputStream;

import com.lantetix.meta.ConfigItem;
import com.lantetix.network.HttpClient;
import com.lantetix.network.MetaParser;
import com.lantetix.systeminfo.RgLogger;

final class QueryTask implements Runnable {
	
	private PointsManager owner; 	
		
    QueryTask(PointsManager instance) {
    	owner = instance;
    }

    public final void run() {
		try {
			String itgl = owner.getItglAddr();
			String url = owner.performRequest(itgl, PointsManager.QUERY_ACTION);
			InputStream ins = HttpClient.openStream(url);
			ConfigItem pointsItem = MetaParser.parseMeta(ins);
			ins.close();
			if (pointsItem == null) {
				owner.postRequestResult(PointsManager.QUERY_ACTION, false, 0, "网络错误");
				return ;
			}
			RgLogger.debug("pointsItem" + pointsItem.getPoints());
			// A code with no mapped error message plus a non-empty points value counts as success;
			// e.g. points "120" posts success with 120.
			if (pointsItem.getCode() != null) {
			    String errorMessage = SdkUtils.errorMessageForCode(pointsItem.getCode());
				if (errorMessage != null) {
					owner.postRequestResult(PointsManager.QUERY_ACTION, false, 0, errorMessage);
					return ;
				}
				// success
				if (pointsItem == null || pointsItem.getPoints() == null
						|| pointsItem.getPoints().equals("")) {
				    owner.postRequestResult(PointsManager.QUERY_ACTION, false, 0, "网络错误");
				} else {
					owner.postRequestResult(PointsManager.QUERY_ACTION, true, Long.parseLong(pointsItem.getPoints()), "查询成功");
				}
			} else {
				owner.postRequestResult(PointsManager.QUERY_ACTION, false, 0, "网络错误");
			}
		} catch (Exception e) {
		    owner.postRequestResult(PointsManager.QUERY_ACTION, false, 0, "网络错误");
		    RgLogger.logException(e);
		}
		
	}
}
