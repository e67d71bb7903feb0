/*
 * Builds the device part of every request: the hashed device ids, an install id, and a query
 * string that adds the network, device and location. The constructor reads the IMEI, ANDROID_ID
 * and Wi-Fi MAC and stores each as its MD5, or "" when absent. It then reads the install id from
 * the "data" preferences, or creates and saves one. init always replaces the shared instance;
 * getInstance creates it only when none exists. getBaseParams and getQueryString read that
 * instance, so init or getInstance must have run first, or they throw a NullPointerException.
 */
package com.lantetix.systeminfo;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lantetix.reportinfo.manager.GpsLocator;
import com.lantetix.utils.PrefsHelper;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The device's ids, read once by init with the permissions SdkUtils.hasRequiredPermissions
 * demands, and the query every request starts with.
 */
public final class DeviceInfoProvider {

	/**
	 * The one instance that all the static methods read.
	 */
	private static DeviceInfoProvider instance = null;

	private Context context;
	// MD5 of the IMEI, ANDROID_ID and Wi-Fi MAC; "" where the device gives none
	private String uuid1;
	private String uuid2;
	private String uuid3;
	// this install's own id, kept in the "data" preferences
	private String tid;

	private DeviceInfoProvider(Context context) {
		this.context = context;
		String imei = null;
		try {
			// Without the phone-state permission getDeviceId throws SecurityException; the
			// exception is logged, imei stays null and uuid1 becomes "".
			imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (SecurityException e) {
			RgLogger.logException(e);
		}
		uuid1 = hash(imei);
		uuid2 = hash(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi may be missing, or it may report no connection; both cases pass null, so uuid3
		// becomes "".
		uuid3 = hash(wifi == null || wifi.getConnectionInfo() == null ? null : wifi.getConnectionInfo().getMacAddress());
		// tid is made once and saved, so every later instance reads the same value until the
		// "data" preferences are cleared.
		tid = PrefsHelper.getStringPref(context, "data", "RG_Tid", null);
		if (tid == null) {
			tid = UUID.randomUUID().toString();
			PrefsHelper.putStringPref(context, "data", "RG_Tid", tid);
		}
	}

	private static String hash(String id) {
		// A null or empty id maps to "" rather than to the hash of an empty string, so a missing
		// id shows as an empty value in the query.
		return TextUtils.isEmpty(id) ? "" : Md5Helper.md5(id);
	}

	/**
	 * Shares its lock with getInstance, so a lazy creation and an explicit init cannot interleave.
	 */
	public static synchronized void init(Context context) {
		instance = new DeviceInfoProvider(context);
	}

	public static synchronized DeviceInfoProvider getInstance(Context context) {
		if (instance == null) {
			init(context);
		}
		return instance;
	}

	/**
	 * A new map each call: uuid1, uuid2, uuid3 and tid.
	 */
	public static HashMap<String, String> getBaseParams() {
		// Reads the instance without a null check.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uuid1", instance.uuid1);
		params.put("uuid2", instance.uuid2);
		params.put("uuid3", instance.uuid3);
		params.put("tid", instance.tid);
		return params;
	}

	public final Map<String, String> getDeviceIds() {
		return getBaseParams();
	}

	/**
	 * "name=value&" pairs: the ids, the device, its network and, when GpsLocator has one, its
	 * location. Ends with "&".
	 */
	public final String getQueryString() {
		StringBuilder query = new StringBuilder();
		// HashMap iteration order is unspecified, so the four id pairs can come in any order; only
		// their presence is fixed.
		for (Map.Entry<String, String> param : getBaseParams().entrySet()) {
			query.append(param.getKey()).append('=').append(encode(param.getValue())).append('&');
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
		// Gives "none" when there is no connectivity service or no active network, otherwise the
		// encoded type name.
		query.append("net=").append(network == null ? "none" : encode(network.getTypeName())).append('&');
		query.append("model=").append(encode(Build.MODEL)).append('&');
		query.append("osv=").append(encode(Build.VERSION.RELEASE)).append('&');
		// The root check is sent as 1 or 0.
		query.append("root=").append(RootChecker.isRooted() ? 1 : 0).append('&');
		Location location = GpsLocator.getInstance(context).getLocation();
		if (location != null) {
			// The coordinates are appended unencoded, in Java's default double form. For example,
			// 31.25 and 121.5 give "lat=31.25&lng=121.5&".
			query.append("lat=").append(location.getLatitude()).append("&lng=").append(location.getLongitude()).append('&');
		}
		return query.toString();
	}

	private static String encode(String value) {
		// A null value becomes "", so a missing model or version still yields "name=&".
		return value == null ? "" : URLEncoder.encode(value);
	}
}
