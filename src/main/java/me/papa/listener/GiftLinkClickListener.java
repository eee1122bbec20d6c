/*
 * Callback for a click on a gift, with its list position.
 */
package me.papa.listener;

import me.papa.model.GiftInfo;

public interface GiftLinkClickListener {
	public void onClick(GiftInfo giftInfo, int position);
}
