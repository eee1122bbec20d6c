package me.papa.listener;

import me.papa.model.FeedInfo;

public interface LikeLinkClickListener {
	/**
	 * Receives two FeedInfo values, feedInfo and nowinfo, on a click.
	 */
	void onClick(FeedInfo feedInfo, FeedInfo nowinfo);
}
