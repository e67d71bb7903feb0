/*
 * Shows the points wall screen. The layout is built in code: a vertical white root holding a title
 * bar, whose back button finishes the activity, and a pull-to-refresh container that wraps the
 * view produced by an AdController. The controller is set up from the launching intent's "appid",
 * "mode" and optional "configitem" extras, which RGManager supplies. Lifecycle hooks pass refresh
 * and window focus on to the controller. onDestroy releases the controller, content view, title
 * bar background and GPS dialog.
 */
package com.lantetix;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lantetix.meta.ConfigItem;
import com.lantetix.reportinfo.manager.GpsLocator;
import com.lantetix.systeminfo.RgLogger;
import com.lantetix.utils.AdController;
import com.lantetix.utils.RGListenerHolder;
import com.lantetix.webview.PullRefreshLayout;
import com.lantetix.webview.ToolbarLayout;

public class RGActivity extends Activity {
	private ToolbarLayout titleBar;// 标题栏
	private LinearLayout rootLayout;

	/**
	 * Set to null in onDestroy, so every later callback, including RefreshListener, checks it for
	 * null first.
	 */
	public AdController controller = null;

	/**
	 * Package-private so RefreshListener can read its refreshState and contentHolder.
	 */
	PullRefreshLayout webContainer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		RgLogger.debug("onCreate");

		// Android only accepts window features requested before setContentView, so this call must
		// come first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		RgLogger.info("获取屏幕像素密度" + dm.density);
		// 顶级元素
		rootLayout = new LinearLayout(this);
		LinearLayout.LayoutParams rootLlp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setLayoutParams(rootLlp);
		rootLayout.setBackgroundColor(Color.WHITE);
		setContentView(rootLayout);

		// 标题栏，包含close按钮
		titleBar = new ToolbarLayout(this);
		// Title bar height is 44 density-independent units turned into pixels and truncated by the
		// cast, e.g. density 1.5 gives 66 px and density 2.0 gives 88 px.
		RelativeLayout.LayoutParams titleLlp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, (int) (44 * dm.density));
		titleBar.setLayoutParams(titleLlp);
		titleBar.backButton.setOnClickListener(new CloseClickListener(this));
		rootLayout.addView(titleBar);

		webContainer = new PullRefreshLayout(this);
		webContainer.setOrientation(LinearLayout.VERTICAL);
		webContainer.setFocusable(true);
		LinearLayout.LayoutParams webContainerLlp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		webContainer.setLayoutParams(webContainerLlp);
		webContainer.setBackgroundColor(Color.WHITE);
		webContainer.setRefreshListener(new RefreshListener(this));

		controller = new AdController(this);
		// RGManager stores mode as the string "true" or "false", which is why it is read with
		// getStringExtra.
		String appid = getIntent().getStringExtra("appid");
		controller.setAppId(appid);
		String mode = getIntent().getStringExtra("mode");
		controller.setMode(mode);
		ConfigItem config = (ConfigItem) getIntent().getSerializableExtra("configitem");
		// "configitem" is only present when RGManager.onlineConfigCallback launched the screen;
		// goWall leaves it out, so the plain load path runs.
		if (null != config) {
			controller.setConfigItem(config);
			controller.loadWithConfig();
		} else {
			controller.load();
		}

		// adView may be null here, for example when loading did not produce a view; every use
		// below checks for that.
		webContainer.contentHolder = controller.adView;
		// Picks up the listener set through RGManager, so load results reach the host app.
		if (RGListenerHolder.getListener() != null) {
			controller.setListener(RGListenerHolder.getListener());
		}

		if (controller.adView != null && webContainer.contentHolder != null) {
			webContainer.contentHolder.setBackgroundColor(Color.WHITE);
			webContainer.contentHolder.setContentListener(new ContentListener(this));
			// init runs only once per content view, so a view that is already initialized is not
			// set up again.
			if (!webContainer.contentHolder.initialized) {
				webContainer.contentHolder.init(this);
			}
			
		} else if (controller.listener != null) {
			// Reports failure with code 14 only when a listener exists; with no listener the
			// screen just closes below.
			controller.notifyLoadFailed(14, "获取失败");
		}
		// Without a content view there is nothing to show: the screen closes.
		if (webContainer.contentHolder == null) {
			finish();
			return;
		}
		// Only reached when contentHolder is non-null, because the check above returns first.
		webContainer.childContainer = webContainer.contentHolder.container;

		rootLayout.setVisibility(View.VISIBLE);
		// The content view fills the pull-to-refresh container, and that container goes under the
		// title bar in the vertical root.
		webContainer.addView(webContainer.contentHolder, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		rootLayout.addView(webContainer);

		GpsLocator.getInstance(this).promptEnableGps(this);
		// Starts GPS updates after the prompt, with 0 as the argument.
		GpsLocator.getInstance(this).startRepeatingUpdates(0);
	}

	@Override
	protected void onDestroy() {
		RgLogger.error("界面析构" + controller);
		if (null != controller) {
			controller.release();
		}
		// The controller is released before the content view, and the content view is detached
		// before its release.
		controller = null;

		if (null != webContainer && null != webContainer.contentHolder) {
			webContainer.contentHolder.detach();
			webContainer.contentHolder.release();
			webContainer.contentHolder = null;
		}
		if (titleBar != null) {
			titleBar.releaseBackground();
		}
		// The GPS dialog is dismissed before super.onDestroy, while the activity is still valid.
		GpsLocator.getInstance(this).dismissGpsDialog();
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		// Returning to the stopped screen reloads content; controller is null after onDestroy.
		if (controller != null) {
			// Reloads the content each time the stopped screen comes back into view.
			controller.refresh();
		}

		super.onRestart();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		RgLogger.debug("onWindowVisibilityChanged" + "#########################" + hasFocus);
		if (controller != null) {
			// Passes every focus change on, both gaining and losing it.
			controller.setWindowFocused(hasFocus);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Adds nothing beyond the default handling.
		super.onConfigurationChanged(newConfig);

	}

}
