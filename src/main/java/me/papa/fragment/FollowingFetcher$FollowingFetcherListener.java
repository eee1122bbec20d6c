package me.papa.fragment;

import java.util.List;

public interface FollowingFetcher$FollowingFetcherListener {
	/**
	 * Always called on the main thread. The result may be null.
	 */
	void onResult(final List result);
}
