/*
 * Callback for a click on a channel tag, with its list position.
 */
package me.papa.listener;

import me.papa.model.TagInfo;

public interface ChannelLinkClickListener {
	public void onClick(TagInfo tagInfo, int position);
}
