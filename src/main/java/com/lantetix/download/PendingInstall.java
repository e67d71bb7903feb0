package com.lantetix.download;

/**
 * An offer waiting for its package to be installed, kept by DownloadReporter under the package
 * name.
 */
final class PendingInstall {
	String adId;
	String sessionId;
	String appId;
	String adMode;

	PendingInstall(DownloadReporter reporter) {
	}
}
