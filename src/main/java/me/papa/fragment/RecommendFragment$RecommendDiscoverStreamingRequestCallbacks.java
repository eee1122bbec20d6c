package me.papa.fragment;

import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.model.RecommendDiscoverInfoArray;
import me.papa.utils.CollectionUtils;

/**
 * Callbacks for the recommendation list request. They only update the fragment's list and drive no
 * loading UI.
 */
public class RecommendFragment$RecommendDiscoverStreamingRequestCallbacks extends AbstractStreamingApiCallbacks {
    final RecommendFragment fragment;
    protected boolean refreshing;

    protected RecommendFragment$RecommendDiscoverStreamingRequestCallbacks(final RecommendFragment recommendFragment) {
        this.fragment = recommendFragment;
    }

    @Override
    public final void onRequestStart() {
    }

    @Override
    protected final void onSuccess(final Object o) {
        RecommendDiscoverInfoArray infoArray  = (RecommendDiscoverInfoArray)o;
        // A null or empty response keeps the previous list rather than clearing it.
        if(infoArray != null && !CollectionUtils.isEmpty(infoArray.getRecommends())) {
            this.fragment.recommendList = infoArray.getRecommends();
        }
    }

    @Override
    protected final void onError(final ApiResponse apiResponse) {
        super.onError(apiResponse);
    }

    @Override
    public final void onRequestFinished() {
    }

    /**
     * The flag is only stored here; nothing in these callbacks reads it.
     */
    protected final void setRefreshing(final boolean refreshing) {
        this.refreshing = refreshing;
    }
}
