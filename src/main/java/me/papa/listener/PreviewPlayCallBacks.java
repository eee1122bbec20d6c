/*
 * Callbacks that add an ad and feed id to a preview list, with its post, or to a play list, each
 * returning a boolean.
 */
package me.papa.listener;

import me.papa.model.PostInfo;

public interface PreviewPlayCallBacks {
	public boolean addPreviewList(int adid, int feedId, PostInfo postInfo);

	public boolean addPlayList(int adid, int feedId);
}
