/*
 * Carries a config fetch result from the worker thread and hands it to
 * PointsManager.onConfigLoaded when the owner's main-thread Handler runs it.
 */
package com.lantetix.utils;

import com.lantetix.meta.ConfigItem;

final class ConfigResultTask implements Runnable {
	
	private PointsManager owner;
	private boolean success;
	private String message;
	private ConfigItem meta;
		
    ConfigResultTask(PointsManager instance, boolean succ, String msg, ConfigItem config) {
    	owner = instance;
        success = succ;
        message = msg;
        meta = config;
    }

    public final void run() {
    	owner.onConfigLoaded(success, message, meta);
    }
}
