package me.papa.fragment;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.FriendsPostRemindRequest;

/**
 * Watched-followings request, started from the friends callback.
 */
final class FriendsPostRemindFragment$5 extends FriendsPostRemindRequest
{
    final FriendsPostRemindFragment fragment;

    FriendsPostRemindFragment$5(FriendsPostRemindFragment fragment, Context context, LoaderManager loadermanager,
            AbstractApiCallbacks abstractapicallbacks)
    {
        // Passes 1 as the third argument, while the friends request passes 0.
        super(context, loadermanager, 1, abstractapicallbacks);
        this.fragment = fragment;
    }

    @Override
    protected final String getRequestPath()
    {
        return "relation/following/watched";
    }
}
