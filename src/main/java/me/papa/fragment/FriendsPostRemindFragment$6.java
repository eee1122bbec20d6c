package me.papa.fragment;

import me.papa.api.AbstractApiCallbacks;
import me.papa.model.ProfileInfo;

final class FriendsPostRemindFragment$6 extends AbstractApiCallbacks
{
    final FriendsPostRemindFragment fragment;

    private final ProfileInfo info;

    FriendsPostRemindFragment$6(FriendsPostRemindFragment fragment, ProfileInfo info)
    {
        this.fragment = fragment;
        this.info = info;
    }

    @Override
    protected final void onSuccess(final Object data)
    {
        // Toggles instead of setting, so each result flips the flag once. The response data is not
        // read.
        info.setWatched(!info.getWatched());
        fragment.getPostRemindAdapter().notifyDataSetChanged();
    }
}
