/*
 * Rebuilds RGDownloadItem objects from a Parcel for Android's Parcelable mechanism.
 */
package com.lantetix.download;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 下载文件对象的Parcelable实现类
 * 
 *
 */
final class DownloadItemCreator implements Parcelable.Creator {

	/**
	 * Values are read in a fixed sequence that must match the order they were written: three
	 * constructor strings, then package name, session id, app id, admode, the two sizes, and a
	 * byte where 1 means auto-install.
	 */
	private static RGDownloadItem readDownloadItem(Parcel source) {
		RGDownloadItem item = new RGDownloadItem(source.readString(), source.readString(), source.readString());
		item.setPackageName(source.readString());
		item.setSessionId(source.readString());
		item.setAppId(source.readString());
		item.setAdmode(source.readString());
		item.setTotalSize(source.readLong());
		item.setCompleteSize(source.readLong());
		item.setAutoInstall(source.readByte() == 1);
		return item;
	}

	/**
	 * Returns a typed RGDownloadItem array, so callers can cast the Object[] from newArray.
	 */
	private static RGDownloadItem[] newDownloadItemArray(int size) {
		return new RGDownloadItem[size];
	}

	@Override
	public final Object[] newArray(int count) {
		return newDownloadItemArray(count);
	}

	@Override
	public final Object createFromParcel(Parcel source) {
		return readDownloadItem(source);
	}

}
