/*
 * Supplies the action bar for FriendsPostRemindFragment: an inner StandardActionBar bound to that
 * fragment through fragment.super(), titled with the friend-post-remind string and showing a back
 * button.
 */
package me.papa.setting.fragment;

import me.papa.R;
import me.papa.fragment.BaseFragment;

class FriendsPostRemindActionBar extends BaseFragment.StandardActionBar {
    final FriendsPostRemindFragment fragment;

    FriendsPostRemindActionBar(FriendsPostRemindFragment fragment) {
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public String getTitle() {
        return fragment.getString(R.string.friend_post_remind);
    }

    @Override
    public boolean showBackButton() {
        return true;
    }
}
