package me.papa.fragment;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.FollowRequest;

final class FollowingInfoFragment$4 extends FollowRequest {
	final FollowingInfoFragment owner;

	FollowingInfoFragment$4(FollowingInfoFragment this$0, Context context, LoaderManager loaderManager, AbstractApiCallbacks requestCallbacks) {
		super(context, loaderManager, requestCallbacks);
		owner = this$0;
	}

	@Override
	protected final String getRequestUrl() {
		// The path is read from the fragment whenever the request builds its URL.
		return owner.getFollowPath();
	}
}
