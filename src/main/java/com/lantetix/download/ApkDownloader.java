/*
 * Offers static entry points that drive RGDownloadService through Intents whose "type" extra
 * selects download, cancel or status. startDownload first records a pending install when both ad
 * id and package name are given. It then looks in the cache directory for an APK named after the
 * MD5 of the URL. If the file is absent, it sends the service a download item. If it exists, it
 * reports the package name read from the archive and installs it at once. getApkCacheDir and
 * isApkDownloaded share the static fields cacheDir and apkFile, so the cache directory must be set
 * before the lookup, and apkFile is read after it.
 */
package com.lantetix.download;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.lantetix.systeminfo.RgLogger;
import com.lantetix.utils.SdkUtils;
import com.lantetix.webstatus.manager.DigestHelper;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * ApkDownloader
 * 
 */
public final class ApkDownloader {

	public static void startDownload(String adId, String apkUrl, String filePath, String packageName, 
			Context context, String sessionId, String appId, String adMode) {
		// An empty URL or target path ends the call before any pending install is recorded.
		if (TextUtils.isEmpty(apkUrl) || TextUtils.isEmpty(filePath)) {
			RgLogger.info("apkUrl or appName is empty");
			return;
		}
		
		//pending install
		if(!TextUtils.isEmpty(adId) && !TextUtils.isEmpty(packageName))
			DownloadReporter.getInstance(context).putPendingInstall(packageName, adId, sessionId, appId, adMode);
		
		// 判断该文件是否已下载
		cacheDir = getApkCacheDir(context);
        // The cache name depends only on the URL, so the same URL always maps to the same file,
        // whatever filePath is passed.
        String filename = DigestHelper.md5(apkUrl) + ".apk";
		// isApkDownloaded also assigns the static apkFile that the else branch reads, and it needs
		// cacheDir set on the line above.
		if (!isApkDownloaded(filename)) {
			Intent it = new Intent(context, RGDownloadService.class);
		    RGDownloadItem item = new RGDownloadItem(adId, apkUrl, filePath);
		    item.setPackageName(packageName);
		    item.setSessionId(sessionId);
		    item.setAppId(appId);
		    item.setAdmode(adMode);
		    it.putExtra("downloadItem", item);
		    //添加线程池计数
		    it.putExtra("concurrentThreads", MAX_CONCURRENT_THREADS);
		    it.putExtra("type", TYPE_DOWNLOAD);
			context.startService(it);
		}
		else
		{
			RgLogger.info("得到下载文件路径为："+apkFile.getAbsolutePath());
			
			//找到了安装包
			if (apkFile != null)
			{
				// The package name comes from the archive itself and can differ from the
				// packageName argument. Both names go to reportPackageMismatch.
				String pkgName = SdkUtils.getArchivePackageName(context, apkFile.getAbsolutePath());
				
				DownloadReporter.getInstance(context).putPendingInstall(pkgName, adId, sessionId, appId, adMode);
				DownloadReporter.getInstance(context).reportPackageMismatch(appId, adId ,packageName, pkgName);
				
				//install apk
				SdkUtils.installApk(context, apkFile.getAbsolutePath());
			}
		}
    }

	/**
	 * Sends only the TYPE_STATUS code, with no item or id.
	 */
	public static void requestStatuses(Context context) {
		// 通知service.
		Intent it = new Intent(context, RGDownloadService.class);
		it.putExtra("type", TYPE_STATUS);
		context.startService(it);
	}

	public static void cancelDownload(String adId, Context context) {
		Intent it = new Intent(context, RGDownloadService.class);
		it.putExtra("type", TYPE_CANCEL);
		// The ad id travels under the extra key "appid".
		it.putExtra("appid", adId);
		context.startService(it);
	}

	private static int MAX_CONCURRENT_THREADS = 2;


	
	/**
	 * These codes are the values of the "type" extra that tell the service which action to take.
	 */
	static final int TYPE_DOWNLOAD = 0;
	static final int TYPE_CANCEL = 1;
	static final int TYPE_STATUS = 2;

    private static File cacheDir;
    private static File apkFile;
    /**
     * 获取APK缓存目录
     * @param context action context
     * @return 缓存目录完整路径
     */
    static File getApkCacheDir(Context context) {
        File downloadPath = null;

        // 判断是否有外部储存空间
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        	// On FROYO and later, getExternalCacheDir is called by reflection. If it returns null,
        	// toString throws, the generic catch logs the error, and downloadPath stays null.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
        		 Method method = null;
                 try {
                     method = context.getClass().getMethod("getExternalCacheDir");
                 } catch (SecurityException e) {
                     e.printStackTrace();
                 } catch (NoSuchMethodException e) {
                     e.printStackTrace();
                 }
                 if (method != null) {
                     try {
                         final String path = method.invoke(context).toString();
                         downloadPath = new File(path);
                     } catch (IllegalArgumentException e) {
                         e.printStackTrace();
                     } catch (IllegalAccessException e) {
                         e.printStackTrace();
                     } catch (InvocationTargetException e) {
                         e.printStackTrace();
                     }catch (Exception e) {
                    	 RgLogger.error(e.toString());
                     }
                 }
            }
            else {
                // Before FROYO, the same per-app cache path is built by hand under external
                // storage.
                downloadPath = new File(Environment.getExternalStorageDirectory(), "/Android/data/"
                        + context.getPackageName() + "/cache/");
            }
        }

        // Internal cache is used when external storage is unmounted, the lookup failed, or the
        // external path is not an existing directory.
        if (null == downloadPath || !downloadPath.exists() || !downloadPath.isDirectory()) {
            // 没有检测到外部存储空间，使用内部存储空间进行Cache
        	RgLogger.info("没有检测到外部存储空间，使用内部存储空间进行Cache");
            downloadPath = context.getCacheDir();
        }
        else
        {
        	RgLogger.info("使用外部存储空间Cache");
        }

        // The subdirectory is only named here, not created, so the returned File may not exist
        // yet.
        File file = new File(downloadPath, "acmedownloadapks");
        RgLogger.info("得到存储路径"+file);
        return file;
    }

    /**
     * APK是否已下载
     * @param theUrl 缓存目录中的APK文件名
     * @return 文件已存在返回true，否则返回false
     */
    private static Boolean isApkDownloaded(String theUrl) {
    	RgLogger.info("theCachePathFile="+cacheDir);
    	// The path is built from the static cacheDir, so a null cacheDir yields the relative path
    	// "null/<name>".
    	apkFile = new File(cacheDir + "/" + theUrl);
        if (apkFile.exists()) {
        	RgLogger.info("找到了已经下载的文件包");
            return true;
        }

        return false;
    }
}
