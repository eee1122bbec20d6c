package me.papa.listener;

import me.papa.model.CoPublishDraftInfo;

public interface CoPublishDraftClickListener {
	/**
	 * Long click on a draft item, with its position.
	 */
	public void onLongItemClick(int position, CoPublishDraftInfo info);
}
