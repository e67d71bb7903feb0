/*
 * Keeps one process-wide reporter that records ad data for downloads awaiting install, keyed by
 * package name. It listens for package-added broadcasts and sends activation and package-mismatch
 * reports on a cached thread pool. On a matching install, the receiver launches the app, derives
 * an encrypted mid with encryptParams, builds the URL with buildReportUrl and passes it to
 * submitActivateReport. registerReceiver needs a usable context first, and unregisterReceiver must
 * use that same context.
 */
package com.lantetix.download;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.lantetix.reportinfo.utils.CipherUtils;
import com.lantetix.systeminfo.DeviceInfoProvider;
import com.lantetix.systeminfo.RgLogger;
import com.lantetix.utils.SdkUtils;
import com.lantetix.webstatus.manager.DigestHelper;
import com.lantetix.webstatus.manager.DownloadStatusManager;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadReporter {
	
	/**
	 * 单例组件
	 */
	private static DownloadReporter instance = null;
	
	/**
	 * 待激活的任务
	 */
	ConcurrentHashMap<String, PendingInstall> pendingInstalls = new ConcurrentHashMap<String, PendingInstall>();
	
	/**
	 * Read directly by the tasks and the receiver. The tasks stop without a request when it is
	 * null.
	 */
	Context context;
	
	private PackageAddedReceiver packageReceiver;

	/**
	 * Each submitted report runs on a reused idle thread or a new one, so reports do not wait for
	 * each other.
	 */
	ExecutorService executor = Executors.newCachedThreadPool();

	private String lastAdId;
	
	private String lastAppId;
	
	
	/**
	 * 获取单例
	 * @param context
	 * @return
	 */
	protected static DownloadReporter getInstance(Context context){
		// Only the first caller's context is kept, and later arguments are ignored; setContext is
		// how the context gets replaced.
		if(instance == null){
			synchronized (DownloadReporter.class) {
				if(instance == null){
					instance = new DownloadReporter(context);
				}
			}
		}
		return instance;
	}
	
	/**
	 * 构造器
	 * @param context
	 */
	private DownloadReporter(Context context){
		this.context = context;
	}
	
	final void setContext(Context context){
		this.context = context;
	}

	/**
	 * 异或运算
	 * @param original
	 * @param key
	 * @return
	 */
	private static byte[] xorBytes(byte[] original, byte[] key) {
		// The output has the length of original, and the key repeats cyclically. For example, a
		// 5-byte original with a 2-byte key uses key bytes 0,1,0,1,0. An empty key throws
		// ArithmeticException from the modulo by zero.
		byte[] xorkey = new byte[original.length];
		int length = original.length;
		for (int index = 0; index < length; index++) {
			xorkey[index] = (byte) (original[index] ^ key[index % key.length]);
		}
		return xorkey;
	}

	/**
	 * 参数加密
	 * @param adId
	 * @param appId
	 * @param uuid2
	 * @param sessionId
	 * @param timestamp
	 * @return
	 */
	String encryptParams(String adId, String appId, String uuid2, String sessionId, long timestamp) {
		String result = "";
		// adId bytes XORed with appId bytes form the key for uuid2. That key has the length of
		// adId.
		byte[] xorkey = xorBytes(adId.getBytes(), appId.getBytes());
		String a = DownloadStatusManager.encodeBase64(xorBytes(uuid2.getBytes(), xorkey));
		String b = DownloadStatusManager.encodeBase64((timestamp + a).getBytes());
		byte[] keyArray = (sessionId + timestamp).getBytes();
		try {
			// The Base64 text b is decoded and encrypted with the bytes of sessionId followed by
			// the timestamp, then Base64-encoded again. If anything throws, the method returns the
			// empty string.
			byte[] valueArray = CipherUtils.encrypt(DownloadStatusManager.decodeBase64(b), keyArray);
			result = DownloadStatusManager.encodeBase64(valueArray);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 构造上报地址
	 * @param mid
	 * @param adId
	 * @param appId
	 * @param sessionId
	 * @param timestamp
	 * @param devMode
	 * @return
	 */
	String buildReportUrl(String mid, String adId, String appId, String sessionId, String timestamp, String devMode) {
		// The base address is kept Base64-encoded and turned into text with the platform default
		// charset.
		byte[] bytes = DownloadStatusManager.decodeBase64(SdkUtils.reportUrl);
		String url = new String(bytes);
		DeviceInfoProvider deviceInfoProvider = DeviceInfoProvider.getInstance(context);
		String header = deviceInfoProvider.getQueryString();
		// Device parameters come first, then ad_id, app_id, ssn_id, aderTimestamp, dev_mode and
		// mid, joined by &. Every value except dev_mode is URL-encoded.
		url += "?" + header;

		url += "ad_id" + "=" + URLEncoder.encode(adId) + "&";
		url += "app_id" + "=" + URLEncoder.encode(appId) + "&";
		url += "ssn_id" + "=" + URLEncoder.encode(sessionId) + "&";
		url += "aderTimestamp" + "=" + URLEncoder.encode(timestamp) + "&";
		url += "dev_mode" + "=" + devMode + "&";
		url += "mid" + "=" + URLEncoder.encode(mid);

		return url;
	}
	
	/**
	 * 提交激活上报
	 * @param url
	 */
	void submitActivateReport(String url) {
		// Null or empty URLs are dropped without submitting a task.
		if (!TextUtils.isEmpty(url)) {
			executor.submit(new ActivateReportTask(this, url));
		}
	}
	
	protected final void registerReceiver() {
		// The guard prevents a second registration. The "package" scheme is needed because
		// package-added broadcasts carry a package: data URI.
		if (packageReceiver == null) {
			packageReceiver = new PackageAddedReceiver(this);
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
			intentFilter.addDataScheme("package");
			context.registerReceiver(packageReceiver, intentFilter);
		}
	}
	
	protected final void unregisterReceiver(){
		if (packageReceiver != null) {
			context.unregisterReceiver(packageReceiver);
			// Cleared so that registerReceiver can register again later.
			packageReceiver = null;
		}
	}
	
	/**
	 * 启动程序
	 * @param packageName
	 */
	void launchPackage(String packageName) {
		if (!TextUtils.isEmpty(packageName) && context != null) {
			PackageManager packageManager = context.getPackageManager();
			Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
			// 没有启动页的应用无法拉起
			if (launchIntent != null) {
				context.startActivity(launchIntent);
			}
		}
	}
	
	protected final void putPendingInstall(String packageName, String adId, String sessionId, String appId, String adMode) {
		// Entries without a package name are ignored because the receiver looks them up by package
		// name.
		if (!TextUtils.isEmpty(packageName)) {
			PendingInstall pendingInstall = new PendingInstall(this);
			pendingInstall.adId = adId;
			pendingInstall.sessionId = sessionId;
			pendingInstall.appId = appId;
			pendingInstall.adMode = adMode;
			pendingInstalls.put(packageName, pendingInstall);
		}
	}
	
	protected final void reportPackageMismatch(String appId, String adId, String source, String packageName) {
		// Reports only when both names are present and differ. For example, expecting "a.b" but
		// installing "a.c" triggers a report.
		if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(source) && !packageName.equals(source)) {
			RgLogger.debug("包名不符");
			String url = buildMismatchUrl(appId, adId, source, packageName);
			submitReport(url);
		}
	}
	
	/**
	 * 构造不符合url
	 * @param appId
	 * @param adId
	 * @param source
	 * @param packageName
	 * @return
	 */
	private String buildMismatchUrl(String appId, String adId, String source, String packageName) {
		String url = null;
		// If any argument is empty, the method returns null, which submitReport then skips.
		if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(adId) && !TextUtils.isEmpty(source) && !TextUtils.isEmpty(packageName)) {
			long timestamp = System.currentTimeMillis();
			DeviceInfoProvider.getInstance(context);
			HashMap<String, String> params = DeviceInfoProvider.getBaseParams();
			params.put("pro", "3");
			params.put("app_id", appId);
			params.put("ad_id", adId);
			params.put("pn1", source);
			params.put("pn2", packageName);
			// This timestamp is in milliseconds, whereas the activation report uses seconds.
			params.put("timestamp", String.valueOf(timestamp));
			String paramsUrl = "";
			// HashMap order is unspecified, so parameter order in the query can vary. Each pair
			// ends with &, so nid is appended directly.
			for(Map.Entry<String, String> entry : params.entrySet()) {
				paramsUrl += entry.getKey() + "=" + URLEncoder.encode(entry.getValue()) + "&";
			}
			// nid is the MD5 of the app id, ad id, timestamp and device ids joined with fixed
			// separators. A device key absent from params appears as "null".
			String nidParams = "$$" + appId + "##" + adId + "&&" + timestamp + "$$" 
					+ params.get("uuid1") + "%%" + params.get("uuid2") + "##" + params.get("tid") + "@@" + params.get("uuid3") + "@@";
			String pro = DigestHelper.md5(nidParams);
			byte[] bytes = DownloadStatusManager.decodeBase64(SdkUtils.mismatchUrl);
			String baseUrl = new String(bytes);
			url = baseUrl + "?" + paramsUrl + "nid" + "=" + URLEncoder.encode(pro);
		}
		return url;
	}
	
	private void submitReport(String url) {
		if (!TextUtils.isEmpty(url)) {
			// Mismatch reports make a single attempt, unlike activation reports.
			executor.submit(new PackageErrorReportTask(this, url));
		}
	}
}
