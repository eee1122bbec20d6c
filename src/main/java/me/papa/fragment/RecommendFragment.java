package me.papa.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.R;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.FeedAdapter;
import me.papa.adapter.RecommendDiscoverAdapter;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.FeedRequest;
import me.papa.api.request.RecommendDiscoverRequest;
import me.papa.model.response.AdTimelineResponse;
import me.papa.model.DiskCacheResult;
import me.papa.model.FeedAdItemInfo;
import me.papa.model.FeedInfo;
import me.papa.model.RecommendDiscoverInfo;
import me.papa.utils.CollectionUtils;
import me.papa.utils.GatherUtil;
import me.papa.widget.PullToRefreshListView;

/**
 * Recommendation feed in grid mode. Recommendation entries are loaded separately, from disk or the
 * network, and inserted into feed pages as marker items.
 */
public class RecommendFragment extends BaseFeedFragment {
    /**
     * The disk loader reads this same name literally, so the two must stay equal.
     */
    static final String RECOMMEND_DISCOVER_CACHE_FILE_NAME = "recommend_discover_v2.json";

    private RecommendDiscoverAdapter adapter;
    /**
     * Set by the disk-cache loader and the recommendation request callbacks. It can still be null
     * or empty when feed pages arrive; then no markers are inserted.
     */
    List recommendList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This uses the activity's loader manager. loadCacheFromDisk restarts the same id, and the
        // loader destroys itself after delivering.
        getActivity().getSupportLoaderManager().initLoader(R.id.recommend_loader_id, null, new RecommendFragment$ReadRecommendDiscoverCacheFromDiskLoaderCallbacks(this));
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        GatherUtil.trackPage("RecommendFragment");

        return v;
    }

    @Override
    protected final void setupRefreshListener() {
        if (pullToRefreshListView != null) {
            // Pull-to-refresh reloads the feed and the recommendation list together.
            this.pullToRefreshListView.setOnRefreshListener(new RecommendFragment$2(this));
        }
    }

    @Override
    protected final void setupAdapter() {
        if (pullToRefreshListView != null) {
            this.pullToRefreshListView.getRefreshableView().setAdapter(this.getRecommendAdapter());
        }
        // Binding the adapter also starts the recommendation disk read.
        loadCacheFromDisk();
    }

    protected final int getListViewId() {
        return 2131231398;
    }

    @Override
    protected final AbstractAdapter createAdapter() {
        return getRecommendAdapter();
    }

    @Override
    protected final FeedAdapter.ViewMode getViewMode() {
        return FeedAdapter.ViewMode.GRID;
    }

    protected final RecommendDiscoverAdapter getRecommendAdapter() {
        // Created once and shared by createAdapter and bindAdapter, so both see the same items.
        if (adapter == null) {
            adapter = new RecommendDiscoverAdapter(this.getActivity(), this);
        }
        return adapter;
    }

    @Override
    protected final FeedRequest makeRequest(AbstractStreamingApiCallbacks callbacks) {
        return new RecommendFragment$3(this, this, callbacks);
    }

    @Override
    protected final void addHeader(LayoutInflater inflater) {
        if (pullToRefreshListView != null) {
            // The header is always added. Its ad views are bound only when the recommend-ad flag
            // is false.
            ViewGroup headerView = (ViewGroup) inflater.inflate(R.layout.recommend_ad_layout, null, Boolean.FALSE);
            this.pullToRefreshListView.getRefreshableView().addHeaderView(headerView, null, Boolean.FALSE);
            if (!Preferences.getInstance(AppContext.getContext()).getRecommendAdFlag()) {
                bindAdViews(headerView);
            }
        }
    }

    @Override
    public final void onAdLoaded(AdTimelineResponse timelineResponse) {
        // Nothing happens until the inflater and container are set, even if ads arrived.
        if (shouldShowAd(timelineResponse) && inflater != null && container != null) {
            List<View> itemList = new ArrayList<View>();
            // One pager page is inflated per ad item, so pager positions match indexes in
            // adItemInfoList.
            for (int i = 0; i < timelineResponse.getRecommendAds().getList().size(); i++) {
                itemList.add(inflater.inflate(R.layout.ad_pager_item, container, false));
            }

            final List<FeedAdItemInfo> adItemInfoList = timelineResponse.getRecommendAds().getList();
            adCount = adItemInfoList.size();
            // Initialize Pager and Adapter
            getAdPagerAdapter().setData(getActivity(), itemList, timelineResponse.getRecommendAds().getList(), timelineResponse.getStags());
            getAdPagerAdapter().notifyDataSetChanged();
            adContainer.setVisibility(View.VISIBLE);
            adViewPager.setVisibility(View.VISIBLE);
            closeAdButton.setVisibility(timelineResponse.getRecommendShowClose() ? View.VISIBLE : View.GONE);
            // Auto-scroll starts only with at least two ads, first firing after 5000 ms.
            if (adCount > 1) {
                autoScrollHandler.sendEmptyMessageDelayed(1, 5000);
            }

            adViewPager.setOnPagerItemClickListener(new RecommendFragment$4(this, adItemInfoList));
        }
    }

    @Override
    protected final BaseListFragment.StreamingRequestCallbacks getRequestCallbacks() {
        return new RecommendFragment$StreamingRequestCallbacks(this);
    }

    @Override
    protected final void onCacheLoaded(DiskCacheResult cacheResult) {
        if (!isValidCache(cacheResult)) {
            loadData(Boolean.TRUE);
        } else {
            // Cached pages count as page 1, so they use recommendList entries 0 and 1.
            List feedInfoList = cacheResult.getLooseListResponse().getList();
            getRecommendAdapter().setRecommendList(recommendList);
            insertRecommendItems(feedInfoList, 1);
            getRecommendAdapter().addItem(feedInfoList);
            this.setNextCursorId(cacheResult.getLooseListResponse().getNextCursorId());
            this.setNeedLoadMore(cacheResult.getLooseListResponse().getHasMore());
            updateEmptyView();
            getRecommendAdapter().notifyDataSetChanged();
            // With a stored latest feed id of "0", the first cached item is marked viewed. Markers
            // are inserted at 6 or later, so index 0 is always a feed item.
            if (Preferences.getInstance(AppContext.getContext()).getLatestFeedId().equals("0")) {
                markFeedViewed(((FeedInfo) feedInfoList.get(0)).getId());
            }
        }
    }

    @Override
    protected final void loadData(boolean refresh) {
        // A refresh re-reads the recommendation cache before the feed request.
        if (refresh) {
            loadCacheFromDisk();
        }
        super.loadData(refresh);
    }

    @Override
    public final boolean shouldShowAd(AdTimelineResponse adResponse) {
        return adResponse != null && adResponse.getRecommendAds() != null && !CollectionUtils.isEmpty(adResponse.getRecommendAds().getList());
    }

    @Override
    protected final String getCacheKey() {
        return "recommend_v2.json";
    }

    @Override
    public final void onCloseAdClick() {
        // The closed state is persisted before the ad views are hidden.
        Preferences.getInstance(AppContext.getContext()).setRecommendAdClosed();
        adContainer.setVisibility(View.GONE);
        adViewPager.setVisibility(View.GONE);
        closeAdButton.setVisibility(View.GONE);
    }

    private void loadCacheFromDisk() {
        if (getActivity() != null) {
            Bundle bundle = new Bundle();
            // When deliverOnly is false, the loader callbacks call setDeliverOnly(false).
            // initLoader passes no bundle and leaves the loader's default.
            bundle.putBoolean("deliverOnly", false);
            getActivity().getSupportLoaderManager().restartLoader(R.id.recommend_loader_id, bundle, new RecommendFragment$ReadRecommendDiscoverCacheFromDiskLoaderCallbacks(this));
        }
    }

    protected final void requestRecommendList(boolean needCache) {
        final Activity activity = getActivity();
        if (activity == null) {
            Log.d("RecommendFragment", "Fragment not attached to Activity");
        } else {
            RecommendFragment$RecommendDiscoverStreamingRequestCallbacks callbacks = new RecommendFragment$RecommendDiscoverStreamingRequestCallbacks(this);
            RecommendDiscoverRequest request = new RecommendFragment$1(this, getActivity(), getLoaderManager(), callbacks);
            request.setNeedCache(needCache);
            callbacks.setRefreshing(needCache);
            request.perform();
        }
    }

    /**
     * Page N (1-based) uses recommendList entries 2N-2 and 2N-1. For example, page 2 uses entries
     * 2 and 3. The marker id holds that index as a string.
     */
    void insertRecommendItems(List list, int pageIndex) {
        // Pages of 6 to 11 items get only the first marker. Pages of 12 or more can get both.
        if (list.size() >= 6 && list.size() < 12) {
            // 在第六个位置插入
            if (!CollectionUtils.isEmpty(recommendList) && recommendList.size() >= (2 * pageIndex - 1)) {
                if (!CollectionUtils.isEmpty(((RecommendDiscoverInfo) recommendList.get(2 * pageIndex - 2)).getUsers())) {
                    FeedInfo feedInfo = new FeedInfo();
                    feedInfo.setType("RecommendType");
                    feedInfo.setId(String.valueOf(2 * pageIndex - 2));
                    // The same marker object is added twice, so it fills positions 6 and 7.
                    list.add(6, feedInfo);
                    list.add(6, feedInfo);
                }
            }
        } else if (list.size() >= 12) {
            // 在第六个位置插入
            if (!CollectionUtils.isEmpty(recommendList) && recommendList.size() >= 2 * pageIndex - 1) {
                if (!CollectionUtils.isEmpty(((RecommendDiscoverInfo) recommendList.get(2 * pageIndex - 2)).getUsers())) {
                    FeedInfo feedInfo = new FeedInfo();
                    feedInfo.setType("RecommendType");
                    feedInfo.setId(String.valueOf(2 * pageIndex - 2));
                    list.add(6, feedInfo);
                    list.add(6, feedInfo);
                }
            }
            // 在第十四个位置插入
            if (!CollectionUtils.isEmpty(recommendList) && recommendList.size() >= 2 * pageIndex) {
                if (!CollectionUtils.isEmpty(((RecommendDiscoverInfo) recommendList.get(2 * pageIndex - 1)).getUsers())) {
                    FeedInfo feedInfo = new FeedInfo();
                    feedInfo.setType("RecommendType");
                    feedInfo.setId(String.valueOf(2 * pageIndex - 1));
                    // Position 14 is counted after the first pair has gone in. With exactly 12
                    // items plus that pair, the second pair lands at the end, at 14 and 15.
                    list.add(14, feedInfo);
                    list.add(14, feedInfo);
                }
            }
        }
    }

    @Override
    public int getLoaderId() {
        return R.id.recommend_timeline_loader_id;
    }
}
