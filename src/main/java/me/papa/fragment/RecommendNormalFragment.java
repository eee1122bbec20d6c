/*
 * Loads the recommended feed as a grid through a FeedRequest on "timeline/recommend". loadData
 * stops when detached, offline or already loading; offline it also resets the list, hides the
 * load-more view and toasts an error. Otherwise it reuses one callbacks object and one request
 * across calls.
 */
package me.papa.fragment;

import android.util.Log;

import me.papa.R;
import me.papa.adapter.FeedAdapter;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.ApiHttpClient;
import me.papa.api.request.FeedRequest;
import me.papa.utils.Toaster;

public class RecommendNormalFragment extends BaseFeedFragment {

    private StreamingRequestCallbacks streamingCallbacks;

    @Override
    protected void loadData(boolean needCache) {
        if (getActivity() == null) {
            Log.d(RecommendNormalFragment.class.getSimpleName(), "Fragment not attached to Activity");
            return;
        }

        ApiHttpClient.init(getActivity());
        if (!ApiHttpClient.isNetworkAvailable()) {
            if (listView != null) {
                listView.reset();
                listView.showLoadMoreView(false);
            }
            Toaster.showShort(getActivity(), R.string.text_load_error);
            return;
        }

        if (isLoading) {
            Log.d(RecommendNormalFragment.class.getSimpleName(), "Is loading already set, not performing request");
            return;
        }

        // Both are made once and reused, so every later load goes through the same callbacks and
        // request.
        if (streamingCallbacks == null) {
            streamingCallbacks = getRequestCallbacks();
        }

        if (feedRequest == null) {
            feedRequest = makeRequest(streamingCallbacks);
        }

        // needCache true starts over: the cursor is cleared so the request begins at the top and
        // setClearOnAdd(true) replaces the old items; false appends the next page from the saved
        // cursor.
        if (needCache) {
            setNextCursorId(null);
        }

        feedRequest.setNeedCache(needCache);
        streamingCallbacks.setClearOnAdd(needCache);
        feedRequest.perform();
    }

    @Override
    public int getLoaderId() {
        return R.id.loader_feed_recommend;
    }

    @Override
    protected FeedAdapter.ViewMode getViewMode() {
        return FeedAdapter.ViewMode.GRID;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_feed_recommend;
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new StandardActionBar(RecommendNormalFragment.this) {
            @Override
            public boolean isShowBackButton() {
                return true;
            }

            @Override
            public boolean isShowRightButton() {
                return false;
            }

            @Override
            public String getTitle() {
                // Read each time the title is asked for, through the attached activity.
                return getActivity().getString(R.string.title_recommend);
            }
        };
    }

    @Override
    protected FeedRequest makeRequest(AbstractStreamingApiCallbacks callbacks) {
        return new FeedRequest(RecommendNormalFragment.this, 2131230725, callbacks) {
            @Override
            protected String getApiPath() {
                return "timeline/recommend";
            }

        };
    }
}
