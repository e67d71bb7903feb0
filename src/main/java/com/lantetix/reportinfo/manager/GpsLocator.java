package com.lantetix.reportinfo.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import com.lantetix.systeminfo.RgLogger;

/**
 * Keeps the device's last location for the requests (DeviceInfoProvider adds it). Does nothing
 * until RGManager.init enables it.
 */
public final class GpsLocator implements LocationListener {

	private static GpsLocator instance = null;

	private LocationManager locationManager;
	private boolean enabled = false;
	private Location location;
	private AlertDialog gpsDialog;

	private GpsLocator(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static synchronized GpsLocator getInstance(Context context) {
		if (instance == null) {
			instance = new GpsLocator(context.getApplicationContext());
		}
		return instance;
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public final Location getLocation() {
		return enabled ? location : null;
	}

	/**
	 * Asks the user to turn location on when GPS is off.
	 */
	public final void promptEnableGps(final Activity activity) {
		if (!enabled || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return;
		}
		gpsDialog = new AlertDialog.Builder(activity).setMessage("请打开GPS定位")
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * Takes the last known location, then updates every interval ms from each enabled provider
	 * while the wall is shown.
	 */
	public final void startRepeatingUpdates(int interval) {
		if (!enabled) {
			return;
		}
		try {
			for (String provider : locationManager.getProviders(true)) {
				Location last = locationManager.getLastKnownLocation(provider);
				if (last != null && (location == null || last.getTime() > location.getTime())) {
					location = last;
				}
				locationManager.requestLocationUpdates(provider, interval, 0, this);
			}
		} catch (SecurityException e) {
			RgLogger.logException(e);
		}
	}

	/**
	 * The wall is closing: its prompt goes and the updates stop.
	 */
	public final void dismissGpsDialog() {
		if (gpsDialog != null && gpsDialog.isShowing()) {
			gpsDialog.dismiss();
		}
		gpsDialog = null;
		locationManager.removeUpdates(this);
	}

	public void onLocationChanged(Location location) {
		this.location = location;
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onProviderDisabled(String provider) {
	}
}
