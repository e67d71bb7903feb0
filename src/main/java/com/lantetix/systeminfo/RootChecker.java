/*
 * Reports whether an su file exists in any of five system directories, caching the answer so later
 * calls skip the file checks.
 */
package com.lantetix.systeminfo;

import java.io.File;

public final class RootChecker {

	private static final int UNKNOWN = -1;
	private static final int NOT_ROOTED = 0;
	private static final int ROOTED = 1;

	private static int rootCache = UNKNOWN;

	/**
	 * Looks for an su binary in the usual system directories; the result is cached.
	 */
	public static boolean isRooted() {
		if (rootCache == ROOTED) {
			return true;
		}
		if (rootCache == NOT_ROOTED) {
			return false;
		}

		String[] paths = { "/system/bin/", "/system/xbin/", "/system/sbin/",
				"/sbin/", "/vendor/bin/" };
		try {
			for (int i = 0; i < paths.length; i++) {
				File rootFile = new File(paths[i] + "su");
				if (rootFile.exists()) {
					rootCache = ROOTED;
					return true;
				}
			}
		} catch (Exception e) {
			/* ignore */
		}
		// Reached when no path matched or exists() threw; the negative answer is cached either
		// way.
		rootCache = NOT_ROOTED;
		return false;
	}
}
