/*
 * Base class for the SDK's Robolectric tests. Before each test it nulls each singleton's static
 * "instance" by reflection, clears RGListenerHolder, fixes ANDROID_ID, and starts a WallServer
 * that the SDK is pointed at, with APP holding 120 points. After each test it destroys any
 * RGManager, clears the default crash handler and stops the server. Helpers open the wall, install
 * launchable packages, count server requests and pump the main looper until a condition holds.
 */
package com.lantetix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;

import com.lantetix.crash.CrashHandler;
import com.lantetix.crash.CrashReporter;
import com.lantetix.reportinfo.manager.GpsLocator;
import com.lantetix.reportinfo.manager.ReportEventSender;
import com.lantetix.utils.RGListenerHolder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.WallServer;

/**
 * A host app under Robolectric against the stand-in server, with a listener that records each
 * callback. The SDK's singletons are cleared between tests, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
	protected static final String APP = "app-1";

	protected WallServer server;
	protected Application app;
	/**
	 * Each callback is stored as one string, such as "query true 120 " followed by the message,
	 * and tests compare these strings whole.
	 */
	protected final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	protected final RGListener listener = new RGListener() {
		public void RGCloseActionCallback() {
			calls.add("close");
		}

		public void RGQueryCallback(boolean result, long points, String message) {
			calls.add("query " + result + " " + points + " " + message);
		}

		public void RGSpendCallback(boolean result, String message) {
			calls.add("spend " + result + " " + message);
		}

		public void RGLoadSuccessCallback() {
			calls.add("loaded");
		}

		public void RGLoadFailedCallback(int code, String message) {
			calls.add("failed " + code + " " + message);
		}
	};

	@Before
	public void startServer() throws Exception {
		// DownloadReporter is looked up by name rather than through an import; all five classes
		// keep their single instance in a static field named "instance".
		for (Class<?> singleton : new Class<?>[] { CrashHandler.class, CrashReporter.class, GpsLocator.class,
				ReportEventSender.class, Class.forName("com.lantetix.download.DownloadReporter") }) {
			setStatic(singleton, "instance", null);
		}
		RGListenerHolder.setListener(null);
		app = RuntimeEnvironment.getApplication();
		// A fixed ANDROID_ID makes uuid2 a non-empty hash in every request.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		server = new WallServer();
		server.pointSdkHere();
		server.addApp(APP, 120);
	}

	@After
	public void stopServer() {
		if (RGManager.getInstance() != null) {
			RGManager.getInstance().destroy();
		}
		// Clears the default handler so that a CrashHandler left by one test doesn't wrap the next
		// test's handler.
		Thread.setDefaultUncaughtExceptionHandler(null);
		server.stop();
	}

	protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		// setAccessible lets the reflective write reach private static fields.
		field.setAccessible(true);
		field.set(null, value);
	}

	protected void init() {
		RGManager.init(app, APP, false);
		RGManager.getInstance().setListener(listener);
	}

	/** show(), then Android starting the activity it asked for. */
	protected ActivityController<RGActivity> openWall() {
		RGManager.getInstance().show();
		// show only records the activity start, so the wall is built from the recorded intent.
		return startWall(shadowOf(app).getNextStartedActivity());
	}

	protected static ActivityController<RGActivity> startWall(Intent intent) {
		// setup takes the activity through create, start, resume and visible.
		return Robolectric.buildActivity(RGActivity.class, intent).setup();
	}

	/** Android installing a package that has a launcher activity PACKAGE.Main. */
	protected void installLaunchable(String packageName) {
		PackageInfo installed = new PackageInfo();
		installed.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(installed);
		ResolveInfo main = new ResolveInfo();
		main.activityInfo = new ActivityInfo();
		main.activityInfo.packageName = packageName;
		main.activityInfo.name = packageName + ".Main";
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
		// Registers a launcher activity for the package, so a launch intent for it resolves.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, main);
	}

	protected long requests(String prefix) {
		// Streaming over a synchronized list needs its lock held, because server threads may add
		// requests meanwhile.
		synchronized (server.requests) {
			return server.requests.stream().filter(r -> r.startsWith(prefix)).count();
		}
	}

	protected String lastRequest(String prefix) {
		synchronized (server.requests) {
			// reduce keeps the last match; the result is null when no request has the prefix.
			return server.requests.stream().filter(r -> r.startsWith(prefix)).reduce((a, b) -> b).orElse(null);
		}
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper while worker threads answer, until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Runs at most 1500 rounds of 20 ms, about 30 seconds. Each round runs the main looper, so
		// results that workers post to main-thread handlers get processed.
		for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(20);
		}
		// After the loop, one more idle and check settles the final state; if the condition still
		// fails, the test gets "timed out".
		idle();
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	/** Waits for the next callback and returns it. */
	protected String nextCall(int before) throws InterruptedException {
		// before is the number of callbacks already read, so the call at that index is the next
		// one.
		waitFor(() -> calls.size() > before);
		return calls.get(before);
	}
}
