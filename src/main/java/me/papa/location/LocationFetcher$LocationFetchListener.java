package me.papa.location;

import me.papa.model.LocationInfo;

/**
 * Answer of LocationFetcher.fetchLocation: one of the two is called per fetch.
 */
public interface LocationFetcher$LocationFetchListener {
    void onLocationReceived(LocationInfo location);

    void onLocationFailed();
}
