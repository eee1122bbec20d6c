package me.papa.fragment;

import java.util.List;

import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.model.response.BaseListResponse;
import me.papa.model.InternalInfo;
import me.papa.model.response.LooseListResponse;
import me.papa.model.RecommendRegisterInfo;
import me.papa.utils.CollectionUtils;
import me.papa.utils.Toaster;

/**
 * Handles pages of the recommendation list. constructAndPerformRequest sets refreshing before each request.
 */
public class RegisterRecommendFragment$StreamingRequestCallbacks extends AbstractStreamingApiCallbacks {

    boolean refreshing;
    final RegisterRecommendFragment fragment;

    @Override
    public final void onRequestStart() {
        fragment.toggleLoading();
    }

    @Override
    protected final void onSuccess(Object data) {
        BaseListResponse response = (BaseListResponse) data;
        if (response != null) {
            LooseListResponse listResponse = response.getLooseListResponse();
            if (listResponse != null) {
                List<RecommendRegisterInfo> recommendList = (List<RecommendRegisterInfo>) listResponse.getList();
                // Each group's first user is marked as a separator carrying the group title. Empty
                // groups add nothing, and items are appended, never cleared here.
                for (RecommendRegisterInfo info : recommendList) {
                    if (!CollectionUtils.isEmpty(info.getUsers())) {
                        ((InternalInfo) info.getUsers().get(0)).setSeperator(true);
                        ((InternalInfo) info.getUsers().get(0)).setSeperatorText(info.getTitle());
                        fragment.getAdapter().addItem(info.getUsers());
                    }
                }
                // Paging state changes only when a list arrives. A null response keeps the old
                // cursor but still updates the empty view and footer.
                fragment.setNextCursorId(listResponse.getNextCursorId());
                fragment.setNeedLoadMore(listResponse.getHasMore());
            }
        }

        RegisterRecommendFragment.updateEmptyView(fragment);
        fragment.getAdapter().notifyDataSetChanged();
        fragment.listView.setFooterVisible(fragment.isNeedLoadMore());
    }

    @Override
    public final void onRequestFinished() {
        fragment.toggleLoading();
        fragment.listView.onRefreshComplete();
    }

    @Override
    protected final void onError(ApiResponse apiResponse) {
        // Shows the toast and redraws the list before the base error handling runs.
        Toaster.showLong(fragment.getActivity(), 2131558498);
        fragment.getAdapter().notifyDataSetChanged();
        super.onError(apiResponse);
    }

    protected RegisterRecommendFragment$StreamingRequestCallbacks(RegisterRecommendFragment registerrecommendfragment) {
        super();
        this.fragment = registerrecommendfragment;
    }
}
