/*
 * Gets a position from the AMap LocationManagerProxy and reports it to an
 * AutoNaviLocationFetchListener as a latitude and longitude pair, or as a failure. fetchLocation
 * registers this object for updates. The AMapLocation callback answers the listener and then
 * destroys the proxy, so the next fetchLocation builds a new one. The plain Android Location
 * callbacks are left empty.
 */
package me.papa.location;

import android.location.Location;
import android.os.Bundle;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;

import me.papa.AppContext;

public class AutoNaviNewLocation implements AMapLocationListener {

	private LocationManagerProxy locationManager;

	public interface AutoNaviLocationFetchListener {
		void onFetched(double lat, double lon);

		void onNotFetched();
	}

	private AutoNaviLocationFetchListener listener;

	public AutoNaviNewLocation(AutoNaviLocationFetchListener listener) {
		this.listener = listener;
	}

	public void fetchLocation() {
		// The proxy is created lazily; if creation throws, the listener is told onNotFetched.
		if (locationManager == null) {
			try {
				locationManager = LocationManagerProxy.getInstance(AppContext
						.getContext());
			} catch (Exception e) {
				e.printStackTrace();
				if (this.listener != null) {
					this.listener.onNotFetched();
				}
			}

		}

		// Errors while registering also end in onNotFetched. If creating the proxy failed,
		// locationManager is null and this step is skipped, so the listener gets onNotFetched only
		// once.
		try {
			if (null != locationManager) {
				locationManager.requestLocationUpdates(
						"lbs", 5000, 10, this);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (this.listener != null) {
				this.listener.onNotFetched();
			}
		}
	}

	@Override
	public void onLocationChanged(Location loc) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onLocationChanged(AMapLocation loc) {
		// A null AMapLocation counts as a failed fetch.
		if (loc == null) {
			if (this.listener != null) {
				this.listener.onNotFetched();
			}

		} else {
			if (this.listener != null) {
				this.listener.onFetched(loc.getLatitude(), loc.getLongitude());
			}
		}

		// Destroying and clearing the proxy after the first callback makes each fetchLocation a
		// single-shot request.
		if (locationManager != null) {
			locationManager.destory();
			locationManager = null;
		}
	}
}
