/*
 * Searches topics for searchKeyword and fills a TagSuccessAdapter with the resulting tags.
 * constructAndPerformRequest creates one request and one TagSearchCallback on first use and reuses
 * them. It passes the clearOnAdd flag to both before each request. The callback toggles the
 * loading state at start and finish, and on success stores stags, replaces or appends items, and
 * updates the paging cursor and the load-more view.
 */
package me.papa.fragment;

import android.text.TextUtils;
import android.util.Log;

import me.papa.R;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.TagSuccessAdapter;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.SearchResultTopicRequest;
import me.papa.http.ResponseMessage;
import me.papa.model.TagInfo;
import me.papa.model.response.SearchResultListResponse;
import me.papa.store.StagStore;
import me.papa.utils.NetworkUtil;
import me.papa.utils.Toaster;

public class BaseSearchTagRecommendFragment extends BaseListFragment {

    private SearchResultTopicRequest searchRequest;
    private BaseSearchTagRecommendFragment.TagSearchCallback searchCallback;
    protected String searchKeyword;
    private TagSuccessAdapter tagAdapter;

    @Override
    protected void constructAndPerformRequest(boolean clearOnAdd, boolean loadMore) {
        // Requests run only while attached and with a non-empty keyword.
        if (getActivity() != null && !TextUtils.isEmpty(searchKeyword)) {
            // The loading flag blocks a second request while one is in flight.
            if (loading) {
                Log.d(getSimpleName(), "Is loading already set, not performing request");
            } else {
                if (!NetworkUtil.hasConnection()) {
                    Toaster.toastLong(R.string.error_network_unkown);
                    if (pullToRefreshListView != null)
                        pullToRefreshListView.reset();
                } else {
                    if (searchCallback == null) {
                        searchCallback = new BaseSearchTagRecommendFragment.TagSearchCallback();
                    }
                    if (searchRequest == null) {
                        searchRequest = new SearchResultTopicRequest(this, R.id.request_id_topic_search, searchCallback);
                    }
                    // The flag goes to both the request and the callback, so onSuccess knows
                    // whether to drop the old rows.
                    searchRequest.setClearOnAdd(clearOnAdd);
                    searchCallback.setClearOnAdd(searchKeyword, clearOnAdd);
                    searchRequest.perform(searchKeyword);
                }
            }
        } else {
            Log.d(getSimpleName(), "Fragment not attached to Activity");
        }
    }

    @Override
    protected AbstractAdapter<TagInfo> getAdapter() {
        if (tagAdapter == null) {
            tagAdapter = new TagSuccessAdapter(this);
        }
        return tagAdapter;
    }

    private class TagSearchCallback extends AbstractStreamingApiCallbacks<SearchResultListResponse<TagInfo>> {

        protected boolean clearOnAdd;

        @Override
        protected void onResponse(ApiResponse<SearchResultListResponse<TagInfo>> response) {
            // Any server message in the response is shown before the default handling.
            ResponseMessage.show(response);
            super.onResponse(response);
        }

        @Override
        protected void onSuccess(SearchResultListResponse<TagInfo> response) {
            // A fresh search clears the rows first; loading more keeps them and appends.
            if (clearOnAdd) {
                getAdapter().clearItem();
            }
            if (hasResponse(response)) {
                // Stags from the response are put into StagStore before the matching items are
                // added to the adapter.
                StagStore.getInstance().putAll(response.getStags());
                getAdapter().addItem(response.getLooseListResponse().getList());
                setNextCursorId(response.getLooseListResponse().getNextCursorId());
                setNeedLoadMore(response.getLooseListResponse().getHasMore());
            } else {
                // With no usable response there is no cursor and no further page to load.
                setNextCursorId(null);
                setNeedLoadMore(false);
            }
            // reset clearOnAdd value to default
            clearOnAdd = false;

            getAdapter().notifyDataSetChanged();

            pullToRefreshListView.showLoadMoreView(isNeedLoadMore());

            updateEmptyView();
        }

        @Override
        public void onRequestFinished() {
            super.onRequestFinished();
            // toggleLoading is called once at start and once at finish, so the two calls pair up
            // around each request.
            toggleLoading();
            // The pull-to-refresh indicator is completed whether the request succeeded or not.
            pullToRefreshListView.onRefreshComplete();
        }

        @Override
        public void onRequestStart() {
            super.onRequestStart();
            toggleLoading();
        }

        /**
         * Only the flag is stored; the query argument is not kept.
         */
        public void setClearOnAdd(String query, boolean clearOnAdd) {
            this.clearOnAdd = clearOnAdd;
        }
    }

}
