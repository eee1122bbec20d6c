/*
 * Stand-in for the AMap location SDK's com.amap.api.location.LocationManagerProxy (old 1.x API).
 * There is no AMap location service here: a request reports no fix (a null location), on the main
 * thread, unless a test has handed one in with setFix.
 */
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LocationManagerProxy {

    private static AMapLocation fix;

    private AMapLocationListener listener;

    /** For tests only: the fix that the next requests report (null: none). */
    public static void setFix(AMapLocation location) {
        fix = location;
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy();
    }

    public void requestLocationUpdates(String provider, long minTime, float minDistance,
            AMapLocationListener listener) {
        this.listener = listener;
        final AMapLocation location = fix;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                AMapLocationListener current = LocationManagerProxy.this.listener;
                if (current != null) {
                    current.onLocationChanged(location);
                }
            }
        });
    }

    /** Stops the updates: nothing is reported after this. */
    public void destory() {
        listener = null;
    }
}
