/*
 * Callback for a long press on a co-publisher draft at a position.
 */
package me.papa.listener;

import me.papa.model.CoPublisherDraftInfo;

public interface CoPublisherDraftClickListener {
	public void onLongItemClick(int position, CoPublisherDraftInfo recordInfo);
}
