/*
 * Downloads one APK into a .tmp part file and can resume it; ApkDownloadRunnable calls it from the
 * service's pool. submit queues the task, start marks it started and shows the notification, and
 * download streams the body. As it streams, download records the bytes written in download_info so
 * a later call can resume with a Range request. The cancelled flag is checked before, during and
 * after the transfer, and each time it turns into paused and a result of 2. finish closes the
 * database.
 */
package com.lantetix.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.lantetix.systeminfo.RgLogger;
import com.lantetix.utils.SdkUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * One APK download, run by ApkDownloadRunnable in the service's pool. Its statuses go out through
 * RGDownloadService.updateStatus: 6 waiting, 3 started, 4 progress, then 1 done, 0 failed or 2
 * paused. The row of DatabaseHelper's download_info for its url records how much of the part
 * file is written, so a download stopped part way resumes from there.
 */
final class ApkDownloadTask {

	RGDownloadService service;
	RGDownloadItem downloadItem;
	/** told when the download is whole: it moves the file into place */
	DownloadFileManager fileManager;
	NotificationManager notificationManager;
	int notificationId;

	/**
	 * Volatile because these are set on the calling threads while download reads them on a pool
	 * thread.
	 */
	volatile boolean stopped = false;
	volatile boolean paused = false;
	volatile boolean cancelled = false;
	volatile boolean inQueue = false;
	int retryCount = 0;

	private Future future;
	private int progress = 0;
	private DatabaseHelper database;
	private Notification.Builder notification;

	ApkDownloadTask(RGDownloadService service, RGDownloadItem downloadItem) {
		this.service = service;
		this.downloadItem = downloadItem;
		fileManager = new DownloadFileManager(service);
		notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// Taken from the ad id's hash, so two items with the same id share one notification.
		notificationId = downloadItem.getId().hashCode();
		database = new DatabaseHelper(service, "rg_download.db", null, 1);
	}

	final void submit(ExecutorService executor) {
		inQueue = true;
		// Status 6 is sent before submission, so it comes before any status the runnable sends.
		updateStatus(6, 0);
		future = executor.submit(new ApkDownloadRunnable(this));
	}

	final Future getFuture() {
		return future;
	}

	final int getProgress() {
		return progress;
	}

	/**
	 * 0 when the file is whole, 1 when it failed (tried again), 2 when it was cancelled.
	 */
	final int download() {
		// Cancelled before starting: it is recorded as paused and returns 2 without touching the
		// network.
		if (cancelled) {
			paused = true;
			return 2;
		}
		String url = downloadItem.getUrl();
		File part = new File(fileManager.getFilePath(downloadItem) + ".tmp");
		part.getParentFile().mkdirs();
		SQLiteDatabase db = database.getWritableDatabase();
		long done = 0;
		Cursor cursor = db.rawQuery("select complete_size from download_info where url = ?", new String[] { url });
		// Resumes only when the recorded size fits the part file. A row of 4096 with a 3000-byte
		// file restarts from 0, while 4096 with a 5000-byte file resumes at 4096.
		if (cursor.moveToFirst() && cursor.getLong(0) <= part.length()) {
			done = cursor.getLong(0);
		}
		cursor.close();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			if (done > 0) {
				conn.setRequestProperty("Range", "bytes=" + done + "-");
			}
			int status = conn.getResponseCode();
			// A 200 means the Range was ignored and the body is the whole file, so writing
			// restarts from 0. Any status other than 200 or 206 fails with 1.
			if (status == HttpURLConnection.HTTP_OK) {
				done = 0;
			} else if (status != HttpURLConnection.HTTP_PARTIAL) {
				RgLogger.debug("adid=" + downloadItem.getId() + ":HTTP " + status);
				return 1;
			}
			// Bytes already held plus this body's length: done 4096 and Content-Length 6000 give
			// 10096. An unknown length gives -1, which turns off percentages and the short-body
			// check.
			long total = conn.getContentLength() < 0 ? -1 : done + conn.getContentLength();
			// Delete then insert, so exactly one row exists for this url even on a first download.
			db.delete("download_info", "url = ?", new String[] { url });
			ContentValues row = new ContentValues();
			row.put("url", url);
			row.put("total_size", total);
			row.put("complete_size", done);
			db.insert("download_info", null, row);

			InputStream in = conn.getInputStream();
			RandomAccessFile out = new RandomAccessFile(part, "rw");
			try {
				// setLength(done) cuts off any bytes past the recorded point, such as the extra
				// 904 of a 5000-byte file resumed at 4096.
				out.setLength(done);
				out.seek(done);
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					if (cancelled) {
						paused = true;
						return 2;
					}
					out.write(buffer, 0, n);
					done += n;
					// 5048 of 10096 gives 50. The row and status are written only when the whole
					// percent changes, so there are at most about 100 writes. With no known total
					// the percent stays 0 and nothing is written during the transfer.
					int percent = total > 0 ? (int) (done * 100 / total) : 0;
					if (percent != progress) {
						progress = percent;
						db.execSQL("update download_info set complete_size = ? where url = ?", new Object[] { done, url });
						updateStatus(4, percent);
						showProgress();
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// A body that ends early is treated as an I/O failure, so the catch below records what
			// reached the disk.
			if (total > 0 && done < total) {
				throw new IOException("connection closed at " + done + " of " + total);
			}
			// The row is dropped once the file is whole, so a later download of this url starts
			// fresh.
			db.delete("download_info", "url = ?", new String[] { url });
			return 0;
		} catch (IOException e) {
			RgLogger.logException(e);
			if (cancelled) {
				paused = true;
				return 2;
			}
			// Records the part file's real length, so the next attempt resumes from what is
			// actually on disk.
			db.execSQL("update download_info set complete_size = ? where url = ?", new Object[] { part.length(), url });
			return 1;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void showProgress() {
		if (notification == null) {
			// From Android O a notification needs a channel; creating one again with the same id
			// does not add a second.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				notificationManager.createNotificationChannel(
						new NotificationChannel("rg_download", "下载", NotificationManager.IMPORTANCE_LOW));
				notification = new Notification.Builder(service, "rg_download");
			} else {
				notification = new Notification.Builder(service);
			}
			// The builder is made once per task; later calls only change its progress and text.
			notification.setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(downloadItem.getFilePath())
					.setOngoing(true).setContentIntent(service.getPendingIntent());
		}
		notification.setProgress(100, progress, false).setContentText(progress + "%");
		notificationManager.notify(notificationId, notification.build());
	}

	/**
	 * Started: out of the queue, status 3 and the notification.
	 */
	final void start() {
		inQueue = false;
		updateStatus(3, 0);
		showProgress();
	}

	final void updateStatus(int status, int progress) {
		service.updateStatus(downloadItem.getId(), status, progress);
	}

	final void install(String filePath, String packageName) {
		RgLogger.debug("安装" + packageName + ":" + filePath);
		SdkUtils.installApk(service, filePath);
	}

	final void finish() {
		stopped = true;
		database.close();
	}
}
