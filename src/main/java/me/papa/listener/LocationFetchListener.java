/*
 * Callback with the fetched location, or a no-result call when none was obtained.
 */
package me.papa.listener;

import me.papa.model.LocationInfo;

public interface LocationFetchListener {
	public void onFetched(LocationInfo locationInfo);

	public void onNotFetched();
}
