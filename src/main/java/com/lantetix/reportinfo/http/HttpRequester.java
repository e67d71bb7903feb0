/*
 * Fetches a URL only while the device reports a connected network. It returns the 200 body from
 * HttpClient.openStream, or null when there is no network or any IOException occurs, which it
 * logs.
 */
package com.lantetix.reportinfo.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lantetix.network.HttpClient;
import com.lantetix.systeminfo.RgLogger;

import java.io.IOException;
import java.io.InputStream;

public final class HttpRequester {

	/**
	 * The answer's body, or null when there is no network or the request fails.
	 */
	public static InputStream request(Context context, String url) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager counts as no network.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return null;
		}
		try {
			return HttpClient.openStream(url);
		} catch (IOException e) {
			RgLogger.logException(e);
			return null;
		}
	}
}
