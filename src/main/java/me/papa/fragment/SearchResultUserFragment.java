/*
 * Runs the user search for the current keyword and loads the matches into the shared search
 * adapter. constructAndPerformRequest checks for an attached activity, a keyword, no request in
 * flight and a network connection. It then reuses one request and one callback across pages. The
 * callback stores FollowInfo items, the paging cursor and the has-more flag, and updates the user
 * tab count. It then reports page index 0 to an optional pager listener.
 */
package me.papa.fragment;

import android.text.TextUtils;
import android.util.Log;

import me.papa.R;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.SearchResultUserRequest;
import me.papa.http.ResponseMessage;
import me.papa.model.FollowInfo;
import me.papa.model.response.SearchResultListResponse;
import me.papa.store.StagStore;
import me.papa.utils.NetworkUtil;
import me.papa.utils.Toaster;
import me.papa.widget.ViewPagerIndicator;

public class SearchResultUserFragment extends SearchResultBaseFragment {

    private SearchResultUserRequest userRequest;

    private UserResultCallback userCallback;

    private ViewPagerIndicator.OnPagerChangeListener pagerChangeListener;

    @Override
    protected void constructAndPerformRequest(boolean clearOnAdd, boolean needShowError) {
        // A missing activity or an empty keyword both end the call here, whatever the log message
        // says.
        if (getActivity() == null || TextUtils.isEmpty(keyWord)) {
            Log.d(getSimpleName(), "Fragment not attached to Activity");
            return;
        }

        if (isLoading) {
            Log.d(getSimpleName(), "Is loading already set, not performing request");
            return;
        }

        // With no network the user sees a toast and the list's refresh state is reset before
        // returning.
        if (!NetworkUtil.hasConnection()) {
            Toaster.toastLong(R.string.error_network_unknown);
            if (pullToRefreshListView != null) {
                pullToRefreshListView.reset();
            }
            return;
        }

        // Built once and reused; later calls only update the clearOnAdd flags before performing.
        if (userCallback == null) {
            userCallback = new UserResultCallback();
        }

        if (userRequest == null) {
            userRequest = new SearchResultUserRequest(this, R.id.request_id_user_search, userCallback);
        }

        userRequest.setClearOnAdd(clearOnAdd);
        // Caching follows clearOnAdd, so only a first page is cached and load-more pages are not.
        userRequest.setNeedCache(clearOnAdd);
        userCallback.setClearOnAdd(clearOnAdd);
        userRequest.perform(keyWord);
    }

    private class UserResultCallback extends AbstractStreamingApiCallbacks<SearchResultListResponse<FollowInfo>> {
        protected boolean clearOnAdd;

        @Override
        protected void onError(ApiResponse<SearchResultListResponse<FollowInfo>> errorResponse) {
            ResponseMessage.show(errorResponse);
        }

        @Override
        protected void onSuccess(SearchResultListResponse<FollowInfo> response) {
            // The adapter is cleared only when a first page's answer arrives, so old rows stay
            // visible while the request runs.
            if (clearOnAdd) {
                getSearchAdapter().clearItem();
            }

            if (hasResponse(response)) {
                StagStore.getInstance().putAll(response.getStags());
                getSearchAdapter().setFollowData(response.getLooseListResponse().getList());
                setNextCursorId(response.getLooseListResponse().getNextCursorId());
                setNeedLoadMore(response.getLooseListResponse().getHasMore());
                // The user tab shows the server's total hit count, capped at "99+" by
                // setUserCount.
                setUserCount(response.getTotalHits());
            } else {
                // With no usable response paging stops, so the load-more footer is hidden below.
                setNextCursorId(null);
                setNeedLoadMore(false);
            }

            // Cleared after a success so that a following load-more page is appended.
            clearOnAdd = false;
            getSearchAdapter().notifyDataSetChanged();
            pullToRefreshListView.showLoadMoreView(isNeedLoadMore());

            updateEmptyView();

            if (pagerChangeListener != null) {
                // 0 is the user page's index in the pager, whereas the topic fragment reports 1.
                pagerChangeListener.onPagerChange(getView(), 0);
            }
        }

        protected void setClearOnAdd( boolean clearOnAdd ) {
            this.clearOnAdd = clearOnAdd;
        }

        @Override
        public void onRequestFinished() {
            // Undoes the toggle from onRequestStart and ends any refresh animation on the list.
            toggleLoading();
            pullToRefreshListView.onRefreshComplete();
        }

        @Override
        public void onRequestStart() {
            toggleLoading();
        }
    }

    @Override
    public boolean isInViewPager() {
        return true;
    }

    public void setPagerChangeListener(
            ViewPagerIndicator.OnPagerChangeListener onPagerChangeListener) {
        this.pagerChangeListener = onPagerChangeListener;
    }
}
