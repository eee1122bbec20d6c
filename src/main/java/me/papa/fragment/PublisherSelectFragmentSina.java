/*
 * One FetchInviteListRequest is built on the first load and reused for refreshes and later pages.
 * Its URL joins getFriendsPath(), the count and cursor strings of the base list fragment, and the
 * user. FriendsCallbacks turns each InviteInfo into an AtInfo for the adapter. The adapter gets
 * its selected map from PublisherSelectActivity, so a selection is kept by the activity and not by
 * this page. The clearOnAdd flag goes to the request and to the callbacks on each call, and the
 * callbacks empty the list only once the reply arrives.
 */
package me.papa.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.papa.R;
import me.papa.activity.PublisherSelectActivity;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.FriendSelectedAdapter;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.api.request.FetchInviteListRequest;
import me.papa.http.ResponseMessage;
import me.papa.model.AtInfo;
import me.papa.model.InviteInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.model.response.LooseListResponse;
import me.papa.utils.LoaderUtil;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

/**
 * A page of the friend picker: the Sina Weibo friends of userId, to mention in a post. Tapping a
 * row toggles it in the picker's selection. The QQ Weibo and Renren pages are the same list from
 * their own networks.
 */
public class PublisherSelectFragmentSina extends BaseListFragment {

    /**
     * Read only when the URL is built; when it is null or empty the "&user=" part is left out.
     */
    protected String userId;
    private FriendSelectedAdapter adapter;
    private FetchInviteListRequest request;
    private FriendsCallbacks callbacks;

    /**
     * The friends of userId on this page's network, in pages.
     */
    protected String getFriendsPath() {
        return "recommend/sina/external";
    }

    @Override
    protected AbstractAdapter getAdapter() {
        if (adapter == null) {
            // The cast means this page must be hosted by PublisherSelectActivity; any other
            // activity throws ClassCastException on the first getAdapter call.
            Map<String, AtInfo> selectedMap = ((PublisherSelectActivity) getActivity()).getSelectedMap();
            adapter = new FriendSelectedAdapter(getActivity(), this, selectedMap);
        }
        return adapter;
    }

    @Override
    protected void constructAndPerformRequest(boolean clearOnAdd, boolean needCache) {
        // A detached fragment starts no request; the next load call builds the request once it is
        // attached again.
        if (getActivity() == null) {
            return;
        }
        if (callbacks == null) {
            callbacks = new FriendsCallbacks();
        }
        if (request == null) {
            request = new FetchInviteListRequest(this, LoaderUtil.getUniqueId(), callbacks) {
                @Override
                protected String buildUrl() {
                    // The subclasses change only getFriendsPath, so all three networks share this
                    // URL shape. For example, userId "42" on this page gives
                    // "recommend/sina/external", then the count and cursor strings, then
                    // "&user=42".
                    return getFriendsPath() + getCountString() + getNextCursorIdString()
                            + (TextUtils.isEmpty(userId) ? "" : "&user=" + userId);
                }
            };
        }
        request.setClearOnAdd(clearOnAdd);
        // The callbacks keep their own copy because they, not the request, clear the adapter on
        // the reply.
        callbacks.clearOnAdd = clearOnAdd;
        request.perform();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResource(), container, false);
        listView = (PullToRefreshListView) view.findViewById(R.id.list);
        noResultView = (TextView) view.findViewById(R.id.no_result);
        super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    private class FriendsCallbacks extends AbstractStreamingApiCallbacks<BaseListResponse<InviteInfo>> {
        boolean clearOnAdd;

        @Override
        public void onRequestStart() {
            toggleLoading();
        }

        @Override
        protected void onResponse(BaseListResponse<InviteInfo> response) {
            // The old rows stay visible until the reply comes. The flag is then reset so later
            // pages of the same load are appended.
            if (clearOnAdd) {
                adapter.clearItem();
                clearOnAdd = false;
            }
            LooseListResponse<InviteInfo> looseResponse = response == null ? null : response.getLooseListResponse();
            // A reply with no list leaves the paging state as it was. The rows are still refreshed
            // and the empty view is still updated below.
            if (looseResponse != null && looseResponse.getList() != null) {
                List<AtInfo> ats = new ArrayList<AtInfo>();
                for (InviteInfo invite : looseResponse.getList()) {
                    ats.add(new AtInfo(invite.getId(), invite.getName(), invite.getType(), invite.getAvatar(),
                            invite.getNickname()));
                }
                adapter.addItem(ats);
                // The more flag and the next cursor are stored on the base fragment; the more flag
                // also decides whether the load-more row shows.
                setNeedLoadMore(looseResponse.getHasMore());
                setNextCursorId(looseResponse.getNextCursorId());
            }
            adapter.notifyDataSetChanged();
            updateEmptyView();
            listView.showLoadMoreView(isNeedLoadMore());
        }

        @Override
        protected void onResponseError(ApiResponse<BaseListResponse<InviteInfo>> response) {
            // An error only shows the message. The loading state and the pull-to-refresh end in
            // onRequestFinished.
            ResponseMessage.show(response);
        }

        @Override
        public void onRequestFinished() {
            // This undoes the toggleLoading of onRequestStart, so the two calls must stay paired.
            toggleLoading();
            listView.onRefreshComplete();
        }
    }
}
