package com.lantetix;

/**
 * Values for RGManager.init's mode; it becomes dev_mode in every request ("true" is developer
 * mode).
 */
public final class RGDevMode {
	public static final boolean RELEASE_MODE = false;
}
