/*
 * Callback telling that a blacklist action succeeded for the given user.
 */
package me.papa.listener;

import me.papa.model.UserInfo;

public interface BlackListListener {
	public void onSuccess(UserInfo userInfo);
}
