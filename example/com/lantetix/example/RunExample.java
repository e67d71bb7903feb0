/*
 * Drives the example host app end to end under Robolectric against a local WallServer, acting out
 * Android's part by hand. It seeds the server with the app (120) and one offer (50 plus the APK
 * bytes), starts HostActivity and waits for three start reports. Next it queries and spends, opens
 * the wall and feeds the page-finished and link-tap events to the web view's client. It then runs
 * the download service, fakes the package install and waits for the server balance to reach 50.
 * Progress is tracked through HostActivity.callbacks and the server's request log, both polled by
 * waitFor.
 */
package com.lantetix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.adsmogo.offers.adapters.AderOfferAdapter;
import com.lantetix.RGActivity;
import com.lantetix.download.RGDownloadService;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.WallServer;

/**
 * Runs the example host app under Robolectric against the stand-in wall server, doing Android's
 * part by hand: starting what the SDK asks to start, the browser's page events, the install.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

	@Test
	public void run() throws Exception {
		WallServer server = new WallServer();
		server.pointSdkHere();
		server.addApp(HostActivity.APP_ID, 120);
		// The offer.apk system property must name a readable file; when it is unset,
		// Paths.get(null) throws NullPointerException before anything runs.
		server.addOffer("ad-1", "Demo Game", "com.lantetix.demo.offer", 50, Files.readAllBytes(Paths.get(System.getProperty("offer.apk"))));
		System.out.println("stand-in server: " + server.address());
		Application app = RuntimeEnvironment.getApplication();
		// Set before the activity is built, so anything reading ANDROID_ID during init sees this
		// value.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
		// Only prints the download broadcasts: a missing status extra shows as -1, and progress is
		// printed only when the extra is present.
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				System.out.println("download status " + intent.getIntExtra("status", -1) + " for "
						+ intent.getStringExtra("adid") + (intent.hasExtra("progress") ? " " + intent.getIntExtra("progress", 0) + "%" : ""));
			}
		}, new IntentFilter("com.lantetix.download.result.message"), Context.RECEIVER_NOT_EXPORTED);

		// setup() runs onCreate, so init and the start reports begin here.
		HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
		// Expects exactly three report requests; waitFor gives up after at least 400 × 25 ms,
		// about 10 s.
		waitFor(() -> count(server, "/aw/config/report?") == 3);
		System.out.println("start reports at the server: " + count(server, "/aw/config/report?"));

		// Each step waits for its callback before the next begins, so the query, spend and second
		// spend reach the server in this order.
		answered(host::query);
		answered(host::spend);
		System.out.println("server balance after spend: " + server.balance(HostActivity.APP_ID));
		answered(host::spend);

		// show() only leads to a recorded Intent under Robolectric; the wall activity is built
		// from that Intent by hand.
		host.show();
		// Taken before the wall is built, so the wait below sees a callback fired while RGActivity
		// loads.
		int before = HostActivity.callbacks;
		ActivityController<RGActivity> wall = Robolectric.buildActivity(RGActivity.class,
				shadowOf(app).getNextStartedActivity()).setup();
		waitFor(() -> HostActivity.callbacks > before);
		WebView page = wall.get().controller.adView.getPrimaryWebView();
		String pageUrl = shadowOf(page).getLastLoadedUrl();
		System.out.println("wall page in web view " + page.getId() + ": " + pageUrl);
		WebViewClient browser = shadowOf(page).getWebViewClient();
		// Robolectric does not run pages, so the page-finished event is handed to the client
		// directly.
		browser.onPageFinished(page, pageUrl);
		// With \A as the delimiter, next() returns the whole page in one token.
		String html = new Scanner(new URL(pageUrl).openStream(), "UTF-8").useDelimiter("\\A").next();
		// The page must contain such a link, otherwise group(1) throws IllegalStateException;
		// &amp; is undone because the link is read from raw HTML.
		Matcher link = Pattern.compile("href=\"(amsg://download[^\"]*)\"").matcher(html);
		link.find();
		String download = link.group(1).replace("&amp;", "&");
		System.out.println("tap " + download);
		// Stands in for the user's tap; the client's handling of this link is what records the
		// service start used on the next line.
		browser.shouldOverrideUrlLoading(page, download);
		// Robolectric only records started services, so the service is built from that Intent and
		// its command run by hand with start id 1.
		Robolectric.buildService(RGDownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// The download runs off the main thread; this waits for any started activity, which the
		// following lines read as the install request.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		idle();
		Intent install = shadowOf(app).getNextStartedActivity();
		System.out.println("install asked: " + install.getData());
		System.out.println("page told: " + shadowOf(page).getLastLoadedUrl());

		// Registers the package and sends PACKAGE_ADDED by hand, as the system would after a real
		// install.
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.lantetix.demo.offer";
		shadowOf(app.getPackageManager()).installPackage(installed);
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.lantetix.demo.offer")));
		idle();
		System.out.println("page told: " + shadowOf(page).getLastLoadedUrl());
		// Waits on the server's own balance, so the credit has been recorded there, not just
		// reported on the page.
		waitFor(() -> server.balance(HostActivity.APP_ID) == 50);
		System.out.println("server credited the offer: balance " + server.balance(HostActivity.APP_ID));
		answered(host::query);

		// The wall goes through pause, stop and destroy before the host tears down the SDK's wall.
		wall.pause().stop().destroy();
		host.destroyWall();

		AderOfferAdapter adapter = host.adapter();
		waitFor(() -> HostActivity.mediationPointTotal() == 50);
		System.out.println("mediation SDK told the point total: " + HostActivity.mediationPointTotal());
		adapter.showOffer(host);
		System.out.println("adapter opened " + shadowOf(app).getNextStartedActivity().getComponent().getShortClassName());
		adapter.clear();
		server.stop();
	}

	/**
	 * Locks server.requests while counting so the list does not change under the stream.
	 */
	private static long count(WallServer server, String prefix) {
		synchronized (server.requests) {
			return server.requests.stream().filter(r -> r.startsWith(prefix)).count();
		}
	}

	/** Calls the host and waits for the SDK's answer. */
	private static void answered(Runnable call) throws InterruptedException {
		int before = HostActivity.callbacks;
		call.run();
		waitFor(() -> HostActivity.callbacks > before);
	}

	private static void idle() {
		// Runs every task queued on the paused main looper now.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, as worker threads answer. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Each round runs the main looper, so work that worker threads post to it gets delivered
		// between checks.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(25);
		}
		// One last idle and check after the loop, so a condition met during the final sleep still
		// passes.
		idle();
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}
}
