package me.papa.listener;

import me.papa.model.FeedInfo;

public interface LikeLinkClickListener {
	/**
	 * Receives the liked feed on a click.
	 */
	void onClick(FeedInfo feedInfo);
}
