package me.papa.fragment;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.FollowRequest;

/**
 * Follow request whose path switches between follow and unfollow, based on the row stored by
 * followUser.
 */
final class FinderStarfragment$1 extends FollowRequest
{
    final FinderStarfragment starfragment;

    FinderStarfragment$1(final FinderStarfragment starfragment, final Context context, final LoaderManager manager,
            final AbstractApiCallbacks callbacks) {
        super(context, manager, callbacks);
        this.starfragment = starfragment;
    }

    @Override
    protected final String getFollowPath() {
        return FinderStarfragment.getRelationPath(this.starfragment);
    }
}
