package me.papa.fragment;

import android.widget.ListView;

import me.papa.widget.pulltorefresh.PullToRefreshBase;

/**
 * Pull-to-refresh listener. It refreshes the feed and re-requests the recommendation list with
 * caching on.
 */
final class RecommendFragment$2 implements PullToRefreshBase.OnRefreshListener<ListView> {
    final RecommendFragment fragment;

    RecommendFragment$2(final RecommendFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onRefresh(PullToRefreshBase<ListView> refreshView) {
        fragment.loadData(Boolean.TRUE.booleanValue());
        fragment.requestRecommendList(Boolean.TRUE.booleanValue());
    }
}
