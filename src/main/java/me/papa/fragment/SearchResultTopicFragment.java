/*
 * Runs the topic search for the current keyword and loads the results into the shared search
 * adapter. constructAndPerformRequest checks for an attached activity, a keyword, no request in
 * flight and a network connection. It then reuses one request and one callback for every page. The
 * callback fills the adapter, stores the paging cursor and has-more flag, and updates the topic
 * tab count. It then reports page index 1 to an optional pager listener.
 */
package me.papa.fragment;

import android.text.TextUtils;
import android.util.Log;

import me.papa.R;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.SearchResultTopicRequest;
import me.papa.http.ResponseMessage;
import me.papa.model.TagInfo;
import me.papa.model.response.SearchResultListResponse;
import me.papa.store.StagStore;
import me.papa.utils.NetworkUtil;
import me.papa.utils.Toaster;
import me.papa.widget.ViewPagerIndicator;

public class SearchResultTopicFragment extends SearchResultBaseFragment {

    private TopicResultCallback topicCallback;

    private SearchResultTopicRequest topicRequest;

    private ViewPagerIndicator.OnPagerChangeListener pagerChangeListener;

    @Override
    protected void constructAndPerformRequest(boolean clearOnAdd, boolean needShowError) {
        // Also returns when the keyword is empty, not only when detached, even though the log text
        // mentions only the detached case.
        if (getActivity() == null || TextUtils.isEmpty(keyWord)) {
            Log.d(getSimpleName(), "Fragment not attached to Activity");
            return;
        }

        if (isLoading) {
            Log.d(getSimpleName(), "Is loading already set, not performing request");
            return;
        }

        // Without a connection the user is warned and the list's refresh state is reset, so the
        // list does not keep showing a pull or loading indicator.
        if (!NetworkUtil.hasConnection()) {
            Toaster.toastLong(R.string.error_network_unknown);
            if (pullToRefreshListView != null) {
                pullToRefreshListView.reset();
            }
            return;
        }

        // The callback and request are built once and reused; each call only updates their
        // clearOnAdd flags.
        if (topicCallback == null) {
            topicCallback = new TopicResultCallback();
        }

        if (topicRequest == null) {
            topicRequest = new SearchResultTopicRequest(this, R.id.request_id_topic_search, topicCallback);
        }

        // The same flag tells the request whether to replace the list and whether to use the
        // cache, so only a fresh first page is cached and load-more pages are not.
        topicRequest.setClearOnAdd(clearOnAdd);
        topicRequest.setNeedCache(clearOnAdd);
        topicCallback.setClearOnAdd(clearOnAdd);
        topicRequest.perform(keyWord);
    }

    private class TopicResultCallback extends AbstractStreamingApiCallbacks<SearchResultListResponse<TagInfo>> {
        protected boolean clearOnAdd;

        @Override
        protected void onError(ApiResponse<SearchResultListResponse<TagInfo>> errorResponse) {
            ResponseMessage.show(errorResponse);
        }

        @Override
        protected void onSuccess(SearchResultListResponse<TagInfo> response) {
            // A first page clears the adapter only when its answer arrives, so earlier rows stay
            // visible while the request is running.
            if (clearOnAdd) {
                getSearchAdapter().clearItem();
            }

            if (hasResponse(response)) {
                StagStore.getInstance().putAll(response.getStags());
                // The returned page of TagInfo items is handed to the shared adapter as topic
                // data.
                getSearchAdapter().setTopicData(response.getLooseListResponse().getList());
                setNextCursorId(response.getLooseListResponse().getNextCursorId());
                setNeedLoadMore(response.getLooseListResponse().getHasMore());
                // The tab shows the server's total hit count, not the number of rows loaded so
                // far.
                setTopicCount(response.getTotalHits());
            } else {
                // An empty or missing response ends paging by dropping the cursor and the has-more
                // flag.
                setNextCursorId(null);
                setNeedLoadMore(false);
            }

            // Reset after one success so that a later load-more response appends instead of wiping
            // the list.
            clearOnAdd = false;

            getSearchAdapter().notifyDataSetChanged();

            pullToRefreshListView.showLoadMoreView(isNeedLoadMore());

            updateEmptyView();

            if (pagerChangeListener != null) {
                // 1 is this page's index in the pager, whereas the user fragment reports 0.
                pagerChangeListener.onPagerChange(getView(), 1);
            }
        }

        protected void setClearOnAdd( boolean clearOnAdd ) {
            this.clearOnAdd = clearOnAdd;
        }

        @Override
        public void onRequestFinished() {
            // Paired with onRequestStart, so each request toggles the loading state on and then
            // off.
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
