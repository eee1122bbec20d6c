package me.papa.fragment;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.FollowRequest;

final class RegisterRecommendFragment$5 extends FollowRequest {

    final RegisterRecommendFragment fragment;

    @Override
    protected final String getPath() {
        // The path is read when the request needs it, from the current selection, so one request
        // class serves both follow and unfollow.
        return RegisterRecommendFragment.followPathFor(fragment);
    }
 
    RegisterRecommendFragment$5(RegisterRecommendFragment registerrecommendfragment, Context context,
            LoaderManager loadermanager, AbstractApiCallbacks callbacks) {
        super(context, loadermanager, callbacks);
        this.fragment = registerrecommendfragment;
    }
}
