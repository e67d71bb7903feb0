/*
 * Runs RGManager against WallServer from init to teardown. It covers the start reports and the
 * singleton, the refused init cases, points query and spend, showAfterConfig with good and failing
 * answers, crash recording and chaining, and location in requests with and without the GPS option.
 * Each test waits for callbacks or server requests through SdkTestBase.
 */
package com.lantetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;

import com.lantetix.crash.CrashHandler;
import com.lantetix.crash.CrashInfo;
import com.lantetix.crash.CrashReporter;
import com.lantetix.meta.ConfigItem;
import com.lantetix.utils.SdkUtils;
import com.lantetix.webstatus.manager.DownloadStatusManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class CoreTest extends SdkTestBase {

	@Test
	public void initSendsStartReportsOnceUntilDestroy() throws Exception {
		init();
		RGManager first = RGManager.getInstance();
		assertNotNull(first);
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
		// After init, three report requests are expected on the config address.
		waitFor(() -> requests("/aw/config/report?") == 3);
		// A second init while the instance exists must keep the same instance. The 200 ms sleep
		// gives any extra report time to arrive before the list is checked.
		RGManager.init(app, "other-app", true);
		assertSame(first, RGManager.getInstance());
		Thread.sleep(200);
		List<String> types = new ArrayList<String>();
		for (String request : server.requests) {
			// replaceAll strips everything up to the last "&type=", so only the type value is
			// left. The expected order is 1, 3, 2.
			types.add(request.replaceAll(".*&type=", ""));
			assertTrue(request, request.contains("app_id=app-1&"));
			// uuid2 is not empty because SdkTestBase fixes ANDROID_ID before each test.
			assertFalse(request, request.contains("uuid2=&"));
		}
		assertEquals(Arrays.asList("1", "3", "2"), types);
		assertEquals("1.0.9", first.getSDKVersion());

		// destroy clears the instance, so a later init builds a new one.
		first.destroy();
		assertNull(RGManager.getInstance());
		RGManager.init(app, "other-app", true);
		assertNotNull(RGManager.getInstance());
	}

	@Test
	public void initRefusesBadArgumentsAndMissingPermissions() {
		// An empty app id and a null context are each refused without creating a manager.
		RGManager.init(app, "", false);
		RGManager.init(null, APP, false);
		assertNull(RGManager.getInstance());

		// Removing READ_PHONE_STATE from the declared permissions makes init refuse.
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		List<String> permissions = new ArrayList<String>(Arrays.asList(info.requestedPermissions));
		permissions.remove(Manifest.permission.READ_PHONE_STATE);
		info.requestedPermissions = permissions.toArray(new String[0]);
		RGManager.init(app, APP, false);
		assertNull(RGManager.getInstance());
	}

	@Test
	public void queryAndSpendReachThePointsServer() throws Exception {
		init();
		RGManager.getInstance().query();
		// The server starts the app with 120 points. The first spend brings the balance to 0, the
		// second spend fails, and the last query reports 0.
		assertEquals("query true 120 查询成功", nextCall(0));
		RGManager.getInstance().spend();
		assertEquals("spend true 消费成功", nextCall(1));
		assertEquals(0, server.balance(APP));
		RGManager.getInstance().spend();
		assertEquals("spend false 消费失败", nextCall(2));
		RGManager.getInstance().query();
		assertEquals("query true 0 查询成功", nextCall(3));
	}

	@Test
	public void queryErrors() throws Exception {
		// The server doesn't know this app id, so the query answers with an error and 0 points.
		RGManager.init(app, "unknown-app", false);
		RGManager.getInstance().setListener(listener);
		RGManager.getInstance().query();
		assertEquals("query false 0 应用账户不存在", nextCall(0));

		// With the stored points address at a missing path, both query and spend fail with the
		// network error.
		app.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putString("RG_Itgl_Addr", server.address() + "/nothing").commit();
		RGManager.getInstance().query();
		assertEquals("query false 0 网络错误", nextCall(1));
		RGManager.getInstance().spend();
		assertEquals("spend false 网络错误", nextCall(2));
	}

	@Test
	public void showAfterConfigOpensTheWallWithTheConfig() throws Exception {
		init();
		RGManager.getInstance().showAfterConfig();
		// showAfterConfig fetches the config on a worker thread; the wall activity starts only
		// after the answer comes back, hence the wait.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(RGActivity.class.getName(), intent.getComponent().getClassName());
		ConfigItem config = (ConfigItem) intent.getSerializableExtra("configitem");
		assertEquals("0", config.getCode());
		assertTrue(config.getUrl().startsWith(server.address() + "/aw/wall?app_id=app-1"));
		assertEquals(server.address() + "/aw/integral", config.getItglAddress());
	}

	@Test
	public void showAfterConfigWithAFailingCodeOpensNothing() throws Exception {
		RGManager.init(app, "unknown-app", false);
		RGManager.getInstance().setListener(listener);
		RGManager.getInstance().showAfterConfig();
		assertEquals("failed 5 应用账户不存在", nextCall(0));
		assertNull(shadowOf(app).getNextStartedActivity());

		// configUrl holds the config address in Base64. Pointing it at a missing path makes the
		// fetch fail with code 14.
		SdkUtils.configUrl = DownloadStatusManager.encodeBase64String(server.address() + "/nothing");
		RGManager.getInstance().showAfterConfig();
		assertEquals("failed 14 其他错误", nextCall(1));
	}

	@Test
	public void crashesAreRecordedNewestFirstAndPassedOn() throws Exception {
		final List<Throwable> passedOn = new ArrayList<Throwable>();
		// This handler is installed before init, so CrashHandler must pass each crash on to it.
		Thread.UncaughtExceptionHandler previous = (thread, error) -> passedOn.add(error);
		Thread.setDefaultUncaughtExceptionHandler(previous);
		init();
		for (final String message : new String[] { "first", "second" }) {
			Thread thread = new Thread(() -> {
				throw new IllegalStateException(message);
			});
			thread.start();
			thread.join();
			// The short sleep keeps the two crash times apart, so the strict newest-first check on
			// the times holds.
			Thread.sleep(5);
		}
		assertEquals(2, passedOn.size());
		List<CrashInfo> crashes = CrashReporter.getInstance(app).getCrashInfos();
		assertEquals(2, crashes.size());
		CrashInfo newest = crashes.get(0);
		assertEquals("second", newest.getCrashMessage());
		assertTrue(newest.getCrashTime() > crashes.get(1).getCrashTime());
		assertTrue(newest.getStackTrace().contains("IllegalStateException"));
		assertEquals("1.0.9", newest.getSdkVersion());
		assertNotNull(newest.getOsVersion());

		// destroy must put back the earlier handler, and a second init and destroy must do the
		// same, so CrashHandler never ends up chaining to itself.
		RGManager.getInstance().destroy();
		assertSame(previous, Thread.getDefaultUncaughtExceptionHandler());
		init();
		RGManager.getInstance().destroy();
		assertSame(previous, Thread.getDefaultUncaughtExceptionHandler());
	}

	@Test
	public void gpsPromptsTracksAndReportsLocationWhileTheWallIsShown() throws Exception {
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// GPS off with the network provider on, together with the fourth init argument true, makes
		// the wall show the location prompt dialog.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		RGManager.init(app, APP, false, true);
		ActivityController<RGActivity> wall = openWall();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(31.25);
		here.setLongitude(121.5);
		// A location reported while the wall is shown is kept, and it appears in the next points
		// query.
		shadowOf(locations).simulateLocation(here);
		idle();
		RGManager.getInstance().query();
		waitFor(() -> requests("/aw/integral/query?") == 1);
		assertTrue(lastRequest("/aw/integral/query?").contains("lat=31.25&lng=121.5&"));

		// Closing the wall dismisses the prompt and stops tracking: the later update to latitude
		// 10 is ignored, and the query still carries 31.25.
		wall.pause().stop().destroy();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		here.setLatitude(10);
		shadowOf(locations).simulateLocation(here);
		idle();
		RGManager.getInstance().query();
		waitFor(() -> requests("/aw/integral/query?") == 2);
		assertTrue(lastRequest("/aw/integral/query?").contains("lat=31.25&"));
	}

	@Test
	public void withoutGpsNoPromptAndNoLocation() throws Exception {
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// With the fourth argument false there is no prompt, and no location is ever added to the
		// query.
		RGManager.init(app, APP, false, false);
		openWall();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		shadowOf(locations).simulateLocation(new Location(LocationManager.NETWORK_PROVIDER));
		idle();
		RGManager.getInstance().query();
		waitFor(() -> requests("/aw/integral/query?") == 1);
		assertFalse(lastRequest("/aw/integral/query?").contains("lat="));
	}
}
