package com.lantetix.utils;

/**
 * Told on the main thread when PointsManager.loadConfig has an answer.
 */
public interface ConfigCallback {
	void onlineConfigCallback(boolean config_result, String message);
}
