/*
 * Holds one RGListener statically for the process; each set replaces it, and get returns null
 * before any set.
 */
package com.lantetix.utils;

import com.lantetix.RGListener;

public final class RGListenerHolder {
	private static RGListener listener = null;
	
	public static void setListener(RGListener listener) {
		RGListenerHolder.listener = listener;
	}
	
	public static RGListener getListener() {
		return RGListenerHolder.listener;
	}
}
