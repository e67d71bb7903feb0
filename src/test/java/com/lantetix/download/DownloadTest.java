package com.lantetix.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.lantetix.SdkTestBase;
import com.lantetix.webstatus.manager.DigestHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import standin.WallServer;

public class DownloadTest extends SdkTestBase {
	private static final String OFFER_PACKAGE = "com.lantetix.demo.offer";

	/**
	 * Synchronized because the receiver adds to it while the test polls it; statusesOf copies it
	 * before iterating.
	 */
	private final List<String> statuses = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Kept across commands so cancel and status requests reach the same service instance that runs
	 * the download.
	 */
	private ServiceController<RGDownloadService> service;
	private byte[] apk;

	@Before
	public void listen() throws Exception {
		// Needs the offer.apk system property to name a readable APK file.
		apk = Files.readAllBytes(Paths.get(System.getProperty("offer.apk")));
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// A missing status extra is recorded as -1.
				statuses.add(intent.getStringExtra("adid") + ":" + intent.getIntExtra("status", -1));
			}
		}, new IntentFilter("com.lantetix.download.result.message"), Context.RECEIVER_NOT_EXPORTED);
	}

	@After
	public void stopService() {
		if (service != null) {
			// Destroying the service stops one test's service from carrying into the next test.
			service.destroy();
		}
	}

	private static byte[] bytes(int size) {
		byte[] data = new byte[size];
		// The generator is seeded with the size, so equal sizes give equal bytes on every run.
		new Random(size).nextBytes(data);
		return data;
	}

	private String apkUrl(String adId) {
		return server.address() + "/aw/apk/" + adId;
	}

	/** What the page's download message does, then Android starting the service it asked for. */
	private void download(String adId, String packageName) {
		// The session "s1" and the "false" flag come back in the activation report as ssn_id=s1
		// and dev_mode=false.
		ApkDownloader.startDownload(adId, apkUrl(adId), "Game.apk", packageName, app, "s1", APP, "false");
		Intent intent = shadowOf(app).getNextStartedService();
		// The intent is null when startDownload started no service, and then nothing is run.
		if (intent != null) {
			command(intent);
		}
	}

	private void command(Intent intent) {
		if (service == null) {
			service = Robolectric.buildService(RGDownloadService.class, intent).create();
		} else {
			service.withIntent(intent);
		}
		// Every command is given start id 1 and no flags.
		service.startCommand(0, 1);
	}

	private File landed(String adId) {
		// The cached name is the MD5 of the full URL, so it changes with the server's port.
		return new File(ApkDownloader.getApkCacheDir(app), DigestHelper.md5(apkUrl(adId)) + ".apk");
	}

	@Test
	public void anOfferIsDownloadedWithItsStatusesAndInstalled() throws Exception {
		server.addOffer("ad-1", "Game", OFFER_PACKAGE, 50, apk);
		download("ad-1", OFFER_PACKAGE);
		// The test expects statuses 6, 3 and 4 first, in that order, with 1 arriving last.
		waitFor(() -> statuses.contains("ad-1:1"));
		assertEquals("ad-1:6", statuses.get(0));
		assertEquals("ad-1:3", statuses.get(1));
		assertEquals("ad-1:4", statuses.get(2));
		assertEquals("ad-1:1", statuses.get(statuses.size() - 1));
		assertArrayEquals(apk, Files.readAllBytes(landed("ad-1").toPath()));
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Uri.fromFile(landed("ad-1")), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(notifications.getNotificationChannel("rg_download"));
		waitFor(() -> notifications.getActiveNotifications().length == 0);
		// An empty download_info table means the finished download's row was removed.
		SQLiteDatabase db = new DatabaseHelper(app, "rg_download.db", null, 1).getReadableDatabase();
		assertEquals(0, db.rawQuery("select * from download_info", null).getCount());
	}

	@Test
	public void aFailingServerIsTriedAgainThenReportedFailed() throws Exception {
		// No offer is added for ad-missing, so the server answers 404.
		download("ad-missing", OFFER_PACKAGE);
		waitFor(() -> statuses.contains("ad-missing:0"));
		// The test expects 21 fetches, which is one first try and 20 more, before status 0.
		assertEquals(21, requests("/aw/apk/ad-missing"));
		assertFalse(landed("ad-missing").exists());
	}

	@Test
	public void aBrokenDownloadResumesWhereItStopped() throws Exception {
		byte[] data = bytes(10 * 1024);
		// The server's first answer stops after 4096 bytes, so the retry must ask for the rest
		// with a Range header.
		server.addOffer("ad-2", "Big", "com.example.big", 10, data).cutOnceAfter = 4096;
		download("ad-2", "com.example.big");
		waitFor(() -> statuses.contains("ad-2:1"));
		assertTrue(lastRequest("/aw/apk/ad-2").endsWith(" Range: bytes=4096-"));
		assertArrayEquals(data, Files.readAllBytes(landed("ad-2").toPath()));
	}

	@Test
	public void aPausedDownloadIsReportedAndLaterResumed() throws Exception {
		byte[] data = bytes(40 * 1024);
		WallServer.Offer offer = server.addOffer("ad-3", "Slow", "com.example.slow", 10, data);
		// A 30 ms pause after each of the 40 chunks keeps the download running long enough to
		// cancel it.
		offer.chunkDelay = 30;
		download("ad-3", "com.example.slow");
		waitFor(() -> statuses.contains("ad-3:4"));
		ApkDownloader.cancelDownload("ad-3", app);
		// The cancel arrives as a new service intent, which goes to the running service.
		command(shadowOf(app).getNextStartedService());
		waitFor(() -> statuses.contains("ad-3:2"));
		assertFalse(statuses.contains("ad-3:1"));

		// The list is cleared so that the status seen next can only come from requestStatuses.
		statuses.clear();
		ApkDownloader.requestStatuses(app);
		command(shadowOf(app).getNextStartedService());
		idle();
		assertTrue(statuses.toString(), statuses.contains("ad-3:2"));

		offer.chunkDelay = 0;
		download("ad-3", "com.example.slow");
		waitFor(() -> statuses.contains("ad-3:1"));
		// The paused download resumes from the bytes it already has rather than starting over.
		assertTrue(lastRequest("/aw/apk/ad-3").contains(" Range: bytes="));
		assertArrayEquals(data, Files.readAllBytes(landed("ad-3").toPath()));
	}

	@Test
	public void aQueuedDownloadIsCancelledBeforeItStarts() throws Exception {
		for (String id : new String[] { "ad-4", "ad-5", "ad-6" }) {
			server.addOffer(id, id, "com.example." + id.replace("-", ""), 10, bytes(40 * 1024)).chunkDelay = 20;
			download(id, "com.example." + id.replace("-", ""));
		}
		// When ad-4 and ad-5 have reported 3, ad-6 is expected to be still waiting, so cancelling
		// it must prevent any fetch.
		waitFor(() -> statuses.contains("ad-4:3") && statuses.contains("ad-5:3"));
		ApkDownloader.cancelDownload("ad-6", app);
		command(shadowOf(app).getNextStartedService());
		idle();
		assertEquals(Arrays.asList("ad-6:6", "ad-6:2"), statusesOf("ad-6"));
		waitFor(() -> statuses.contains("ad-4:1") && statuses.contains("ad-5:1"));
		assertEquals(0, requests("/aw/apk/ad-6"));
	}

	private List<String> statusesOf(String adId) {
		List<String> of = new ArrayList<String>();
		for (String status : new ArrayList<String>(statuses)) {
			if (status.startsWith(adId + ":")) {
				of.add(status);
			}
		}
		return of;
	}

	@Test
	public void aDownloadedApkIsInstalledAgainAndAMismatchReported() throws Exception {
		server.addOffer("ad-7", "Game", OFFER_PACKAGE, 50, apk);
		download("ad-7", OFFER_PACKAGE);
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		shadowOf(app).getNextStartedActivity();
		// The fetch count is saved so the test can show that the second download request fetches
		// nothing.
		long fetched = requests("/aw/apk/ad-7");

		// The second request names a different package but the same ad, so the cached file is
		// installed again. A mismatch report is then expected, with pn1 as the promised package
		// and pn2 as the package actually downloaded.
		download("ad-7", "com.example.promised");
		assertEquals(Uri.fromFile(landed("ad-7")), shadowOf(app).getNextStartedActivity().getData());
		waitFor(() -> requests("/aw/mismatch?") == 1);
		String report = lastRequest("/aw/mismatch?");
		assertTrue(report, report.contains("pn1=com.example.promised&") && report.contains("pn2=" + OFFER_PACKAGE + "&"));
		assertTrue(report, report.contains("app_id=" + APP + "&") && report.contains("ad_id=ad-7&"));
		assertEquals(fetched, requests("/aw/apk/ad-7"));
	}

	@Test
	public void anInstalledOfferIsLaunchedAndReportedUntilTheServerHasIt() throws Exception {
		server.addOffer("ad-8", "Game", OFFER_PACKAGE, 50, apk);
		download("ad-8", OFFER_PACKAGE);
		installLaunchable(OFFER_PACKAGE);
		waitFor(() -> statuses.contains("ad-8:1"));
		shadowOf(app).clearNextStartedActivities();

		ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is saved so it can be restored at the end of the test.
		android.net.NetworkInfo online = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		// The package is added while the device is offline, so the launch and status 5 must happen
		// without waiting for the report.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + OFFER_PACKAGE)));
		idle();
		assertEquals(OFFER_PACKAGE + ".Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(statuses.contains("ad-8:5"));
		Thread.sleep(1500);
		// No activation request may be sent while offline.
		assertEquals(0, requests("/aw/activate?"));
		shadowOf(network).setActiveNetworkInfo(online);
		// The test expects 170 once the 50 points of ad-8 are credited after the network returns.
		waitFor(() -> server.balance(APP) == 170);
		String report = lastRequest("/aw/activate?");
		assertTrue(report, report.contains("ad_id=ad-8&app_id=" + APP + "&ssn_id=s1&"));
		assertTrue(report, report.contains("&dev_mode=false&mid="));
	}
}
