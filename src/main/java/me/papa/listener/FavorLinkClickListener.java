/*
 * Callback for a favor click, with the feed, the favor entry and a more flag.
 */
package me.papa.listener;

import me.papa.model.FeedInfo;

public interface FavorLinkClickListener {
	public void onClick(FeedInfo feedInfo, FeedInfo favorInfo, boolean more);
}
