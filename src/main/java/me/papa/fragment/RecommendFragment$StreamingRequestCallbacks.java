package me.papa.fragment;

import java.util.List;

import me.papa.R;
import me.papa.api.ApiResponse;
import me.papa.model.response.BaseListResponse;
import me.papa.model.response.FeedListResponse;
import me.papa.model.response.LooseListResponse;
import me.papa.utils.CollectionUtils;
import me.papa.utils.Toaster;

/**
 * Feed paging callbacks. They count pages so each page gets its own pair of recommendation
 * entries.
 */
public class RecommendFragment$StreamingRequestCallbacks extends BaseListFragment.StreamingRequestCallbacks {
    final RecommendFragment fragment;
    protected boolean firstPage;
    /**
     * Reset to 0 on the first page and incremented before use, so pages are 1-based, as in the
     * cached page path.
     */
    private int pageIndex = 0;

    protected RecommendFragment$StreamingRequestCallbacks(final RecommendFragment recommendFragment) {
        recommendFragment.super();
        this.fragment = recommendFragment;
    }

    @Override
    public final void onRequestStart() {
        this.fragment.toggleLoading();
    }

    @Override
    protected final void onResponse(final FeedListResponse o) {
        this.onDataLoaded((BaseListResponse) o);
    }

    @Override
    protected final void onResponseError(final ApiResponse apiResponse) {
        Toaster.showToast(this.fragment.getActivity(), R.string.loading_data_error);
        this.fragment.getRecommendAdapter().notifyDataSetChanged();
        super.onResponseError(apiResponse);
    }

    @Override
    public final void onRequestFinished() {
        this.fragment.toggleLoading();
        // Ends the pull-to-refresh indicator on both success and error.
        this.fragment.pullToRefreshListView.onRefreshComplete();
    }

    @Override
    protected final boolean isClearOnAdd() {
        return this.firstPage;
    }

    @Override
    public final void setClearOnAdd(final boolean firstPage) {
        this.firstPage = firstPage;
    }

    protected final void onDataLoaded(final BaseListResponse baseListResponse) {
        if (this.firstPage) {
            // A first page replaces the adapter contents and picks up the latest recommendList.
            this.fragment.getRecommendAdapter().clearItem();
            this.fragment.getRecommendAdapter().setRecommendList(this.fragment.recommendList);
            this.firstPage = false;
            this.pageIndex = 0;
        }

        ++pageIndex;

        if (baseListResponse != null) {
            LooseListResponse looseListResponse = baseListResponse.getLooseListResponse();
            if (looseListResponse != null) {
                List list = looseListResponse.getList();
                // Markers go in before the items reach the adapter, so the adapter receives feed
                // items and markers together.
                if (!CollectionUtils.isEmpty(list)) {

                    fragment.insertRecommendItems(list, this.pageIndex);

                    this.fragment.getRecommendAdapter().addItem(list);
                }
                // Cursor and has-more update even for an empty page. A null response leaves them
                // unchanged.
                this.fragment.setNextCursorId(looseListResponse.getNextCursorId());
                this.fragment.setNeedLoadMore(looseListResponse.getHasMore());
            }
        }
        this.fragment.getRecommendAdapter().notifyDataSetChanged();
        this.fragment.pullToRefreshListView.showLoadMoreView(this.fragment.isNeedLoadMore());
        this.fragment.showNewMessageTip();
    }
}
