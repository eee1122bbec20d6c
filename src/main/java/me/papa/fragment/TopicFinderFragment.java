/*
 * HotTopicRequest reads the page size and the last id back through the two getters, so the
 * fragment holds the paging state. A first load or a clearing load builds a new request from the
 * first page. A plain load-more calls refresh() on the request it already has. The clearing flag
 * empties the adapter once the reply arrives. Whether more pages exist is judged from the size of
 * the reply, because no more flag comes with it.
 */
package me.papa.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import me.papa.R;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.TagListAdapter;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.api.request.HotTopicRequest;
import me.papa.http.ResponseMessage;
import me.papa.model.TagListResponse;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

/**
 * The hot topics ("tag/hot") page by page, through HotTopicRequest, which reads the page size and
 * the last topic id from here.
 */
public class TopicFinderFragment extends BaseListFragment {

    private TagListAdapter adapter;
    private HotTopicRequest request;
    private String lastId;
    /**
     * This page size is also the threshold for load-more in onResponse.
     */
    private int listPerPageCount = 20;
    /**
     * This is set on every call, so it follows the latest load. It is reset by the first reply
     * that clears the list.
     */
    private boolean clearing;

    public int getListPerPageCount() {
        return listPerPageCount;
    }

    public String getLastId() {
        return lastId;
    }

    @Override
    protected AbstractAdapter getAdapter() {
        if (adapter == null) {
            adapter = new TagListAdapter(getActivity(), this);
        }
        return adapter;
    }

    @Override
    protected void constructAndPerformRequest(boolean clearOnAdd, boolean needCache) {
        if (getActivity() == null) {
            return;
        }
        clearing = clearOnAdd;
        // A new request starts from the first page; refresh() goes on after lastId.
        if (request == null || clearOnAdd) {
            // This reset must come before the new request is built and performed, because the
            // request reads getLastId().
            lastId = null;
            request = new HotTopicRequest(this, new HotTopicCallbacks());
            request.perform();
        } else {
            request.refresh();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResource(), container, false);
        listView = (PullToRefreshListView) view.findViewById(R.id.list);
        noResultView = (TextView) view.findViewById(R.id.no_result);
        super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    private class HotTopicCallbacks extends AbstractStreamingApiCallbacks<TagListResponse> {

        @Override
        public void onRequestStart() {
            toggleLoading();
        }

        @Override
        protected void onResponse(TagListResponse response) {
            if (clearing) {
                adapter.clearItem();
                clearing = false;
            }
            List items = response == null ? null : response.getItems();
            if (items != null && !items.isEmpty()) {
                adapter.addItem(items);
                // The last id moves only when items came back, so an empty page keeps the old
                // cursor.
                lastId = response.getLastId();
            }
            // A full page is taken to mean there may be more. For example, 20 items gives 20 >=
            // 20, so load-more stays on, while 13 items or no list turn it off. A last page of
            // exactly 20 items leads to one more request, which comes back short.
            setNeedLoadMore(items != null && items.size() >= listPerPageCount);
            adapter.notifyDataSetChanged();
            updateEmptyView();
            listView.showLoadMoreView(isNeedLoadMore());
        }

        @Override
        protected void onResponseError(ApiResponse<TagListResponse> response) {
            // An error only shows the message. The rows and the cursor are left as they were.
            ResponseMessage.show(response);
        }

        @Override
        public void onRequestFinished() {
            // This pairs with onRequestStart. It also ends the pull-to-refresh animation of the
            // list.
            toggleLoading();
            listView.onRefreshComplete();
        }
    }
}
