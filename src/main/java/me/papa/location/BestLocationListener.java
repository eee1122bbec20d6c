/*
 * Registers with LocationManager for network updates, and GPS updates too when asked. Seeded
 * last-known fixes and later updates all pass through updateLocation. A fix is kept only when both
 * isLocationValid and isBetterLocation accept it, and only then are Observable observers notified.
 * The stored fix is not checked again on read, so getLastKnownLocation can return one that has
 * since aged past the validity window. Callers pair register with unregister to stop updates.
 */
package me.papa.location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Observable;

/**
 * Keeps the best location the platform providers report and tells its observers of each better
 * one. A newer fix replaces an older one unless it is much less accurate; fixes older than
 * LOCATION_UPDATE_MAX_DELTA are never used.
 */
public class BestLocationListener extends Observable implements LocationListener {
    /**
     * Asks for updates at most every 60 seconds, with a minimum distance of 0.
     */
    private static final long LOCATION_UPDATE_MIN_TIME = 60 * 1000;
    /**
     * 30 minutes.
     */
    private static final long LOCATION_UPDATE_MAX_DELTA = 30 * 60 * 1000;
    private static final float ACCURATE_ENOUGH_METERS = 500;
    private static final float MUCH_LESS_ACCURATE_METERS = 200;

    private Location lastKnownLocation;

    /**
     * Network location always; GPS too when useAllProviders is set. The last fixes the providers
     * know are taken at once.
     */
    public synchronized void register(LocationManager locationManager, boolean useAllProviders) {
        if (locationManager == null) {
            return;
        }
        requestUpdates(locationManager, LocationManager.NETWORK_PROVIDER);
        if (useAllProviders) {
            requestUpdates(locationManager, LocationManager.GPS_PROVIDER);
        }
    }

    private void requestUpdates(LocationManager locationManager, String provider) {
        try {
            // A provider the device lacks is skipped. Security and argument errors are only
            // printed, so the next provider is still tried.
            if (locationManager.getAllProviders().contains(provider)) {
                // A null last-known fix is rejected by isLocationValid inside updateLocation.
                updateLocation(locationManager.getLastKnownLocation(provider));
                locationManager.requestLocationUpdates(provider, LOCATION_UPDATE_MIN_TIME, 0, this);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public synchronized void unregister(LocationManager locationManager) {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    public synchronized Location getLastKnownLocation() {
        return lastKnownLocation;
    }

    public synchronized void clearLastKnownLocation() {
        lastKnownLocation = null;
    }

    /**
     * In range, not the 0,0 placeholder, and not older than LOCATION_UPDATE_MAX_DELTA.
     */
    public boolean isLocationValid(Location location) {
        if (location == null) {
            return false;
        }
        double lat = location.getLatitude();
        double lon = location.getLongitude();
        if (Math.abs(lat) > 90 || Math.abs(lon) > 180 || (lat == 0 && lon == 0)) {
            return false;
        }
        // A fix stamped in the future gives a negative difference and passes.
        return System.currentTimeMillis() - location.getTime() <= LOCATION_UPDATE_MAX_DELTA;
    }

    public boolean isAccurateEnough(Location location) {
        // A fix without accuracy never counts as accurate enough.
        return isLocationValid(location) && location.hasAccuracy() && location.getAccuracy() <= ACCURATE_ENOUGH_METERS;
    }

    synchronized void updateLocation(Location location) {
        if (!isLocationValid(location) || !isBetterLocation(location, lastKnownLocation)) {
            return;
        }
        lastKnownLocation = location;
        // Without setChanged, Observable.notifyObservers would notify no one.
        setChanged();
        notifyObservers(location);
    }

    private static boolean isBetterLocation(Location location, Location current) {
        if (current == null) {
            return true;
        }
        long timeDelta = location.getTime() - current.getTime();
        // A negative accuracyDelta means the new fix is more accurate (a smaller radius in
        // meters).
        float accuracyDelta = location.getAccuracy() - current.getAccuracy();
        // More than 30 minutes newer wins whatever its accuracy, and more than 30 minutes older
        // always loses.
        if (timeDelta > LOCATION_UPDATE_MAX_DELTA) {
            return true;
        }
        if (timeDelta < -LOCATION_UPDATE_MAX_DELTA) {
            return false;
        }
        // A more accurate fix wins even if somewhat older; for example, 50 m against 100 m gives
        // -50.
        if (accuracyDelta < 0) {
            return true;
        }
        // A newer but less accurate fix wins only within 200 m: 250 m against 100 m gives 150 and
        // is accepted, while 350 m gives 250 and is rejected. An equal time and accuracy gives
        // false, so a repeat fix notifies no one.
        return timeDelta > 0 && accuracyDelta <= MUCH_LESS_ACCURATE_METERS;
    }

    @Override
    public void onLocationChanged(Location location) {
        updateLocation(location);
    }

    /**
     * Status and provider enable or disable changes are ignored; only fixes matter.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
