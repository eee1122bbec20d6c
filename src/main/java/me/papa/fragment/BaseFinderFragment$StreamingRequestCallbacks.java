package me.papa.fragment;

import java.util.List;

import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.model.FollowListResponse;
import me.papa.utils.Toaster;

/**
 * Holds one request's refresh flag and applies its results to the fragment's shared adapter.
 */
public class BaseFinderFragment$StreamingRequestCallbacks extends AbstractStreamingApiCallbacks
{
    final BaseFinderFragment fragment;
    boolean refresh;

    protected BaseFinderFragment$StreamingRequestCallbacks(BaseFinderFragment paramBaseFinderFragment)
    {
        this.fragment = paramBaseFinderFragment;
    }

    @Override
    public final void onRequestStart()
    {
        this.fragment.toggleLoading();
    }

    @Override
    protected final void onSuccess(Object paramObject)
    {
        // Clearing happens only on a refresh, and the flag is reset after it, so a second success
        // on this object appends instead of clearing again.
        FollowListResponse localFollowListResponse = (FollowListResponse)paramObject;
        if (this.refresh)
            this.fragment.createAdapter().clearItem();
        this.refresh = false;
        List localList = localFollowListResponse.getItems();
        // Stores the last id from this page for the next loadMore.
        this.fragment.setNextCursorId(localFollowListResponse.getLastId());
        this.fragment.createAdapter().addItem(localList);
        this.fragment.noOp();
        this.fragment.createAdapter().notifyDataSetChanged();
        this.fragment.pullToRefreshListView.showLoadMoreView(this.fragment.isNeedLoadMore());
    }

    @Override
    protected final void onError(ApiResponse paramApiResponse)
    {
        Toaster.showError(this.fragment.getActivity(), me.papa.R.string.error_network_unkown);
        this.fragment.createAdapter().notifyDataSetChanged();
        super.onError(paramApiResponse);
    }

    /**
     * Runs after success or error and stops the pull-to-refresh indicator.
     */
    @Override
    public final void onRequestFinished()
    {
        this.fragment.toggleLoading();
        this.fragment.pullToRefreshListView.onRefreshComplete();
    }
}
