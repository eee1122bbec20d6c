package me.papa.fragment;

import me.papa.model.response.FeedListResponse;

final class MainFeedFragment$8 extends BaseListFragment.StreamingRequestCallbacks {

    final MainFeedFragment fragment;

    MainFeedFragment$8(MainFeedFragment fragment) {
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    protected final void onResponse(FeedListResponse response) {
        super.onResponse(response);
        this.fragment.showPendingPosts();
        this.fragment.updateEmptyView();
    }
}
