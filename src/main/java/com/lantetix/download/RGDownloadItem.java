/*
 * Carries one APK download to RGDownloadService as a Parcelable: ad id, url, display name, install
 * details and sizes. The constructor sets only id, url and filePath, and the rest come through
 * setters afterwards. writeToParcel writes the ten fields in a fixed order, and
 * DownloadItemCreator must read them back in that same order.
 */
package com.lantetix.download;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One APK download, handed to RGDownloadService in its Intent. Written in the order
 * DownloadItemCreator reads it.
 */
public class RGDownloadItem implements Parcelable {

	public static final Parcelable.Creator CREATOR = new DownloadItemCreator();

	// ad id
	private String id;
	/**
	 * DownloadFileManager hashes this url to name the file, and ApkDownloadTask keys its resume
	 * row by it.
	 */
	private String url;
	// the name the page gave the file, shown in the notification
	private String filePath;
	private String packageName;
	private String sessionId;
	private String appId;
	private String admode;
	private long totalSize;
	private long completeSize;
	private boolean autoInstall;

	public RGDownloadItem(String id, String url, String filePath) {
		this.id = id;
		this.url = url;
		this.filePath = filePath;
	}

	public final String getId() {
		return id;
	}

	public final String getUrl() {
		return url;
	}

	public final String getFilePath() {
		return filePath;
	}

	public final String getPackageName() {
		return packageName;
	}

	public final void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public final void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public final void setAppId(String appId) {
		this.appId = appId;
	}

	public final void setAdmode(String admode) {
		this.admode = admode;
	}

	public final void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public final void setCompleteSize(long completeSize) {
		this.completeSize = completeSize;
	}

	public final void setAutoInstall(boolean autoInstall) {
		this.autoInstall = autoInstall;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(url);
		dest.writeString(filePath);
		dest.writeString(packageName);
		dest.writeString(sessionId);
		dest.writeString(appId);
		dest.writeString(admode);
		dest.writeLong(totalSize);
		dest.writeLong(completeSize);
		dest.writeByte((byte) (autoInstall ? 1 : 0));
	}
}
