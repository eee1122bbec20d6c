/*
 * Declares one click callback that receives a UserInfo.
 */
package me.papa.listener;

import me.papa.model.UserInfo;

public interface UserLinkClickListener {
    void onClick(UserInfo userInfo);
}
