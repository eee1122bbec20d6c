package me.papa.fragment;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.FriendsPostRemindRequest;

/**
 * Friends request. Its results form the first section.
 */
final class FriendsPostRemindFragment$3 extends FriendsPostRemindRequest
{
    final FriendsPostRemindFragment fragment;

    FriendsPostRemindFragment$3(FriendsPostRemindFragment fragment, Context context, LoaderManager loadermanager,
            AbstractApiCallbacks abstractapicallbacks)
    {
        // Passes 0 as the third argument, while the watched-followings request passes 1.
        super(context, loadermanager, 0, abstractapicallbacks);
        this.fragment = fragment;
    }
    
    @Override
    protected final String getRequestPath()
    {
        return "relation/friend";
    }
}
