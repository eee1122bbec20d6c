/*
 * Fetches keyword suggestions for a SearchHolderFragment and keeps them in its own SearchAdapter.
 * constructAndPerformRequest builds one request and one callback on first use and reuses them. A
 * loading flag, flipped at request start and finish, blocks overlapping requests. On success the
 * suggestions go into this holder's adapter. The list refresh is then asked of the fragment's
 * holder adapter, and the load-more footer is hidden.
 */
package me.papa.fragment;

import android.util.Log;

import me.papa.R;
import me.papa.adapter.SearchAdapter;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.SearchSuggestRequest;
import me.papa.http.ResponseMessage;
import me.papa.model.SearchSuggestInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.utils.CollectionUtils;
import me.papa.utils.NetworkUtil;
import me.papa.utils.Toaster;

public class SearchSuggestHolder {

    private String logTag = "SearchSuggestHolder";

    private SuggestCallback suggestCallback;

    private SearchSuggestRequest suggestRequest;

    private SearchAdapter adapter;

    private boolean loading;

    private SearchHolderFragment fragment;

    public SearchSuggestHolder( SearchHolderFragment fragment ) {
        adapter = new SearchAdapter(fragment);
        this.fragment = fragment;
    }

    /**
     * Flips the flag rather than setting it, so it stays correct only while each start toggle is
     * matched by one finish toggle.
     */
    protected void toggleLoading() {
        if (!loading) {
            loading = true;
        } else {
            loading = false;
        }
    }

    /**
     * False for a null response, a null inner list response, or an empty list.
     */
    protected boolean hasSuggestions(BaseListResponse<SearchSuggestInfo> response) {
        return response != null && response.getLooseListResponse() != null && !CollectionUtils.isEmpty(response.getLooseListResponse().getList());
    }

    /**
     * Unlike the result fragments, this method does not reset the list when the network is
     * missing; it only shows a toast.
     */
    public void constructAndPerformRequest(boolean clearOnAdd, String keyWord) {
        if (fragment == null || fragment.getActivity() == null) {
            Log.d(logTag, "Fragment not attached to Activity");
            return;
        }

        if (loading) {
            Log.d(logTag, "Is loading already set, not performing request");
            return;
        }

        if (!NetworkUtil.hasConnection()) {
            Toaster.toastLong(R.string.error_network_unknown);
            return;
        }

        if (suggestCallback == null) {
            suggestCallback = new SuggestCallback();
        }

        if (suggestRequest == null) {
            // The request is tied to the fragment's loader manager, so a request outlives no
            // fragment it was built with.
            suggestRequest = new SearchSuggestRequest(fragment, fragment.getLoaderManager(), suggestCallback);
        }

        suggestRequest.setClearOnAdd(clearOnAdd);
        suggestRequest.setNeedCache(clearOnAdd);
        suggestCallback.setClearOnAdd(clearOnAdd);
        suggestRequest.perform(keyWord);
    }

    public SearchAdapter getAdapter() {
        return adapter;
    }

    /**
     * Shows the load-more footer as a loading state and empties the suggestion list.
     */
    public void reset() {
        fragment.pullToRefreshListView.showLoadMoreView(true);
        adapter.clearItem();
        adapter.notifyDataSetChanged();
    }

    private class SuggestCallback extends AbstractStreamingApiCallbacks<BaseListResponse<SearchSuggestInfo>> {
        private boolean clearOnAdd;

        @Override
        protected void onError(ApiResponse<BaseListResponse<SearchSuggestInfo>> errorResponse) {
            ResponseMessage.show(errorResponse);
        }

        @Override
        protected void onSuccess(BaseListResponse<SearchSuggestInfo> response) {

            // A fresh query clears earlier suggestions only when its answer arrives; a response
            // with no suggestions still leaves the list cleared.
            if (clearOnAdd) {
                adapter.clearItem();
            }

            if (hasSuggestions(response)) {
                adapter.setSuggestData(response.getLooseListResponse().getList());
            }

            // The notification goes to the fragment's holder adapter, not to this holder's own
            // adapter, so the screen refreshes through whatever that holder adapter shows.
            fragment.getHolderAdapter().notifyDataSetChanged();

            // Suggestions have no paging, so the footer is always hidden after a success.
            fragment.pullToRefreshListView.showLoadMoreView(false);
        }

        protected void setClearOnAdd( boolean clearOnAdd ) {
            this.clearOnAdd = clearOnAdd;
        }

        @Override
        public void onRequestFinished() {
            // Paired with onRequestStart to clear the loading flag once the request is done.
            toggleLoading();
        }

        @Override
        public void onRequestStart() {
            toggleLoading();
        }
    }
}
