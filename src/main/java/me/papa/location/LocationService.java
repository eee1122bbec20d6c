/*
 * Keeps one shared LocationInfo, fills it through AutoNaviNewLocation and measures distances from
 * it. startFetchLocation adds the caller's listener to a static list. A new fetch runs when the
 * caller asks for one or when the last successful fetch is more than ten minutes old; otherwise
 * the kept location is handed out at once. Either way, every queued listener is called and then
 * the list is emptied.
 */
package me.papa.location;

import java.util.ArrayList;
import java.util.List;

import me.papa.listener.LocationFetchListener;
import me.papa.model.LocationInfo;
import me.papa.utils.CollectionUtils;

public class LocationService {

    /**
     * Stays zero until the first successful fetch, so the first call always fetches because now
     * minus zero exceeds ten minutes.
     */
    private static long lastFetchTime = 0L;

    private static List<LocationFetchListener> listeners;

    /**
     * Never reassigned: getLocation returns this same instance, and each fetch updates it in
     * place.
     */
    private static LocationInfo location = new LocationInfo();

    private static double toRadians(double degrees) {
        return Math.PI * degrees / 180;
    }

    /**
     * Haversine great-circle distance in metres with a radius of 6378137. Example: two points one
     * degree of latitude apart on one meridian give a ≈ 0.017453 and s ≈ 0.017453 rad, which is
     * about 111,319 m.
     */
    private static double haversineDistance(double lat1, double lon1,
                                            double lat2, double lon2) {
        double R = 6378137;// 地球半径 单位是米
        double radLat1 = toRadians(lat1);
        double radLat2 = toRadians(lat2);
        double a = radLat1 - radLat2;
        double b = toRadians(lon1) - toRadians(lon2);
        double s = 2 * Math.asin(Math
                .sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1)
                        * Math.cos(radLat2)
                        * Math.pow(Math.sin(b / 2), 2)));
        s = s * R;
        return s;
    }

    public static double distance(double lat, double lon) {
        return haversineDistance(lat, lon, location.getLat(), location.getLon());
    }

    public static double distance(LocationInfo location) {
        return distance(location.getLat(), location.getLon());
    }

    public static LocationInfo getLocation() {
        return location;
    }

    public static boolean isLocationInitialized() {
        return location.isLocationInitialized();
    }

    public static void startFetchLocation(final LocationFetchListener listener,
                                          boolean fetch) {
        long now = System.currentTimeMillis();
        if (listeners == null) {
            listeners = new ArrayList<LocationFetchListener>();
        }

        // A listener added while a fetch is still pending is answered by whichever callback runs
        // first, because each callback clears the whole list.
        if (listener != null) {
            listeners.add(listener);
        }

        // Example: a last fetch 11 minutes ago makes now - lastFetchTime 660000, which is more
        // than 600000, so a fetch runs even when fetch was false.
        fetch = (fetch || now - lastFetchTime > 10 * 60 * 1000); // 10 mins
        if (fetch) {
            AutoNaviNewLocation loc = new AutoNaviNewLocation(
                    new AutoNaviNewLocation.AutoNaviLocationFetchListener() {
                        @Override
                        public void onFetched(double lat, double lon) {
                            // Set only on success, so after a failure the next call fetches again.
                            lastFetchTime = System.currentTimeMillis();

                            // Out-of-range values are stored as 0 rather than rejected.
                            location.setLat(Math.abs(lat) < 90 ? lat : 0);
                            location.setLon(Math.abs(lon) < 180 ? lon : 0);
                            if (!CollectionUtils.isEmpty(listeners)) {
                                for (LocationFetchListener listener : listeners) {
                                    listener.onFetched(location);
                                }
                                listeners.clear();
                            }
                        }

                        @Override
                        public void onNotFetched() {
                            if (!CollectionUtils.isEmpty(listeners)) {
                                for (LocationFetchListener listener : listeners) {
                                    listener.onNotFetched();
                                }
                                listeners.clear();
                            }
                        }
                    });
            loc.fetchLocation();
        } else {
            // Served from the kept location; before any successful fetch, this is the default
            // LocationInfo.
            if (!CollectionUtils.isEmpty(listeners)) {
                for (LocationFetchListener fetchListener : listeners) {
                    fetchListener.onFetched(location);
                }
                listeners.clear();
            }

        }
    }
}
