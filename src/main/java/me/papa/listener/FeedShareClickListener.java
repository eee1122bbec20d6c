/*
 * Callback for the share action on a feed item.
 */
package me.papa.listener;

import me.papa.model.FeedInfo;

public interface FeedShareClickListener {
	public void onClick(FeedInfo feedInfo);
}
