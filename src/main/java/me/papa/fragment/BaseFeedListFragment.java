package me.papa.fragment;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import me.papa.api.ApiResponse;
import me.papa.listener.OnMessageCountListener;
import me.papa.model.response.FeedListResponse;
import me.papa.widget.pulltorefresh.PullToRefreshBase;

/**
 * Base of the feed lists that load their pages themselves (the home timeline). Its requests run
 * under listLoading, not the loading flag of BaseListFragment: the request callbacks set it on
 * start and finishLoading clears it. A page reaches the screen through onRequestSuccess and a
 * failure through onRequestFail. Scrolling to the end with no more pages calls onListEnd. The
 * counts go to the host activity when it is an OnMessageCountListener (fetchListener).
 */
public abstract class BaseFeedListFragment extends BaseListFragment {

    protected boolean listLoading;

    protected OnMessageCountListener fetchListener;

    /**
     * The ad header at the top of the list; it stays hidden until an ad is bound to it.
     */
    protected View topAdView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnMessageCountListener) {
            fetchListener = (OnMessageCountListener) activity;
        }
    }

    public void finishLoading() {
        listLoading = false;
    }

    @Override
    protected boolean shouldLoadMore() {
        return !listLoading && isNeedLoadMore();
    }

    @Override
    protected void setupLastItemListener() {
        if (pullToRefreshListView != null) {
            pullToRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

                @Override
                public void onLastItemVisible() {
                    if (canLoadMore() && shouldLoadMore()) {
                        loadMore();
                    } else if (!listLoading && !isNeedLoadMore()) {
                        onListEnd();
                    }
                }
            });
        }
    }

    @Override
    protected void setupPullSound() {
        if (pullToRefreshListView != null) {
            setupPullEventListener();
        }
    }

    protected void setupPullEventListener() {
        super.setupPullSound();
    }

    @Override
    protected void onInflateHeader(LayoutInflater inflater) {
        addListHeaders(inflater);
    }

    protected void addListHeaders(LayoutInflater inflater) {
        feedAdCreateView();
    }

    /**
     * Adds the ad header once, from getTopAdLayoutResource, hidden.
     */
    public void feedAdCreateView() {
        if (topAdView == null && getTopAdLayoutResource() != 0 && pullToRefreshListView != null
                && getActivity() != null) {
            topAdView = LayoutInflater.from(getActivity()).inflate(getTopAdLayoutResource(), null);
            topAdView.setVisibility(View.GONE);
            pullToRefreshListView.addHeaderView(topAdView, null, false);
        }
    }

    protected int getTopAdLayoutResource() {
        return 0;
    }

    @Override
    public void refreshView(me.papa.model.AudioInfo audioInfo) {
        if (isResumed() && getAdapter() != null) {
            notifyAdapterChanged();
        }
    }

    protected void notifyAdapterChanged() {
        getAdapter().notifyDataSetChanged();
    }

    /**
     * Told after the cached first page was shown.
     */
    protected void onCacheFetched() {
    }

    /**
     * Told after a page from the server was shown.
     */
    protected void onListFetched() {
    }

    /**
     * Told when the end of the list is reached and there are no more pages.
     */
    protected void onListEnd() {
    }

    @Override
    protected StreamingRequestCallbacks getRequestCallbacks() {
        return new StreamingRequestCallbacks();
    }

    public class StreamingRequestCallbacks extends BaseListFragment.StreamingRequestCallbacks {

        @Override
        public void onRequestStart() {
            listLoading = true;
        }

        @Override
        public void onRequestFinished() {
            finishLoading();
            if (pullToRefreshListView != null) {
                pullToRefreshListView.onRefreshComplete();
            }
        }

        /**
         * Pages are handled in onRequestSuccess, failures in onRequestFail.
         */
        @Override
        protected void onResponse(FeedListResponse res) {
        }

        @Override
        protected void onResponseError(ApiResponse<FeedListResponse> response) {
        }

        @Override
        protected void onRequestSuccess(FeedListResponse res) {
            super.onResponse(res);
            onListFetched();
        }

        @Override
        protected void onRequestFail(ApiResponse<FeedListResponse> response) {
            super.onResponseError(response);
        }
    }
}
