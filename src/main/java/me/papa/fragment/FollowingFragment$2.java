package me.papa.fragment;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.FollowRequest;

/**
 * Follow request whose path is chosen when it is built. It uses "relation/delete" if the selected
 * user is already followed, otherwise "relation".
 */
final class FollowingFragment$2 extends FollowRequest
{

    @Override
    protected final String getRequestPath()
    {
        return fragment.getFollowPath();
    }

    final FollowingFragment fragment;

    FollowingFragment$2(FollowingFragment followingfragment, Context context, LoaderManager loadermanager, AbstractApiCallbacks abstractapicallbacks)
    {
        super(context, loadermanager, abstractapicallbacks);
        fragment = followingfragment;
    }
}
