/*
 * Callback for a feed click with position, action code and a more-comment flag.
 */
package me.papa.listener;

import me.papa.model.FeedInfo;

public interface FeedLinkClickListener {
	public void onClick(FeedInfo feedInfo, int position, int action, boolean moreComment);
}
