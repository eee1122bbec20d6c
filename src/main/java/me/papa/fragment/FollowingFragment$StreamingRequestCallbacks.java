package me.papa.fragment;

import java.util.List;

import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.model.response.BaseListResponse;
import me.papa.utils.CollectionUtils;
import me.papa.utils.LoadingDialog;
import me.papa.utils.Toaster;

/**
 * Applies list pages to the fragment's adapter and keeps the loading state, footer and empty view
 * in step.
 */
public class FollowingFragment$StreamingRequestCallbacks extends AbstractStreamingApiCallbacks
{

    @Override
    public final void onRequestStart()
    {
        fragment.toggleLoading();
    }

    @Override
    protected final void onSuccess(Object obj)
    {
        BaseListResponse baselistresponse = (BaseListResponse)obj;
        // Items are cleared only when the response arrives, so the old list stays visible during a
        // refresh. The flag is then reset so later pages append.
        if (refreshing)
        {
            fragment.getAdapter().clearItem();
        }
        refreshing = false;
        if (baselistresponse.getLooseListResponse() != null)
        {
            List list = baselistresponse.getLooseListResponse().getList();
            fragment.getAdapter().addItem(list);
            if (!CollectionUtils.isEmpty(list))
            {
                fragment.onListNotEmpty();
            }
            // hasMore and the cursor come from every page, so the next load-more continues after
            // this one.
            fragment.setNeedLoadMore(baselistresponse.getLooseListResponse().getHasMore());
            fragment.setNextCursorId(baselistresponse.getLooseListResponse().getNextCursorId());
        }
        // The empty view and footer are updated even when the response had no list.
        fragment.getAdapter().notifyDataSetChanged();
        fragment.updateEmptyView();
        fragment.listView.setFooterVisible(fragment.isNeedLoadMore());
    }

    @Override
    protected final void onError(ApiResponse apiresponse)
    {
    	// Shows an error toast and leaves existing items in place.
    	Toaster.show(fragment.getActivity(), 2131558498);
        fragment.getAdapter().notifyDataSetChanged();
        super.onError(apiresponse);
    }

    @Override
    public final void onRequestFinished()
    {
        // Ends the loading state and the refresh indicator, and closes any loading dialog.
        fragment.toggleLoading();
        fragment.listView.onRefreshComplete();
        LoadingDialog.dismissLoading();
    }

    protected final void setRefreshing(boolean flag)
    {
        refreshing = flag;
    }

    final FollowingFragment fragment;
    private boolean refreshing;

    protected FollowingFragment$StreamingRequestCallbacks(FollowingFragment followingfragment)
    {
        super();
        fragment = followingfragment;
    }
}
