/*
 * Runs APK downloads as a started service, where each start intent's type extra either queues a
 * download, cancels one by appid, or rebroadcasts every recorded status. Tasks live in a static
 * map keyed by ad id and run on one static thread pool, which is built on the first download
 * request and torn down in onDestroy. Statuses go out as broadcasts and are cached in statusMap so
 * that a later status request can replay them.
 */
package com.lantetix.download;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.lantetix.systeminfo.RgLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RGDownloadService extends Service {
	private int maxThreadCount;
	private PendingIntent pendingIntent;
	/**
	 * Holds one task per ad id while it is pending or running; submitTask uses it to refuse
	 * duplicates, and cancelDownload uses it to find the Future.
	 */
	private static ConcurrentHashMap<String, ApkDownloadTask> taskMap = new ConcurrentHashMap<String, ApkDownloadTask>();// adid,任务
	/**
	 * Last status recorded for each ad id, replayed by notifyAllStatuses; entries stay after a
	 * task is removed.
	 */
	protected static HashMap<String, Integer> statusMap = new HashMap<String, Integer>();// adid,状态
	private static BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>();// 任务队列（线程池）
	private static ExecutorService executor;// 线程池
	
	public int getMaxThreadCount() {
		return this.maxThreadCount;
	}

	public PendingIntent getPendingIntent() {
		return this.pendingIntent;
	}

	public void setMaxThreadCount(int maxThreadCount) {
		this.maxThreadCount = maxThreadCount;

	}
	
	public IBinder onBind(Intent intent) {
		RgLogger.info("");
		return null;
	}

	public void onCreate() {
		super.onCreate();
		DownloadReporter.getInstance(this).setContext(this);
		DownloadReporter.getInstance(this).registerReceiver();
		RgLogger.info("RGDownloadService onCreate");

		try {

			Intent intent = new Intent();
			this.pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
		} catch (Exception e) {
			e.printStackTrace();
			this.pendingIntent = null;
		}

	}

	/**
	 * 广播所有已缓存的下载状态
	 */
	private void notifyAllStatuses() {
		Iterator<Map.Entry<String, Integer>> it = statusMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Integer> entry = it.next();
			int status = entry.getValue();
			String key = entry.getKey();
			if (TextUtils.isEmpty(key)) {
				continue;// 持续执行下一次循环
			}
			// Statuses 4 and 6 are preceded by a status 3 broadcast with progress 0.
			if (status == 4
					|| status == 6) {
				sendStatusBroadcast(key, 3, 0);
			}
			// Progress comes from the live task, and is reported as 0 once the task has left
			// taskMap.
			int progress = 0;
			ApkDownloadTask apkDownloadTask = taskMap.get(key);
			if (apkDownloadTask != null) {
				progress = apkDownloadTask.getProgress();
			}
			sendStatusBroadcast(key, status, progress);
		}
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		RgLogger.info("onStartCommand");
		if (intent != null) {
			int type = intent.getIntExtra("type",
					-1);// 接收动作
			// An intent whose type matches none of the three cases is ignored.
			switch (type) {
			case ApkDownloader.TYPE_DOWNLOAD:
				startDownload(intent);
				break;
			case ApkDownloader.TYPE_CANCEL:
				if (!TextUtils.isEmpty(intent.getStringExtra("appid"))) {
					String adId = intent.getStringExtra("appid");
					cancelDownload(adId);
				}
				
				break;
			case ApkDownloader.TYPE_STATUS:
				// 通知宿主app当前任务状态
				notifyAllStatuses();

				break;
			}
		}
		// START_STICKY lets the system restart the service with a null intent, which the null
		// check above tolerates.
		return START_STICKY;
	}
	
	private void cancelDownload(String adId){
		ApkDownloadTask task = taskMap.get(adId);
		if (task != null) {
			task.cancelled = true;// 当线程任务被执行中，停止它
			Future f = task.getFuture();
			if (f != null) {
				boolean isCancelled = f.cancel(true);
				RgLogger.debug("adid=" + adId + ":线程是否停止=" + isCancelled);
				// Only a task whose Future cancel succeeded while it was still queued is removed
				// and marked status 2 here; a running task keeps its map entry.
				if (isCancelled && task.inQueue) {// 线程能停止且在队列中
					RgLogger.debug("adid=" + adId + ":队列中线程停止");
					removeTask(adId);// 移除任务
					// 发出状态改变广播
					sendStatusBroadcast(adId, 2, 0);
					statusMap.put(adId, 2);
				}
			}
		}
	}
	
	
	private void startDownload(Intent intent) {
		RgLogger.info("startDownLoadService");
		if (intent != null) {
			RgLogger.info("has intent");
			RGDownloadItem downloadItem = intent.getParcelableExtra("downloadItem");
			if (downloadItem != null) {
				if (executor == null) {//如果线程池未初始化，则初始化线程池

					// The pool size is read only on the first download request, defaulting to 2
					// and clamped to 1..5. For example, 8 becomes 5, giving a core of 5 threads
					// and a maximum of 6, while 0 becomes 1.
					maxThreadCount = intent.getIntExtra(
							"concurrentThreads", 2);
					if (maxThreadCount <= 0) {
						maxThreadCount = 1;
					} else if (maxThreadCount > 5) {
						maxThreadCount = 5;
					}
					executor = new ThreadPoolExecutor(maxThreadCount, maxThreadCount + 1, 1L, 
							TimeUnit.SECONDS, taskQueue);
				}
				submitTask(downloadItem);
			}
		}
	}

	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// If the reflective lookup of onStartCommandMethod on Service throws, the intent is
		// treated as a download request here, whatever its type extra.
		try {
			Service.class.getMethod("onStartCommandMethod",
					Intent.class, int.class, int.class);
		} catch (Exception ex) {
			// 找不到该方法时直接开始下载
			startDownload(intent);
			ex.printStackTrace();
		}
		RgLogger.info("onStart");
	}

	public boolean onUnbind(Intent intent) {
		RgLogger.info("onUnbind");
		return super.onUnbind(intent);
	}

	public void onDestroy() {
		super.onDestroy();
		RgLogger.info("onDestroy");
		// Cancels every task and discards the pool, so the next service instance builds a fresh
		// one.
		releaseTasks();
		DownloadReporter.getInstance(this).unregisterReceiver();

	}

	/**
	 * 从任务表中移除任务
	 */
	static void removeTask(String adid) {
		// Only the task entry is dropped; the status cached in statusMap stays.
		if (!TextUtils.isEmpty(adid) && taskMap.containsKey(adid)) {
			RgLogger.debug("adid=" + adid + ":移除任务");
			taskMap.remove(adid);
		}
	}

	/**
	 * Futures are cancelled with interruption before the map and the pending queue are cleared.
	 * Nulling executor lets startDownload create a new pool with a freshly read thread count.
	 */
	private static void releaseTasks() {
		// 停止所有任务并清空taskMap，taskQueue
		if (taskMap != null) {
			Iterator<Map.Entry<String, ApkDownloadTask>> it = taskMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, ApkDownloadTask> entry = it.next();
				ApkDownloadTask downloader = entry.getValue();
				if (downloader != null) {
					Future future = downloader.getFuture();
					if (future != null) {
						future.cancel(true);
					}
				}
			}
			taskMap.clear();
		}
		if (taskQueue != null) {
			taskQueue.clear();
		}
		if (executor != null) {
			executor.shutdown();
			executor = null;
		}
	}

	private void sendStatusBroadcast(String adid, int status, int progress) {
		Intent intent = new Intent("com.lantetix.download.result.message");
		intent.putExtra("status", status);
		intent.putExtra("adid", adid);
		// Only status 4 carries a progress extra; other statuses send adid and status alone.
		switch (status) {
		case 4:
			intent.putExtra("progress", progress);
			break;
		}
		sendBroadcast(intent);
	}
	
	/**
	 * 发出状态广播并记录该状态
	 */
	final void updateStatus(String adid, int status, int progress){
		// Unlike sendStatusBroadcast, this also caches the status, so that a later status request
		// replays it.
		sendStatusBroadcast(adid, status, progress);
		statusMap.put(adid, status);
	}
	
	private void submitTask(RGDownloadItem downloadItem) {
		RgLogger.debug("adid=" + downloadItem.getId() + ":是否能加入线程="
				+ taskMap.containsKey(downloadItem.getId()));
		// The task enters the map before submission, so a repeated request for the same id is
		// ignored. If submit throws, the entry stays and the id cannot be resubmitted until it is
		// removed.
		if (!taskMap.containsKey(downloadItem.getId())) {// 新加的线程任务
			ApkDownloadTask task = new ApkDownloadTask(this, downloadItem);
			taskMap.put(downloadItem.getId(), task);
			RgLogger.debug("adid=" + downloadItem.getId() + ":加入线程");
			try {
				task.submit(executor);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
