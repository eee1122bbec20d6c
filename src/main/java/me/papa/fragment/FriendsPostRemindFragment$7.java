package me.papa.fragment;

import me.papa.R;

/**
 * Action bar with the home button on, no overflow menu, and the post-remind title.
 */
final class FriendsPostRemindFragment$7 extends BaseFragment.StandardActionBar
{
    final FriendsPostRemindFragment fragment;

    FriendsPostRemindFragment$7(FriendsPostRemindFragment fragment, BaseFragment basefragment)
    {
        basefragment.super();
        this.fragment = fragment;
    }

    @Override
    public final boolean isHomeEnabled()
    {
        return Boolean.TRUE;
    }

    @Override
    public final boolean isOverflowEnabled()
    {
        return false;
    }

    @Override
    public final String getTitle()
    {
        return fragment.getString(R.string.followme_title_post_remind);
    }
}
