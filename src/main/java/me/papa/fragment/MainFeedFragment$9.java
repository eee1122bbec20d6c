package me.papa.fragment;

import me.papa.widget.PullToRefreshBase;

final class MainFeedFragment$9 implements PullToRefreshBase.OnRefreshListener {

    final MainFeedFragment fragment;

    MainFeedFragment$9(MainFeedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onRefresh() {
        fragment.resetFeed();
        fragment.nextMaxId = null;
        fragment.requestFeed(Boolean.valueOf(true).booleanValue());
    }
}
