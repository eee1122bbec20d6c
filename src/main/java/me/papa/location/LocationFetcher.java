package me.papa.location;

import me.papa.model.LocationInfo;

/**
 * Both callbacks do nothing; subclasses override only the ones they need. The static methods
 * reach the location LocationService keeps.
 */
public class LocationFetcher implements me.papa.listener.LocationFetchListener {

	public static LocationInfo getLocation() {
		return LocationService.getLocation();
	}

	/**
	 * Distance from the kept location, as LocationService.distance gives it.
	 */
	public static double getDistance(LocationInfo location) {
		return LocationService.distance(location);
	}

	/**
	 * Starts a fetch unless a recent location is kept, which is then handed over at once.
	 */
	public static void fetchLocation(final LocationFetchListener listener) {
		LocationService.startFetchLocation(new me.papa.listener.LocationFetchListener() {
			@Override
			public void onFetched(LocationInfo locationInfo) {
				listener.onLocationReceived(locationInfo);
			}

			@Override
			public void onNotFetched() {
				listener.onLocationFailed();
			}
		}, false);
	}

	@Override
	public void onFetched(LocationInfo location) {
	}

	@Override
	public void onNotFetched() {
	}

	/**
	 * Answer of LocationFetcher.fetchLocation: one of the two is called per fetch.
	 */
	public interface LocationFetchListener {
	    void onLocationReceived(LocationInfo location);

	    void onLocationFailed();
	}
}
