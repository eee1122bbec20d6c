package me.papa.fragment;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.FollowRequest;

final class FriendSearchFragment$5 extends FollowRequest {
	final FriendSearchFragment owner;
	
	FriendSearchFragment$5(FriendSearchFragment this$0, Context context, LoaderManager loaderManager, AbstractApiCallbacks requestCallbacks) {
		super(context, loaderManager, requestCallbacks);
		owner = this$0;
	}

	@Override
	protected final String getRequestUrl() {
		// Uses the delete path when the selected user is already followed, and the follow path
		// otherwise. It is read when the URL is built.
		return owner.selectedFollow != null && owner.selectedFollow.getUser().getFollowed()? "relation/delete" : "relation";
	}

}
