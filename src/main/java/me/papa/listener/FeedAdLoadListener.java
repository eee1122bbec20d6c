/*
 * Hooks for a feed ad: a loader id, a check whether a response holds an ad, view creation, load
 * finish, a cached response and close.
 */
package me.papa.listener;

import me.papa.model.response.AdTimelineResponse;

public interface FeedAdLoadListener {
	public int getFeedAdLoaderId();

	public boolean hasFeedAd(AdTimelineResponse response);

	public void feedAdCreateView();

	public void feedAdLoadFinished(AdTimelineResponse response);

	public AdTimelineResponse feedAdloadCache();

	public void feedAdClose();
}
