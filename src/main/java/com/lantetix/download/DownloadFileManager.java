package com.lantetix.download;

import android.content.Context;

import com.lantetix.webstatus.manager.DigestHelper;

import java.io.File;

/**
 * Where a download lands: the APK cache, named by the MD5 of its url, where
 * ApkDownloader.startDownload looks for a finished download. It is written to a ".tmp" file
 * beside it until whole.
 */
final class DownloadFileManager {

	private Context context;

	DownloadFileManager(Context context) {
		this.context = context;
	}

	String getFilePath(RGDownloadItem item) {
		return new File(ApkDownloader.getApkCacheDir(context), DigestHelper.md5(item.getUrl()) + ".apk").getPath();
	}

	/**
	 * The download is whole: its part file becomes the APK.
	 */
	void onDownloadComplete(RGDownloadItem item) {
		String path = getFilePath(item);
		new File(path + ".tmp").renameTo(new File(path));
	}
}
