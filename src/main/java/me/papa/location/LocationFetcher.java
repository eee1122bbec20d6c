package me.papa.location;

import me.papa.listener.LocationFetchListener;
import me.papa.model.LocationInfo;

/**
 * Both callbacks do nothing; subclasses override only the ones they need.
 */
public class LocationFetcher implements LocationFetchListener {

	@Override
	public void onFetched(LocationInfo location) {
	}

	@Override
	public void onNotFetched() {
	}
}
