package me.papa.fragment;

import me.papa.R;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.model.response.BaseListResponse;
import me.papa.model.response.LooseListResponse;
import me.papa.utils.Toaster;

public class FriendSearchFragment$StreamingRequestCallbacks extends AbstractStreamingApiCallbacks {

    /**
     * Set by loadData before each request. When true, the next success replaces the list instead
     * of appending to it.
     */
    boolean refreshPending;

    final FriendSearchFragment owner;

    protected FriendSearchFragment$StreamingRequestCallbacks(FriendSearchFragment friendSearchFragment){
        owner = friendSearchFragment;
    }

    @Override
    protected final void onSuccess(Object data){
        BaseListResponse listData = (BaseListResponse)data;
        // Rows are cleared only on success, so a failed refresh keeps the old rows.
        if (refreshPending) {
            owner.getAdapter().clearItem();
        }
        // Reset so later pages are appended.
        refreshPending = false;
        LooseListResponse wrapper=listData.getLooseListResponse();
        // Without a wrapper, the load-more flag and cursor keep their previous values.
        if (wrapper != null){
            owner.getAdapter().addItem(wrapper.getList());
            owner.setNeedLoadMore(wrapper.getHasMore());
            owner.setNextCursorId(wrapper.getNextCursorId());
        }

        owner.getAdapter().notifyDataSetChanged();
        owner.updateEmptyState();
        // The footer is shown only while more pages remain.
        owner.listView.setFooterVisible(owner.isNeedLoadMore());

    }


    @Override
    public final void onRequestFinished(){
        owner.toggleLoading();
        owner.listView.onRefreshComplete();
    }

    @Override
    public final void onRequestStart(){
        owner.toggleLoading();
    }

    @Override
    protected final void onError(ApiResponse error){
        // The toast is shown before the base error handling runs.
        Toaster.show(owner.getActivity(), R.string.notify_fail);
        owner.getAdapter().notifyDataSetChanged();
        super.onError(error);
    }

}
