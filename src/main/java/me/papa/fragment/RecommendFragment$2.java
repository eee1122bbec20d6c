package me.papa.fragment;

import me.papa.widget.PullToRefreshBase;

/**
 * Pull-to-refresh listener. It refreshes the feed and re-requests the recommendation list with
 * caching on.
 */
final class RecommendFragment$2 implements PullToRefreshBase.OnRefreshListener {
    final RecommendFragment fragment;

    RecommendFragment$2(final RecommendFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onRefresh() {
        fragment.loadData(Boolean.TRUE.booleanValue());
        fragment.requestRecommendList(Boolean.TRUE.booleanValue());
    }
}
