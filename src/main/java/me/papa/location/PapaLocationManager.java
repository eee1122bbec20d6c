/*
 * Static checks of whether the Android GPS and network location providers are enabled. Each check
 * reports false when it throws IllegalArgumentException. isLocationEnabled needs either provider;
 * isLocationFullyEnabled needs both.
 */
package me.papa.location;

import android.content.Context;
import android.location.LocationManager;

import me.papa.utils.Log;

public class PapaLocationManager {

	private static final String TAG = "PapaLocationManager";

	public static boolean isGpsEnabled(Context context) {
		LocationManager lm = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		boolean gpsEnabled = Boolean.FALSE;
		// If the location service is missing, this returns false.
		if (lm != null) {
			try {
				gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			} catch (IllegalArgumentException ex) {
				Log.e(TAG,
						"Caught IllegalArgumentException while checking GPS state");
			}
		}

		return gpsEnabled;
	}

	/**
	 * 用于判断网络定位是否可用
	 */
	public static boolean isNetworkEnabled(Context context) {
		LocationManager lm = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		boolean networkEnabled = Boolean.FALSE;

		try {
			networkEnabled = lm
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (IllegalArgumentException ex) {
			Log.e(TAG,
					"Caught IllegalArgumentException while checking network state");
		}

		return networkEnabled;
	}

	public static boolean isLocationEnabled(Context context) {
		// Because of short-circuiting, the network check runs only when GPS is off.
		return isGpsEnabled(context) || isNetworkEnabled(context);
	}

	public static boolean isLocationFullyEnabled(Context context) {
		// The network check runs only when GPS is on.
		return isGpsEnabled(context) && isNetworkEnabled(context);
	}
}
