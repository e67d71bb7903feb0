/*
 * Records uncaught exceptions in the private preferences file rg_crash and reads them back later.
 * report turns a Throwable into a CrashInfo and stores a JSON of its fields under the crash time
 * in milliseconds. getCrashInfos parses every entry back, ordered by that time, newest first. One
 * instance is shared and keeps the first Context it was given.
 */
package com.lantetix.crash;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.lantetix.systeminfo.DeviceInfoProvider;
import com.lantetix.utils.SdkUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records each uncaught exception as a CrashInfo in the private preferences file "rg_crash", one
 * entry per crash keyed by its time, so it can be read back after the process died.
 */
public final class CrashReporter {

	private static CrashReporter instance = null;

	private Context context;

	private CrashReporter(Context context) {
		this.context = context;
	}

	/**
	 * Only the first call's context is kept; contexts passed later are ignored.
	 */
	public static synchronized CrashReporter getInstance(Context context) {
		if (instance == null) {
			instance = new CrashReporter(context);
		}
		return instance;
	}

	public final void report(Throwable ex) {
		StringWriter trace = new StringWriter();
		// printStackTrace writes the full trace, including causes, into the string.
		ex.printStackTrace(new PrintWriter(trace));
		CrashInfo info = new CrashInfo();
		info.setCrashTag(ex.getClass().getName());
		info.setCrashMessage(ex.getMessage());
		info.setCrashTime(System.currentTimeMillis());
		info.setDeviceModel(Build.MODEL);
		info.setOsVersion(Build.VERSION.RELEASE);
		info.setSdkVersion(SdkUtils.sdkVersion);
		info.setStackTrace(trace.toString());
		try {
			// Any exception from here on, from the package lookup, the device ids or the JSON,
			// skips the write, so that crash is not stored at all.
			info.setAppVersion(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
			// The uuid1 device id is what gets stored as imei.
			info.setImei(DeviceInfoProvider.getInstance(context).getDeviceIds().get("uuid1"));
			JSONObject json = new JSONObject();
			json.put("tag", ex.getClass().getName());
			// org.json drops a key whose value is null, so a crash without a message stores no
			// message key and reads back as null.
			json.put("message", info.getCrashMessage());
			json.put("model", info.getDeviceModel());
			json.put("os", info.getOsVersion());
			json.put("sdk", info.getSdkVersion());
			json.put("app", info.getAppVersion());
			json.put("trace", info.getStackTrace());
			json.put("imei", info.getImei());
			// commit, not apply: the process may end right after this call
			prefs().edit().putString(String.valueOf(info.getCrashTime()), json.toString()).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The recorded crashes, newest first.
	 */
	public final List<CrashInfo> getCrashInfos() {
		// Keys are crash times, so a key that is not a number makes Long.valueOf throw
		// NumberFormatException. Two crashes in the same millisecond share a key, so only the
		// later one survives.
		TreeMap<Long, String> byTime = new TreeMap<Long, String>(new LongDescendingComparator(this));
		for (Map.Entry<String, ?> entry : prefs().getAll().entrySet()) {
			byTime.put(Long.valueOf(entry.getKey()), (String) entry.getValue());
		}
		List<CrashInfo> infos = new ArrayList<CrashInfo>();
		for (Map.Entry<Long, String> entry : byTime.entrySet()) {
			try {
				JSONObject json = new JSONObject(entry.getValue());
				CrashInfo info = new CrashInfo();
				info.setCrashTime(entry.getKey());
				// optString with a null fallback turns each field missing from the JSON into null.
				info.setCrashTag(json.optString("tag", null));
				info.setCrashMessage(json.optString("message", null));
				info.setDeviceModel(json.optString("model", null));
				info.setOsVersion(json.optString("os", null));
				info.setSdkVersion(json.optString("sdk", null));
				info.setAppVersion(json.optString("app", null));
				info.setStackTrace(json.optString("trace", null));
				info.setImei(json.optString("imei", null));
				infos.add(info);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return infos;
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences("rg_crash", Context.MODE_PRIVATE);
	}
}
