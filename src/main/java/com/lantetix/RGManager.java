/*
 * Process-wide entry point of the points SDK. Static init validates appId, context and
 * permissions. The single instance is created only the first time; that call also installs the
 * crash handler and sends reports 1, 3 and 2. query and spend delegate to a PointsManager. show
 * starts RGActivity with appid and mode extras. showAfterConfig first loads online config and
 * opens the screen from onlineConfigCallback. The listener lives in RGListenerHolder, which
 * RGActivity also reads. destroy clears the singleton so a later init can build a new one.
 */
package com.lantetix;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lantetix.crash.CrashHandler;
import com.lantetix.reportinfo.manager.GpsLocator;
import com.lantetix.reportinfo.manager.ReportEventSender;
import com.lantetix.systeminfo.DeviceInfoProvider;
import com.lantetix.systeminfo.RgLogger;
import com.lantetix.utils.ConfigCallback;
import com.lantetix.utils.PointsManager;
import com.lantetix.utils.RGListenerHolder;
import com.lantetix.utils.SdkUtils;

/**
 * 平台类;
 */
public class RGManager implements ConfigCallback {

	/* ========================SDK控制相关 ======================== */
	private String appId = null;
	/**
	 * Kept as "true" or "false" text because RGActivity reads it as a string extra.
	 */
	private String mode = null;
	/**
	 * Stays null until initInstance passes its checks, and becomes null again after destroy.
	 */
	private static RGManager instance = null;
	// SDK使用的context
	private Context context = null;
	private PointsManager sdkCore = null;

	// 构造方法私有
	private RGManager(Context context, String appId, boolean mode) {
		this.context = context;
		this.appId = appId;
		if (mode) {
			this.mode = "true";
		} else {
			this.mode = "false";
		}

		DeviceInfoProvider.init(context);

		// A context that implements RGListener becomes the listener before PointsManager is built;
		// otherwise PointsManager gets whatever the holder already has, which may be null.
		if (context instanceof RGListener) {
			RGListenerHolder.setListener((RGListener) context);
		}
		sdkCore = new PointsManager(context, appId, this.mode,
				RGListenerHolder.getListener());
	}

	/**
	 * Same as the four-argument init, except GpsLocator is left untouched.
	 */
	public static void init (Context context, String appId, boolean mode){
		initInstance(context, appId, mode);
	}
	
	// 初始化方法
	public static void init(Context context, String appId, boolean mode,
			boolean isGpsEnable) {
		// setEnabled runs even when initInstance returned early.
		initInstance(context, appId, mode);
		// ======开启GPS==========
		GpsLocator.getInstance(context).setEnabled(isGpsEnable);
	}

	private static void initInstance(Context context, String appId, boolean mode){
		// A null or empty appId, or a null context, logs and returns, leaving any existing
		// instance as it was.
		if (TextUtils.isEmpty(appId) || context == null) {
			Log.e("com.example.sdk", "初始化失败，请检查传入参数是否正确！");
			return;
		}

		if (!SdkUtils.hasRequiredPermissions(context)) {
			// 提示用户添加相关权限
			Log.e("com.example.sdk", "请添加相关权限");
			return;
		}

		// Later init calls are ignored while an instance exists; their context, appId and mode
		// have no effect until destroy.
		if (instance == null) {
			RgLogger.debug("创建一个新的sInstance.");
			instance = new RGManager(context, appId, mode);
			CrashHandler.getInstance(context).install();
			// 上报模块
			ReportEventSender.getInstance(context, appId).report(1);
			// The three reports are sent in the order 1, 3, 2, and only when the instance is first
			// created.
			ReportEventSender.getInstance(context, appId).report(3);
			ReportEventSender.getInstance(context, appId).report(2);
		}
	}
	
	
	/**
	 * Returns null when init has not succeeded yet or destroy has run, so callers must check.
	 */
	public static RGManager getInstance() {
		if (instance == null) {
			Log.e("com.example.sdk", "请检查是否已经调用 init 方法进行初始化，或者是否添加相关权限！");
		}
		return instance;
	}

	/**
	 * 设置积分墙回调
	 * 
	 * @param listener
	 */
	public void setListener(RGListener listener) {
		// The holder is updated even when sdkCore is null, so a later RGActivity still picks up
		// the listener.
		RGListenerHolder.setListener(listener);
		if (null != sdkCore) {
			sdkCore.setListener(listener);
		}
	}

	/* =================查询积分操作====================== */

	/**
	 * 查询当前用户的积分
	 */
	public void query() {
		// After destroy, appId and context are null, so this logs and returns.
		if (TextUtils.isEmpty(appId) || context == null) {
			Log.e("com.example.sdk", "查询失败，请检查传入参数是否正确，或者是否添加相关权限！");
			return;
		}
		if (null != sdkCore) {
			sdkCore.query();
		}
	}

	/**
	 * 消费积分
	 */
	public void spend() {
		if (TextUtils.isEmpty(appId) || context == null) {
			Log.e("com.example.sdk", "消费失败，请检查传入参数是否正确，或者是否添加相关权限！！");
			return;
		}
		if (null != sdkCore) {
			sdkCore.consume();
		}
	}

	/* ================开放到界面的积分墙======================== */

	/**
	 * 弹出积分墙;
	 */
	public void show() {
		if (TextUtils.isEmpty(appId) || context == null) {
			Log.e("com.example.sdk", "弹出积分墙失败，请检查传入参数是否正确，或者是否添加相关权限！！");
			return;
		}
		goWall();
	}

	// 释放资源
	public void destroy() {
		if (context != null) {
			// Puts back the handler that was the default before install.
			CrashHandler.getInstance(context).uninstall();
		}
		context = null;
		appId = null;
		// Clearing the singleton lets the next init create a fresh instance.
		instance = null;
		mode = null;
		sdkCore = null;

		System.gc();
	}

	public void goWall() {
		if (context != null) {
			Intent intent = new Intent(context, RGActivity.class);
			intent.putExtra("appid", appId);
			intent.putExtra("mode", mode);
			// NEW_TASK is needed because the stored context may not be an Activity, and Android
			// requires this flag to start an activity from a non-Activity context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/* =======================在线配置相关================================ */
	private void loadConfig() {
		if (null != sdkCore) {
			// Registering this object before loading means onlineConfigCallback receives the
			// result.
			sdkCore.setConfigListener(this);
			sdkCore.loadConfig();
		}
	}

	/**
	 * 弹出积分墙;
	 */
	public void showAfterConfig() {
		if (TextUtils.isEmpty(appId) || context == null) {
			Log.e("com.example.sdk", "弹出积分墙失败，请检查传入参数是否正确，或者是否添加相关权限！！");
			return;
		}
		loadConfig();
	}

	/**
	 * 在线配置加载完成后打开积分墙
	 */
	@Override
	public void onlineConfigCallback(boolean config_result, String message) {
		// On a failed config load nothing opens, and message is not used.
		if (config_result && context != null) {
			Intent intent = new Intent(context, RGActivity.class);
			intent.putExtra("appid", appId);
			intent.putExtra("mode", mode);
			Bundle bundle = new Bundle();
			// The config goes in as a Serializable; RGActivity reads it back under "configitem"
			// and casts it to ConfigItem.
			bundle.putSerializable("configitem", sdkCore.getConfig());
			intent.putExtras(bundle);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	public String getSDKVersion() {
		return "1.0.9";
	}
}
