/*
 * Callback for a user avatar click or the more button in a favor layout.
 */
package me.papa.listener;

import me.papa.model.UserInfo;

public interface FavorLayoutListener {
	public void onUserAvatarClick(UserInfo userInfo);

	public void onMoreClick();
}
