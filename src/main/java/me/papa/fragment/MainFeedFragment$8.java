package me.papa.fragment;

import me.papa.model.response.LooseFeedResponse;

final class MainFeedFragment$8 extends BaseListFragment.StreamingRequestCallbacks {

    final MainFeedFragment fragment;

    MainFeedFragment$8(MainFeedFragment fragment) {
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    protected final void onFeedResponse(Object response) {
        onFeedResponse((LooseFeedResponse) response);
    }

    @Override
    protected final void onFeedResponse(LooseFeedResponse response) {
        super.onFeedResponse(response);
        this.fragment.showPendingPosts();
        this.fragment.updateEmptyView();
    }
}
