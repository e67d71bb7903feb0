package com.lantetix.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.WebView;

import com.lantetix.RGListener;
import com.lantetix.meta.ConfigItem;
import com.lantetix.systeminfo.CacheStore;
import com.lantetix.systeminfo.RgLogger;
import com.lantetix.webstatus.manager.DownloadStatusManager;
import com.lantetix.webview.RefreshContentHolder;

/**
 * The wall's controller: gets the wall address (ConfigTask through PointsManager, or the given
 * ConfigItem), loads the page into the content view, does what the page's messages ask and tells
 * the listener. Runs on the main thread.
 */
public class AdController implements ConfigCallback {

	public Context context;
	/** the wall's content view */
	public RefreshContentHolder adView;
	public RGListener listener;
	public boolean loading = false;
	public ConfigItem adInfo;
	/** asks the address again when an answer came without one (message 1) */
	Handler retryHandler;

	private String appId;
	private String mode;
	private ConfigItem configItem;
	private boolean windowFocused = false;
	private int retries = 0;
	private PointsManager pointsManager;
	private DownloadStatusManager downloadStatusManager;
	private ItglAddressHandler itglAddressHandler = new ItglAddressHandler(this);
	private ImageLoadHandler imageLoadHandler = new ImageLoadHandler(this);

	public AdController(Context context) {
		this.context = context;
		adView = new RefreshContentHolder(context);
		adView.setListener(new PrefsHelper(this));
		downloadStatusManager = new DownloadStatusManager(this, context);
		retryHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what != 1) {
					return;
				}
				if (retries++ < 3) {
					load();
				} else {
					notifyLoadFailed(14, SdkUtils.errorMessageForCode("14"));
				}
			}
		};
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public void setConfigItem(ConfigItem configItem) {
		this.configItem = configItem;
	}

	public void setListener(RGListener listener) {
		this.listener = listener;
		if (pointsManager != null) {
			pointsManager.setListener(listener);
		}
	}

	public void setWindowFocused(boolean focused) {
		windowFocused = focused;
	}

	/**
	 * Asks the config address for the wall address on a worker thread; a failing answer reaches
	 * the listener through PointsManager.
	 */
	public void load() {
		loading = true;
		if (pointsManager == null) {
			pointsManager = new PointsManager(context, appId, mode, listener);
			pointsManager.setConfigListener(this);
		}
		pointsManager.loadConfig();
	}

	/**
	 * Takes the wall address from the ConfigItem that showAfterConfig fetched.
	 */
	public void loadWithConfig() {
		loading = true;
		adInfo = configItem;
		itglAddressHandler.sendEmptyMessage(1);
	}

	@Override
	public void onlineConfigCallback(boolean config_result, String message) {
		if (config_result) {
			adInfo = pointsManager.getConfig();
			itglAddressHandler.sendEmptyMessage(1);
		} else {
			loading = false;
		}
	}

	public boolean checkAddress(String url) {
		Uri uri = Uri.parse(url);
		if (("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) && uri.getHost() != null) {
			return true;
		}
		notifyLoadFailed(14, SdkUtils.errorMessageForCode("14"));
		return false;
	}

	public void finishAddressLoad() {
		loading = false;
		retries = 0;
		adView.loadPage(adInfo.getUrl());
		if (adInfo.getImage() != null) {
			CacheStore.encodedImage = adInfo.getImage();
			imageLoadHandler.sendEmptyMessage(255);
		}
		if (listener != null) {
			listener.RGLoadSuccessCallback();
		}
	}

	/**
	 * Reloads the wall page, or asks the address again when there is none yet.
	 */
	public void refresh() {
		if (adInfo != null && adInfo.getUrl() != null) {
			adView.loadPage(adInfo.getUrl());
		} else {
			load();
		}
	}

	public void notifyLoadFailed(int code, String message) {
		loading = false;
		if (listener != null) {
			listener.RGLoadFailedCallback(code, message);
		}
	}

	/**
	 * A page event: a failed page is a load failure; an amsg: message
	 * (amsg://COMMAND?name=value...) asks for a download, a pause, an app to open or the
	 * download statuses.
	 */
	public void dispatch(String eventName, WebViewJsEvent event, WebView webView) {
		RgLogger.debug("dispatch " + event + ":" + eventName);
		if (event == WebViewJsEvent.FAILED_WEBVIEW_JS) {
			notifyLoadFailed(14, SdkUtils.errorMessageForCode("14"));
		} else if (event == WebViewJsEvent.GETAMSG_WEBVIEW_JS) {
			Uri message = Uri.parse(eventName);
			String command = message.getHost();
			String id = message.getQueryParameter("id");
			if ("download".equals(command)) {
				String apkUrl = message.getQueryParameter("url");
				if (TextUtils.isEmpty(apkUrl)) {
					downloadStatusManager.notifyDownloadError(id);
				} else {
					downloadStatusManager.startDownload(id, apkUrl, message.getQueryParameter("file"),
							message.getQueryParameter("pkg"), message.getQueryParameter("ssn"), appId, mode);
				}
			} else if ("pause".equals(command)) {
				downloadStatusManager.pauseDownload(id);
			} else if ("open".equals(command)) {
				downloadStatusManager.launchApp(message.getQueryParameter("pkg"));
			} else if ("status".equals(command)) {
				downloadStatusManager.requestStatuses();
			}
		}
	}

	/**
	 * The wall is closing: nothing more reaches the page or the listener after the close call.
	 */
	public void release() {
		itglAddressHandler.removeCallbacksAndMessages(null);
		imageLoadHandler.removeCallbacksAndMessages(null);
		retryHandler.removeCallbacksAndMessages(null);
		if (pointsManager != null) {
			pointsManager.setConfigListener(null);
			pointsManager.setListener(null);
		}
		downloadStatusManager.unregisterResultReceiver();
		if (listener != null) {
			listener.RGCloseActionCallback();
		}
		listener = null;
	}
}
