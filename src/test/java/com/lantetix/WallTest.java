/*
 * Tests the wall activity once RGManager has opened it. Covered are loading the page into both web
 * views and storing the points address, error codes, a config passed in the intent, closing and
 * release, pull-to-refresh, amsg page messages driving downloads with status broadcasts sent back
 * to the page, page failures, and an image from the config answer. Most tests start from
 * loadedWall, which waits for the "loaded" callback.
 */
package com.lantetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lantetix.download.RGDownloadItem;
import com.lantetix.meta.ConfigItem;
import com.lantetix.webstatus.manager.DownloadStatusManager;
import com.lantetix.webview.RefreshContentHolder;
import com.lantetix.webview.ToolbarLayout;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class WallTest extends SdkTestBase {

	private ActivityController<RGActivity> loadedWall() throws Exception {
		init();
		ActivityController<RGActivity> wall = openWall();
		assertEquals("loaded", nextCall(0));
		return wall;
	}

	private static WebView page(ActivityController<RGActivity> wall) {
		// Web view 100, the one that shows the wall.
		return wall.get().controller.adView.getPrimaryWebView();
	}

	private static WebViewClient browser(WebView page) {
		return shadowOf(page).getWebViewClient();
	}

	@Test
	public void openingTheWallLoadsThePageAndStoresThePointsAddress() throws Exception {
		ActivityController<RGActivity> wall = loadedWall();
		RefreshContentHolder content = wall.get().controller.adView;
		String url = shadowOf(content.getPrimaryWebView()).getLastLoadedUrl();
		assertTrue(url, url.startsWith(server.address() + "/aw/wall?app_id=app-1&ssn="));
		assertEquals(100, content.getPrimaryWebView().getId());
		assertEquals(url, shadowOf(content.getSecondaryWebView()).getLastLoadedUrl());
		assertNotNull(shadowOf(content.getSecondaryWebView()).getJavascriptInterface("adCheckJs"));
		// A successful config answer stores the points address in the "data" preferences as
		// RG_Itgl_Addr.
		assertEquals(server.address() + "/aw/integral",
				app.getSharedPreferences("data", Context.MODE_PRIVATE).getString("RG_Itgl_Addr", null));
		// The placeholder stays visible until the primary web view reports the page finished.
		assertEquals(View.VISIBLE, content.placeholder.getVisibility());
		ViewGroup root = (ViewGroup) ((ViewGroup) wall.get().findViewById(android.R.id.content)).getChildAt(0);
		Bitmap back = ((BitmapDrawable) ((ToolbarLayout) root.getChildAt(0)).backButton.getBackground()).getBitmap();
		assertEquals(102, back.getWidth());
		// The client's onPageFinished is called by hand with the loaded address, which hides the
		// placeholder.
		browser(content.getPrimaryWebView()).onPageFinished(content.getPrimaryWebView(), url);
		assertEquals(View.GONE, content.placeholder.getVisibility());
	}

	@Test
	public void anErrorCodeFailsTheLoad() throws Exception {
		RGManager.init(app, "unknown-app", false);
		RGManager.getInstance().setListener(listener);
		openWall();
		assertEquals("failed 5 应用账户不存在", nextCall(0));
	}

	@Test
	public void theGivenConfigIsUsedAndOneWithoutAddressIsAskedAgain() throws Exception {
		init();
		RGManager.getInstance().showAfterConfig();
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		ActivityController<RGActivity> wall = startWall(shadowOf(app).getNextStartedActivity());
		assertEquals("loaded", nextCall(0));
		// The wall uses the ConfigItem from the intent, so showAfterConfig's request is the only
		// config request.
		assertEquals(1, requests("/aw/config?"));
		assertTrue(shadowOf(page(wall)).getLastLoadedUrl().startsWith(server.address() + "/aw/wall"));

		// A config with code "0" but no address makes the wall request the config again: there is
		// a second request, and the page still loads.
		ConfigItem noAddress = new ConfigItem();
		noAddress.setCode("0");
		Intent intent = new Intent(app, RGActivity.class).putExtra("appid", APP).putExtra("mode", "false")
				.putExtra("configitem", noAddress);
		wall = startWall(intent);
		assertEquals("loaded", nextCall(1));
		assertEquals(2, requests("/aw/config?"));
	}

	@Test
	public void theBackButtonClosesAndReleasesTheWall() throws Exception {
		ActivityController<RGActivity> wall = loadedWall();
		RefreshContentHolder content = wall.get().controller.adView;
		ViewGroup root = (ViewGroup) ((ViewGroup) wall.get().findViewById(android.R.id.content)).getChildAt(0);
		((ToolbarLayout) root.getChildAt(0)).backButton.performClick();
		assertTrue(wall.get().isFinishing());
		// Destroying the activity releases the controller: the close callback runs and both web
		// views are destroyed.
		wall.pause().stop().destroy();
		assertEquals("close", calls.get(1));
		assertTrue(shadowOf(content.getPrimaryWebView()).wasDestroyCalled());
		assertTrue(shadowOf(content.getSecondaryWebView()).wasDestroyCalled());
		// A status broadcast after release must not reach the page, so no javascript: address is
		// loaded.
		app.sendBroadcast(new Intent("com.lantetix.download.result.message").putExtra("status", 1).putExtra("adid", "a"));
		idle();
		assertFalse(shadowOf(content.getPrimaryWebView()).getLastLoadedUrl().startsWith("javascript:"));
	}

	/**
	 * A touch that goes down at y 100, moves through 300 to 600 and lifts there, a 500-pixel pull.
	 */
	private static void pull(View container) {
		long now = SystemClock.uptimeMillis();
		container.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 100, 0));
		container.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 300, 0));
		container.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 600, 0));
		container.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 600, 0));
	}

	@Test
	public void pullingDownRefreshesUntilThePageHasLoaded() throws Exception {
		ActivityController<RGActivity> wall = loadedWall();
		WebView page = page(wall);
		String url = shadowOf(page).getLastLoadedUrl();
		// Loading about:blank first means a reload shows up as the wall address coming back.
		page.loadUrl("about:blank");
		pull(wall.get().webContainer);
		// After the pull the container is in state 4 and the page is loaded again.
		assertEquals(4, wall.get().webContainer.refreshState);
		assertEquals(url, shadowOf(page).getLastLoadedUrl());
		// A second pull while that reload hasn't finished also stays in state 4 but loads nothing,
		// so about:blank remains.
		page.loadUrl("about:blank");
		pull(wall.get().webContainer);
		assertEquals(4, wall.get().webContainer.refreshState);
		assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());
		// Finishing the page with the wall address brings the container back to state 1.
		browser(page).onPageFinished(page, url);
		assertEquals(1, wall.get().webContainer.refreshState);
	}

	@Test
	public void pageMessagesDriveDownloadsAndStatusesComeBack() throws Exception {
		ActivityController<RGActivity> wall = loadedWall();
		WebView page = page(wall);
		// The download message becomes a started service whose RGDownloadItem carries the id, apk
		// address and package from the query.
		browser(page).shouldOverrideUrlLoading(page, "amsg://download?id=ad-9&url=" + Uri.encode(server.address() + "/aw/apk/ad-9")
				+ "&file=Game.apk&pkg=com.example.game&ssn=s1");
		Intent download = shadowOf(app).getNextStartedService();
		RGDownloadItem item = download.getParcelableExtra("downloadItem");
		assertEquals("ad-9", item.getId());
		assertEquals(server.address() + "/aw/apk/ad-9", item.getUrl());
		assertEquals("com.example.game", item.getPackageName());

		browser(page).shouldOverrideUrlLoading(page, "amsg://pause?id=ad-9");
		Intent pause = shadowOf(app).getNextStartedService();
		// pause starts the service with type 1 and the ad id as "appid"; status uses type 2.
		assertEquals(1, pause.getIntExtra("type", -1));
		assertEquals("ad-9", pause.getStringExtra("appid"));
		browser(page).shouldOverrideUrlLoading(page, "amsg://status");
		assertEquals(2, shadowOf(app).getNextStartedService().getIntExtra("type", -1));

		// The package must resolve to a launcher activity before the open message can start it.
		installLaunchable("com.example.game");
		browser(page).shouldOverrideUrlLoading(page, "amsg://open?pkg=com.example.game");
		assertEquals("com.example.game", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

		// A broadcast with status 4 and progress 30 is turned into a drawUI call that the page
		// loads as a javascript: address.
		app.sendBroadcast(new Intent("com.lantetix.download.result.message").putExtra("status", 4).putExtra("adid", "ad-9")
				.putExtra("progress", 30));
		idle();
		assertEquals("javascript:drawUI('DownloadProgress','ad-9',{\"progress\":30})", shadowOf(page).getLastLoadedUrl());
		// A download message without a url makes no download; the page is told DownloadError for
		// that id.
		browser(page).shouldOverrideUrlLoading(page, "amsg://download?id=ad-8&file=Game.apk");
		idle();
		assertEquals("javascript:drawUI('DownloadError','ad-8')", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void aFailedPageFailsTheLoad() throws Exception {
		ActivityController<RGActivity> wall = loadedWall();
		WebView page = page(wall);
		// Both a finish on another address and a load error give failure code 14.
		browser(page).onPageFinished(page, "about:blank");
		assertEquals("failed 14 拉取失败", calls.get(1));
		browser(page).onReceivedError(page, -2, "host lookup", server.address() + "/aw/wall");
		assertEquals("failed 14 拉取失败", calls.get(2));

		WebView check = wall.get().controller.adView.getSecondaryWebView();
		Object adCheckJs = shadowOf(check).getJavascriptInterface("adCheckJs");
		// checkJs is called through reflection on the interface object. "true" adds no callback,
		// and "false" fails the load.
		Method checkJs = adCheckJs.getClass().getMethod("checkJs", String.class);
		checkJs.setAccessible(true);
		checkJs.invoke(adCheckJs, "true");
		assertEquals(3, calls.size());
		checkJs.invoke(adCheckJs, "false");
		assertEquals("failed 14 拉取失败", calls.get(3));
	}

	@Test
	public void anImageInTheAnswerIsShownInPlaceOfThePlaceholder() throws Exception {
		// A 4×4 PNG is Base64-encoded and put in the server's config answer for the app.
		Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		red.eraseColor(0xFFFF0000);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		red.compress(Bitmap.CompressFormat.PNG, 100, png);
		server.setImage(APP, DownloadStatusManager.encodeBase64(png.toByteArray()));
		ActivityController<RGActivity> wall = loadedWall();
		// Once the main looper has run, the image is shown in the container, the placeholder is
		// hidden, and the view no longer keeps the bitmap.
		idle();
		RefreshContentHolder content = wall.get().controller.adView;
		assertEquals(View.VISIBLE, content.container.getVisibility());
		assertEquals(View.GONE, content.placeholder.getVisibility());
		assertNotNull(content.imageView.getDrawable());
		assertNull(content.bitmap);
	}
}
