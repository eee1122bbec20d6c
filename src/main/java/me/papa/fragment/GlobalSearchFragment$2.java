package me.papa.fragment;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.FollowRequest;

/**
 * Follow request whose path is chosen at send time from the fragment's selected entry, so one
 * class handles both follow and unfollow.
 */
final class GlobalSearchFragment$2 extends FollowRequest
{

    @Override
    protected final String getPath()
    {
        return fragment.getRelationPath();
    }

	GlobalSearchFragment$2(GlobalSearchFragment fragment, Context context, LoaderManager loader, AbstractApiCallbacks listener)
	{
		super(context, loader, listener);
		this.fragment = fragment;
	}

	final GlobalSearchFragment fragment;
	
}
