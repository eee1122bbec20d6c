package me.papa.fragment;

import android.widget.ListView;

import me.papa.widget.pulltorefresh.PullToRefreshBase;

final class MainFeedFragment$9 implements PullToRefreshBase.OnRefreshListener<ListView> {

    final MainFeedFragment fragment;

    MainFeedFragment$9(MainFeedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onRefresh(PullToRefreshBase<ListView> refreshView) {
        fragment.setNextCursorId(null);
        fragment.constructAndPerformRequest(Boolean.valueOf(true).booleanValue());
    }
}
