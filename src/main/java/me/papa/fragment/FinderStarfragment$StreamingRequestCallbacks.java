package me.papa.fragment;

import java.util.List;

import me.papa.R;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.model.response.BaseListResponse;
import me.papa.model.FollowInfo;
import me.papa.model.response.LooseListResponse;
import me.papa.utils.Toaster;

/**
 * Applies each page to the shared adapter. The refreshing flag set by requestData decides whether
 * rows are replaced or appended.
 */
public class FinderStarfragment$StreamingRequestCallbacks extends AbstractStreamingApiCallbacks {
    boolean refreshing;
    final FinderStarfragment starfragment;

    protected FinderStarfragment$StreamingRequestCallbacks(final FinderStarfragment starfragment) {
        super();
        this.starfragment = starfragment;
    }

    @Override
    protected final void onSuccess(Object response) {
        final BaseListResponse baseListResponse = (BaseListResponse) response;
        // On a refresh, old rows are cleared only when the new page arrives, so they stay visible
        // while it loads. The flag is then reset, so later pages append.
        if (this.refreshing) {
            this.starfragment.getAdapter().clearItem();
        }
        this.refreshing = false;
        final LooseListResponse looseListResponse = baseListResponse.getLooseListResponse();
        // A response without a list leaves the cursor and has-more unchanged, but the view is
        // still notified.
        if (looseListResponse != null) {
            final List<FollowInfo> list = (List<FollowInfo>) looseListResponse.getList();
            this.starfragment.getAdapter().addItem(list);
            FinderStarfragment.onDataUpdated();
            this.starfragment.setNeedLoadMore(looseListResponse.getHasMore());
            this.starfragment.setNextCursorId(looseListResponse.getNextCursorId());
        }
        this.starfragment.getAdapter().notifyDataSetChanged();
        this.starfragment.listView.setFooterVisible(this.starfragment.isNeedLoadMore());
    }

    /**
     * Shows an error toast and keeps the rows already loaded.
     */
    @Override
    protected final void onError(final ApiResponse apiError) {
        Toaster.showError(this.starfragment.getActivity(), R.string.failed_to_report);
        this.starfragment.getAdapter().notifyDataSetChanged();
        super.onError(apiError);
    }

    /**
     * Hides the loading view and ends the list's refresh state.
     */
    @Override
    public final void onRequestFinished() {
        this.starfragment.hideLoadingView();
        this.starfragment.listView.onRefreshComplete();
    }
}
