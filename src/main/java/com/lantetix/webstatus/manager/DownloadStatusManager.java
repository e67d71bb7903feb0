/*
 * Relays APK download state to the ad's web views and holds Base64 and bitmap helpers. The
 * constructor registers a DownloadResultReceiver for the download-result action; its messages
 * reach the handler field, a StatusHandler, which calls the notify methods, and each of those ends
 * in callDrawUI, which runs drawUI in the owner's primary and secondary web views. Start, pause
 * and status requests go the other way, straight to ApkDownloader. unregisterResultReceiver
 * detaches the receiver and clears the field.
 */
package com.lantetix.webstatus.manager;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.lantetix.download.ApkDownloader;
import com.lantetix.systeminfo.RgLogger;
import com.lantetix.utils.AdController;
import com.lantetix.webview.TouchWebView;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadStatusManager {
	
	/**
	 * Used both to register and to unregister the receiver, so the same context must serve both
	 * calls.
	 */
	private Context context = null;

	// 广告下载到手机上的目录，不包括头尾/，不包括文件名
	private String installPath;
	// 广告下载保存的文件名，包括后缀
	private String fileName;
	// 广告apk包名
	private String packageName;
	private String appName;
	// 广告下载id
	private String currentId;
	// 广告下载地址
	private String downloadUrl;
	// 广告图片下载地址
	private String imageUrl;
	// 接受广播信息DownloadResultReceiver
	private DownloadResultReceiver receiver = null;
	
	/**
	 * Matched by StatusHandler's switch, so each value must stay distinct from the others.
	 */
	static final int MSG_WAIT = 0xf8;      // 暂停下载
	static final int MSG_PAUSE = 0xf9;     // 等待下载
	static final int MSG_START = 0xfa;     // 开始下载
	static final int MSG_ERROR = 0xfc;     // 下载失败
	static final int MSG_COMPLETE = 0xfd;  // 下载成功
	static final int MSG_PROGRESS = 0xfe;  // 下载中
	
	/**
	 * Source of the ad view whose web views get drawUI calls; callDrawUI does nothing while it or
	 * its adView is null.
	 */
	private AdController owner = null;
	
	public DownloadStatusManager(AdController owner, Context context) {
		this.owner = owner;
		this.context = context;
		// receiver is always null in a new instance, so each constructed manager registers exactly
		// one receiver here.
		if (receiver == null) {
			receiver = new DownloadResultReceiver(this);
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.lantetix.download.result.message");
			registerAppReceiver(this.context, receiver, filter);
		}
	}
	
	private static void registerAppReceiver(Context context, DownloadResultReceiver receiver, IntentFilter filter) {
		// From Android 13 the flagged overload is used; RECEIVER_NOT_EXPORTED limits delivery to
		// broadcasts from this app or the system.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * Field initializers run after the super call and before the constructor body, so the handler
	 * exists before the receiver can post to it; StatusHandler uses Handler's no-argument
	 * constructor, which binds to the current thread's Looper, so the manager must be built on a
	 * thread that has one.
	 */
	Handler handler = new StatusHandler(this);
	
	public final void launchApp(String pkg) {
		if (!TextUtils.isEmpty(pkg) && context != null) {
			PackageManager packageManager = context.getPackageManager();
			// getLaunchIntentForPackage gives null when the package has no launch activity;
			// whatever startActivity then throws is caught, so launchApp fails silently.
			Intent appIntent = packageManager.getLaunchIntentForPackage(pkg);
			try {
				context.startActivity(appIntent);
			} catch (Exception e) {
				// 无法启动时忽略
			}
		}
	}
	
	/**
	 * Posts to the StatusHandler so the web view update runs on its Looper thread rather than the
	 * caller's; arg is an id String, or for MSG_PROGRESS a map with keys id and pro.
	 */
	void sendMessage(int what, Object arg) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = arg;
		handler.sendMessage(msg);
	}
	
	void sendProgress(String adId, int progress) {
		// The value goes in a JSON object, so progress 40 ends up as
		// drawUI('DownloadProgress','<id>',{"progress":40}).
		JSONObject param = new JSONObject();
		try {
			param.put("progress", progress);
			callDrawUI("DownloadProgress", adId, param);
			RgLogger.debug("id=" + adId + "：下载进度通知界面刷新=" + progress);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	void notifyDownloadComplete(String adId) {
		callDrawUI("DownloadComplete", adId, null);
		RgLogger.debug("id=" + adId + "：下载成功通知界面刷新");
	}
	
	public final void notifyDownloadError(String adId) {
		callDrawUI("DownloadError", adId, null);
		RgLogger.debug("id=" + adId + "：下载失败通知界面刷新");
	}
	
	void notifyInstallComplete(String adId) {
		callDrawUI("InstallComplete", adId, null);
		RgLogger.debug("id=" + adId + "：安装成功通知界面刷新");
	}
	
	void notifyDownloadStart(String adId) {
		callDrawUI("DownloadStart", adId, null);
		RgLogger.debug("id=" + adId + "：开始下载通知界面刷新");
	}
	
	void notifyDownloadPause(String adId) {
		callDrawUI("DownloadPause", adId, null);
		RgLogger.debug("id=" + adId + "：等待下载通知界面刷新");
	}
	
	void notifyDownloadWait(String adId) {
		callDrawUI("DownloadWait", adId, null);
		RgLogger.debug("id=" + adId + "：暂停下载通知界面刷新");
	}
	
	/**
	 * Pausing is done through ApkDownloader.cancelDownload; a null or empty id does nothing.
	 */
	public final void pauseDownload(String id) {
		if (!TextUtils.isEmpty(id)) {
			ApkDownloader.cancelDownload(id, context);
			RgLogger.debug("id=" + id + "：暂停下载");
		}
	}
	
	// 启动下载
	public final void startDownload(String id, String downloadUrl, String fileName, String packageName, String sessionId, String appId, String devMode) {
		// Arguments keep ApkDownloader's order with the context inserted after packageName;
		// swapping any of the String parameters would compile without error.
		ApkDownloader.startDownload(id, downloadUrl, fileName, packageName, this.context, sessionId, appId, devMode);
		RgLogger.debug("id=" + id + "：启动下载");
	}
	
	public final void requestStatuses() {
		ApkDownloader.requestStatuses(this.context);
	}
	
	/**
	 * Builds a javascript: URL and loads it into each non-null web view, primary first, so both
	 * pages see the same update; with a param, its toString becomes a third argument, as in
	 * drawUI('DownloadProgress','7',{"progress":40}).
	 */
	final void callDrawUI(String status, String id, Object param) {
		if (owner != null && owner.adView != null) {
			TouchWebView webView = owner.adView.getPrimaryWebView();
			TouchWebView backupView = owner.adView.getSecondaryWebView();
			// id来自广播，拼入脚本前转义反斜杠和单引号
			String safeId = id == null ? null : id.replace("\\", "\\\\").replace("'", "\\'");
			if (webView != null) {
				if (param == null) {
					webView.loadUrl("javascript:drawUI('" + status + "','" + safeId + "')");
				} else {
					webView.loadUrl("javascript:drawUI('" + status + "','" + safeId + "'," + param + ")");
				}
			}
			if (backupView != null) {
				if (param == null) {
					backupView.loadUrl("javascript:drawUI('" + status + "','" + safeId + "')");
				} else {
					backupView.loadUrl("javascript:drawUI('" + status + "','" + safeId + "'," + param + ")");
				}
			}
		}
	}

	private void registerResultReceiver() {
		// The null check keeps a repeated call from registering a second receiver.
		if (receiver == null) {
			receiver = new DownloadResultReceiver(this);
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.lantetix.download.result.message");
			registerAppReceiver(context, receiver, filter);
		}
	}

	public final void unregisterResultReceiver() {
		if (receiver != null) {
			// Clearing the field makes repeat calls no-ops; unregisterReceiver throws
			// IllegalArgumentException for a receiver that is not registered.
			context.unregisterReceiver(receiver);
			receiver = null;
		}
	}
	
	private DownloadStatusManager() {}
	
	private static String encodeBitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();  
        // PNG is lossless, so compress ignores the quality value of 100.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);  
        byte[] byteArray = byteArrayOutputStream.toByteArray();  
        return encodeBase64(byteArray);
    }
    
    /**
     * Copies the input into an array two bytes longer so each 3-byte group can read past the end
     * as zeros, splits each group into four 6-bit values, maps those to A-Z, a-z, 0-9, + and /,
     * then turns every position after (length*4)/3 into '='. Example: "Man" gives newb length 5,
     * enc length (5/3)*4 = 4 and output TWFu; "M" gives TQ== and an empty array gives "".
     */
    public static String encodeBase64(byte[] bytes)  {
    	if (bytes == null) return null;
	        byte[] newb = new byte[bytes.length + 2];
	        System.arraycopy(bytes, 0, newb, 0, bytes.length);
	        int byteLength = (newb.length / 3) << 2;
	        byte[] enc = new byte[byteLength];
	        int a = 0;
	        for (int i = 0; i < bytes.length; i += 3) {
	            // The 0x3F and 0x0F masks remove the sign-extension bits a negative byte gets when
	            // promoted to int.
	            enc[a] = (byte) ((newb[i] >>> 2) & 0x3F);
	            enc[a + 1] = (byte) (((newb[i + 1] >>> 4) & 0x0F) | ((newb[i] << 4) & 0x3F));
	            enc[a + 2] = (byte) (((newb[i + 2] >>> 6) & 0x03) | ((newb[i + 1] << 2) & 0x3F));
	            enc[a + 3] = (byte) (newb[i + 2] & 0x3F);
	            a = a + 4;
	        }
	        for (int i = 0; i < enc.length; i++) {
	            if (enc[i] < 26) {
	                enc[i] += 'A';
	            } else if (enc[i] < 52) {
	                enc[i] += 'a' - 26;
	            } else if (enc[i] < 62) {
	                enc[i] += '0' - 52;
	            } else if (enc[i] < 63) {
	                enc[i] = (byte) '+';
	            } else {
	                enc[i] = (byte) '/';
	            }
	        }
	        for (int i = enc.length - 1; i > (bytes.length << 2) / 3; i--) {
	            enc[i] = (byte) '=';
	        }
	        return new String(enc);
    }
    
    public static String encodeBase64String(String key) {
    	// Encodes the key's default-charset bytes; a null key throws NullPointerException.
    	return encodeBase64(key.getBytes());
    }
    
    /**
     * Works on the string's bytes in place: trailing '=' are counted off, each character becomes
     * its 6-bit value, every four values give three bytes, and the last partial group yields up to
     * two more. Example: "TQ==" has len 2 and output length 2 - 4/4 = 1, and the tail step gives
     * (19<<2)|(16>>>4) = 77, the byte 'M'.
     */
    public static byte[] decodeBase64(String str) {
    	if (str == null) return null;
	        byte[] data = str.getBytes();
	        int len = data.length;
	        // The input needs at least one non-'=' character; otherwise this scan indexes below
	        // zero and throws.
	        for (; data[len - 1] == '='; --len) {
	            ;
	        }
	        // Each group of four characters stands for three bytes, so one byte per four input
	        // characters is subtracted from the unpadded length.
	        byte[] newData = new byte[len - data.length / 4];
	        // '=' becomes 0 so the tail step can read it as empty bits; characters outside the
	        // alphabet keep their raw byte values.
	        for (int i = 0; i < data.length; ++i) {
	            if (data[i] == '=') {
	            	data[i] = 0;
	            } else {
	                if (data[i] == '/') {
	                    data[i] = 63;
	                } else if (data[i] == '+') {
	                    data[i] = 62;
	                } else if (data[i] >= '0' && data[i] <= '9') {
	                    data[i] += 4;
	                } else if (data[i] >= 'a' && data[i] <= 'z') {
	                    data[i] -= 71;
	                } else if (data[i] >= 'A' && data[i] <= 'Z') {
	                    data[i] -= 65;
	                }
	            }
	        }
	        int b = 0;
	        int i;
	        // The bound stops before the last partial group, which the two checks below finish one
	        // byte at a time.
	        for (i = 0; i < newData.length - 2; i += 3) {
	            newData[i] = (byte) ((data[b] << 2) & 255 | (data[b + 1] >>> 4) & 3);
	            newData[i + 1] = (byte) ((data[b + 1] << 4) & 255 | (data[b + 2] >>> 2) & 15);
	            newData[i + 2] = (byte) ((data[b + 2] << 6) & 255 | data[b + 3] & 63);
	            b = b + 4;
	        }
	        if (i < newData.length) {
	        	newData[i] = (byte) ((data[b] << 2) & 255 | (data[b + 1] >>> 4) & 3);
	        }
	        i = i + 1;
	        if (i < newData.length) {
	        	newData[i] = (byte) ((data[b + 1] << 4) & 255 | (data[b + 2] >>> 2) & 15);
	        }
	        return newData;
    }
    
    public static byte[]decodeBase64Bytes(byte[] bytes)  {
        // data aliases the caller's array, so the mapping step rewrites the input in place; null
        // input throws NullPointerException.
        byte[] data = bytes;
        int len = data.length;
        for (; data[len - 1] == '='; --len) {
            ;
        }
        byte[] newData = new byte[len - data.length / 4];
        for (int i = 0; i < data.length; ++i) {
            if (data[i] == '=') {
                data[i] = (byte) 0;
            } else {
                if (data[i] == '/') {
                    data[i] = 63;
                } else if (data[i] == '+') {
                    data[i] = 62;
                } else if (data[i] >= '0' && data[i] <= '9') {
                    data[i] += 4;
                } else if (data[i] >= 'a' && data[i] <= 'z') {
                    data[i] -= 71;
                } else if (data[i] >= 'A' && data[i] <= 'Z') {
                    data[i] -= 65;
                }
            }
        }
        int b = 0;
        int i;
        for (i = 0; i < newData.length - 2; i += 3) {
            newData[i] = (byte) ((data[b] << 2) & 255 | (data[b + 1] >>> 4) & 3);
            newData[i + 1] = (byte) ((data[b + 1] << 4) & 255 | (data[b + 2] >>> 2) & 15);
            newData[i + 2] = (byte) ((data[b + 2] << 6) & 255 | data[b + 3] & 63);
            b = b + 4;
        }
        if (i < newData.length) {
            newData[i] = (byte) ((data[b] << 2) & 255 | (data[b + 1] >>> 4) & 3);
        }
        i = i + 1;
        if (i < newData.length) {
            newData[i] = (byte) ((data[b + 1] << 4) & 255 | (data[b + 2] >>> 2) & 15);
        }
        return newData;
    }
    
    public static Bitmap decodeBase64Bitmap(String str) {
	        // A null string makes decodeBase64 return null and data.length throw; BitmapFactory
	        // returns null for bytes it cannot decode.
	        byte[] data = decodeBase64(str);
	        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }
	
}
