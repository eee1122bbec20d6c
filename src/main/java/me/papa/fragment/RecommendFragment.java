/*
 * Shows the recommend timeline as a grid with an ad pager header, and puts "recommend discover"
 * cards between the feed items. Two data sets flow in side by side. The discover list
 * (recommendList) comes from a disk-cache loader or, if that cache is invalid, from a
 * RecommendDiscoverRequest. Timeline pages come from RecommendTimelineRequest through
 * StreamingRequestCallbacks. insertRecommendItems merges them by page number, so discover entries
 * only show in a page that arrives after recommendList has been filled. A pull to refresh restarts
 * both flows.
 */
package me.papa.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.R;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.FeedAdapter;
import me.papa.adapter.RecommendDiscoverAdapter;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.api.request.FeedRequest;
import me.papa.api.request.RecommendDiscoverRequest;
import me.papa.loader.DiskCacheLoader;
import me.papa.model.response.AdTimelineResponse;
import me.papa.model.DiskCacheResult;
import me.papa.model.FeedAdItemInfo;
import me.papa.model.FeedInfo;
import me.papa.model.RecommendDiscoverInfo;
import me.papa.model.RecommendDiscoverInfoArray;
import me.papa.model.response.BaseListResponse;
import me.papa.model.response.FeedListResponse;
import me.papa.model.response.LooseListResponse;
import me.papa.utils.CollectionUtils;
import me.papa.utils.FragmentUtils;
import me.papa.utils.GatherUtil;
import me.papa.utils.Toaster;
import me.papa.widget.AdViewPager;
import me.papa.widget.PullToRefreshListView;
import me.papa.widget.pulltorefresh.PullToRefreshBase;

public class RecommendFragment extends BaseFeedFragment {
    /**
     * Also used as a literal by RecommendDiscoverCacheLoader, so the network request and the disk
     * loader share the same cache file.
     */
    static final String RECOMMEND_DISCOVER_CACHE_FILE_NAME = "recommend_discover_v2.json";

    private RecommendDiscoverAdapter adapter;
    /**
     * Raw list of RecommendDiscoverInfo, read two entries per timeline page; it is null until the
     * disk loader or the network callbacks fill it.
     */
    List recommendList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The loader starts before super.onCreate, so the discover cache read begins before the
        // base fragment's own setup. Null args leave the loader's deliverOnly setting untouched.
        getActivity().getSupportLoaderManager().initLoader(R.id.recommend_loader_id, null, new ReadRecommendDiscoverCacheFromDiskLoaderCallbacks(this));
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
            this.pullToRefreshListView.setOnRefreshListener(new RefreshListener(this));
        }
    }

    @Override
    protected final void setupAdapter() {
        if (pullToRefreshListView != null) {
            this.pullToRefreshListView.getRefreshableView().setAdapter(this.getRecommendAdapter());
        }
        // Each time the adapter is attached, the discover cache is read again.
        loadCacheFromDisk();
    }

    protected final int getListViewId() {
        return R.id.recommend;
    }

    @Override
    protected final AbstractAdapter createAdapter() {
        return getRecommendAdapter();
    }

    @Override
    protected final FeedAdapter.ViewMode getViewMode() {
        return FeedAdapter.ViewMode.GRID;
    }

    /**
     * Created lazily so that createAdapter and setupAdapter share one adapter instance.
     */
    protected final RecommendDiscoverAdapter getRecommendAdapter() {
        if (adapter == null) {
            adapter = new RecommendDiscoverAdapter(this.getActivity(), this);
        }
        return adapter;
    }

    @Override
    protected final FeedRequest makeRequest(AbstractStreamingApiCallbacks callbacks) {
        return new RecommendTimelineRequest(this, this, callbacks);
    }

    @Override
    protected final void addHeader(LayoutInflater inflater) {
        if (pullToRefreshListView != null) {
            ViewGroup headerView = (ViewGroup) inflater.inflate(R.layout.recommend_ad_layout, null, Boolean.FALSE);
            // The header is always added, but its ad views are bound only when the recommend ad
            // preference flag is false; otherwise the header stays empty.
            this.pullToRefreshListView.getRefreshableView().addHeaderView(headerView, null, Boolean.FALSE);
            if (!Preferences.getInstance(AppContext.getContext()).getRecommendAdFlag()) {
                bindAdViews(headerView);
            }
        }
    }

    @Override
    public final void onAdLoaded(AdTimelineResponse timelineResponse) {
        // Also needs the inflater and container to be non-null, since the pager pages are inflated
        // from them.
        if (shouldShowAd(timelineResponse) && inflater != null && container != null) {
            List<View> itemList = new ArrayList<View>();
            // One pager page is inflated per ad, so page i shows ad i.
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
            // Auto-scroll only starts when there is more than one ad; message 1 is posted after
            // 5000 ms.
            if (adCount > 1) {
                autoScrollHandler.sendEmptyMessageDelayed(1, 5000);
            }

            // The listener keeps this same ad list, so a click position maps straight to the ad
            // shown on that page.
            adViewPager.setOnPagerItemClickListener(new AdPagerClickListener(this, adItemInfoList));
        }
    }

    @Override
    protected final BaseListFragment.StreamingRequestCallbacks getRequestCallbacks() {
        return new StreamingRequestCallbacks(this);
    }

    @Override
    protected final void onCacheLoaded(DiskCacheResult cacheResult) {
        // An invalid cache falls back to a refreshing load, which also rereads the discover cache
        // before calling the base loadData.
        if (!isValidCache(cacheResult)) {
            loadData(Boolean.TRUE);
        } else {
            List feedInfoList = cacheResult.getLooseListResponse().getList();
            getRecommendAdapter().setRecommendList(recommendList);
            // Cached items are treated as page 1, so they use discover entries 0 and 1, provided
            // recommendList is already filled when this runs.
            insertRecommendItems(feedInfoList, 1);
            getRecommendAdapter().addItem(feedInfoList);
            this.setNextCursorId(cacheResult.getLooseListResponse().getNextCursorId());
            this.setNeedLoadMore(cacheResult.getLooseListResponse().getHasMore());
            updateEmptyView();
            getRecommendAdapter().notifyDataSetChanged();
            // A stored latest feed id of "0" means the first cached item is marked as viewed.
            if (Preferences.getInstance(AppContext.getContext()).getLatestFeedId().equals("0")) {
                markFeedViewed(((FeedInfo) feedInfoList.get(0)).getId());
            }
        }
    }

    @Override
    protected final void loadData(boolean refresh) {
        // A refresh restarts the discover cache read so recommendList can update alongside the new
        // timeline.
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
        // The closed state is saved as a preference, and the whole ad area is then hidden at once.
        Preferences.getInstance(AppContext.getContext()).setRecommendAdClosed();
        adContainer.setVisibility(View.GONE);
        adViewPager.setVisibility(View.GONE);
        closeAdButton.setVisibility(View.GONE);
    }

    private void loadCacheFromDisk() {
        if (getActivity() != null) {
            Bundle bundle = new Bundle();
            // Because deliverOnly is false, onCreateLoader calls setDeliverOnly(false).
            // restartLoader drops any earlier loader with this id, so the file is read again each
            // time.
            bundle.putBoolean("deliverOnly", false);
            getActivity().getSupportLoaderManager().restartLoader(R.id.recommend_loader_id, bundle, new ReadRecommendDiscoverCacheFromDiskLoaderCallbacks(this));
        }
    }

    /**
     * needCache is passed both to the request and to the callbacks' refreshing flag. Without an
     * attached Activity, the call only logs.
     */
    protected final void requestRecommendList(boolean needCache) {
        final Activity activity = getActivity();
        if (activity == null) {
            Log.d("RecommendFragment", "Fragment not attached to Activity");
        } else {
            RecommendDiscoverStreamingRequestCallbacks callbacks = new RecommendDiscoverStreamingRequestCallbacks(this);
            RecommendDiscoverRequest request = new CachedRecommendDiscoverRequest(this, getActivity(), getLoaderManager(), callbacks);
            request.setNeedCache(needCache);
            callbacks.setRefreshing(needCache);
            request.perform();
        }
    }

    /**
     * Uses the feed list size to choose how many discover cards to add to this page, at most two.
     * Page p uses discover entries 2p-2 and 2p-1, and a card is only added when its entry exists
     * and has users. For example, page 1 with 8 items can get entry 0 at position 6. Page 2 with
     * 12 items can get entry 2 at position 6 and entry 3 at position 14.
     */
    void insertRecommendItems(List list, int pageIndex) {
        if (list.size() >= 6 && list.size() < 12) {
            // 在第六个位置插入
            if (!CollectionUtils.isEmpty(recommendList) && recommendList.size() >= (2 * pageIndex - 1)) {
                if (!CollectionUtils.isEmpty(((RecommendDiscoverInfo) recommendList.get(2 * pageIndex - 2)).getUsers())) {
                    FeedInfo feedInfo = new FeedInfo();
                    feedInfo.setType("RecommendType");
                    feedInfo.setId(String.valueOf(2 * pageIndex - 2));
                    // The same placeholder object is inserted twice, so it sits at positions 6 and
                    // 7, and the old items from 6 onward move down by two. Its id holds the
                    // discover list index for the adapter.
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

    /**
     * The cache file is named by RECOMMEND_DISCOVER_CACHE_FILE_NAME in the app cache directory,
     * and the File is built once and reused.
     */
    static final class CachedRecommendDiscoverRequest extends RecommendDiscoverRequest {
        private File cacheFile;
        final RecommendFragment fragment;

        CachedRecommendDiscoverRequest(final RecommendFragment fragment, final Context context,
                                       final LoaderManager loaderManager, final AbstractApiCallbacks callbacks) {
            super(context, loaderManager, callbacks);
            this.fragment = fragment;
        }

        @Override
        public final File getCacheFile() {
            if (cacheFile == null) {
                cacheFile = new File(getContext().getCacheDir(), RecommendFragment.RECOMMEND_DISCOVER_CACHE_FILE_NAME);
            }
            return cacheFile;
        }
    }

    static final class RefreshListener implements PullToRefreshBase.OnRefreshListener<ListView> {
        final RecommendFragment fragment;

        RefreshListener(final RecommendFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onRefresh(PullToRefreshBase<ListView> refreshView) {
            fragment.loadData(true);
            fragment.requestRecommendList(true);
        }
    }

    /**
     * Its cache file is named by getCacheKey, so the timeline cache is kept apart from the
     * discover cache.
     */
    static final class RecommendTimelineRequest extends FeedRequest {
        private File cacheFile;
        final RecommendFragment fragment;

        RecommendTimelineRequest(final RecommendFragment fragment, final BaseListFragment baseListFragment,
                                 final AbstractStreamingApiCallbacks abstractStreamingApiCallbacks) {
            super(baseListFragment, 2131230725, abstractStreamingApiCallbacks);
            this.fragment = fragment;
        }

        @Override
        public final File getCacheFile() {
            if (cacheFile == null) {
                cacheFile = new File(getContext().getCacheDir(), fragment.getCacheKey());
            }
            return cacheFile;
        }

        @Override
        protected final String getApiPath() {
            return "timeline/recommend";
        }
    }

    static final class AdPagerClickListener implements AdViewPager.OnPagerItemClickListener {
        final RecommendFragment fragment;
        final List adItemInfoList;

        AdPagerClickListener(final RecommendFragment fragment, final List adItemInfoList) {
            this.fragment = fragment;
            this.adItemInfoList = adItemInfoList;
        }

        @Override
        public final void onItemClick(final int position) {
            GatherUtil.saveStatisticLog(((FeedAdItemInfo)this.adItemInfoList.get(position)).getStatistics());
            if(!TextUtils.isEmpty(((FeedAdItemInfo)this.adItemInfoList.get(position)).getLink())) {
                final Bundle bundle = new Bundle();
                bundle.putString("web_url", ((FeedAdItemInfo)this.adItemInfoList.get(position)).getLink());
                bundle.putString("title", ((FeedAdItemInfo)this.adItemInfoList.get(position)).getTag());
                bundle.putBoolean("show_share_button", true);
                bundle.putBoolean("resume_reload", true);
                FragmentUtils.navigateToInNewActivity(this.fragment.getActivity(), new CommonWebViewFragment(), bundle);
                return;
            }
            if(!TextUtils.isEmpty(((FeedAdItemInfo)this.adItemInfoList.get(position)).getTag()) && !((FeedAdItemInfo)this.adItemInfoList.get(position)).getIsDailySpank()) {
                final Bundle bundle = new Bundle();
                bundle.putString("me.papa.activity.ARGUMENTS_KEY_TOPIC_TAG", ((FeedAdItemInfo)this.adItemInfoList.get(position)).getTag());
                FragmentUtils.navigateToInNewActivity(this.fragment.getActivity(), new TopicFragment(), bundle);
                return;
            }
            if(((FeedAdItemInfo)this.adItemInfoList.get(position)).getIsDailySpank() && !TextUtils.isEmpty(((FeedAdItemInfo)this.adItemInfoList.get(position)).getTag()) && !TextUtils.isEmpty(((FeedAdItemInfo)this.adItemInfoList.get(position)).getBigImageUrl())) {
                final Bundle bundle = new Bundle();
                bundle.putString("big_image_url", ((FeedAdItemInfo)this.adItemInfoList.get(position)).getBigImageUrl());
                bundle.putString("tag", ((FeedAdItemInfo)this.adItemInfoList.get(position)).getTag());
                FragmentUtils.navigateToInNewActivity(this.fragment.getActivity(), new DailySpankDetailFragment(), bundle);
            }
        }
    }

    /**
     * Reads the discover cache from disk and chooses between the cached list and a network
     * request.
     */
    public static class ReadRecommendDiscoverCacheFromDiskLoaderCallbacks implements LoaderManager.LoaderCallbacks {
        final RecommendFragment fragment;

        public ReadRecommendDiscoverCacheFromDiskLoaderCallbacks(final RecommendFragment recommendFragment) {
            this.fragment = recommendFragment;
        }

        @Override
        public Loader onCreateLoader(final int id, final Bundle args) {
            final DiskCacheLoader diskCacheLoader = new RecommendDiscoverCacheLoader(this, fragment.getActivity());
            // Null args, or args without deliverOnly false, leave the loader's default setting.
            if (args != null && !args.getBoolean("deliverOnly")) {
                diskCacheLoader.setDeliverOnly(false);
            }
            return diskCacheLoader;
        }

        @Override
        public void onLoadFinished(final Loader loader, final Object o) {
            DiskCacheResult cacheResult = (DiskCacheResult) o;
            if (fragment.getActivity() != null) {
                // The loader is destroyed once its result is used, so a later initLoader or
                // restartLoader starts a fresh read. Nothing happens when the fragment has no
                // Activity.
                fragment.getActivity().getSupportLoaderManager().destroyLoader(loader.getId());
                // An invalid cache, such as a missing file, leads to a network request that also
                // writes the cache; a valid cache fills recommendList directly.
                if (!fragment.isValidCache(cacheResult)) {
                    fragment.requestRecommendList(Boolean.TRUE);
                } else {
                    fragment.recommendList = cacheResult.getLooseListResponse().getList();
                }
            }
        }

        @Override
        public void onLoaderReset(final Loader loader) {
        }
    }

    static final class RecommendDiscoverCacheLoader extends DiskCacheLoader {
        final ReadRecommendDiscoverCacheFromDiskLoaderCallbacks readRecommendDiscoverCacheFromDiskLoaderCallbacks;

        RecommendDiscoverCacheLoader(final ReadRecommendDiscoverCacheFromDiskLoaderCallbacks readRecommendDiscoverCacheFromDiskLoaderCallbacks, final Context context) {
            super(context);
            this.readRecommendDiscoverCacheFromDiskLoaderCallbacks = readRecommendDiscoverCacheFromDiskLoaderCallbacks;
        }

        /**
         * Returns null when the fragment has no Activity, when the file is missing, or when
         * loading it returns null. Otherwise the recommends are wrapped in the DiskCacheResult
         * shape that onLoadFinished passes to isValidCache.
         */
        public final DiskCacheResult loadCache() {
            DiskCacheResult diskCacheResult = null;
            final RecommendFragment fragment = readRecommendDiscoverCacheFromDiskLoaderCallbacks.fragment;
            RecommendDiscoverInfoArray fromFile = null;
            if (fragment.getActivity() != null) {
                File file = new File(AppContext.getContext().getCacheDir(), "recommend_discover_v2.json");
                if (file.exists()) {
                    fromFile = RecommendDiscoverInfoArray.loadSerializedList(file);
                }
            }
            if (fromFile != null) {
                diskCacheResult = new DiskCacheResult();

                final LooseListResponse looseListResponse = new LooseListResponse();
                looseListResponse.setList(fromFile.getRecommends());
                diskCacheResult.setLooseListResponse(looseListResponse);
            }
            return diskCacheResult;
        }

        @Override
        public final Object loadInBackground() {
            return this.loadCache();
        }
    }

    public static class RecommendDiscoverStreamingRequestCallbacks extends AbstractStreamingApiCallbacks {
        final RecommendFragment fragment;
        protected boolean refreshing;

        protected RecommendDiscoverStreamingRequestCallbacks(final RecommendFragment recommendFragment) {
            this.fragment = recommendFragment;
        }

        @Override
        public final void onRequestStart() {
        }

        @Override
        protected final void onSuccess(final Object o) {
            RecommendDiscoverInfoArray infoArray  = (RecommendDiscoverInfoArray)o;
            // Only a non-empty response replaces recommendList, so an empty or null result keeps
            // the previous list.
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

        protected final void setRefreshing(final boolean refreshing) {
            this.refreshing = refreshing;
        }
    }

    /**
     * Handles timeline pages: it clears the adapter on the first page, counts pages so discover
     * cards can be placed, and updates the load-more state.
     */
    public static class StreamingRequestCallbacks extends BaseListFragment.StreamingRequestCallbacks {
        final RecommendFragment fragment;
        protected boolean firstPage;
        /**
         * Page number handed to insertRecommendItems; it is reset to 0 on the first page and
         * raised before use, so the first page is 1.
         */
        private int pageIndex = 0;

        protected StreamingRequestCallbacks(final RecommendFragment recommendFragment) {
            recommendFragment.super();
            this.fragment = recommendFragment;
        }

        @Override
        public final void onRequestStart() {
            // toggleLoading is called both at start and at finish, so each request switches the
            // loading state on and then off.
            this.fragment.toggleLoading();
        }

        @Override
        protected final void onResponse(final FeedListResponse o) {
            this.onDataLoaded((BaseListResponse) o);
        }

        @Override
        protected final void onResponseError(final ApiResponse apiResponse) {
            Toaster.showToast(this.fragment.getActivity(), R.string.loading_data_error);
            this.fragment.getRecommendAdapter().notifyDataSetChanged();
            super.onResponseError(apiResponse);
        }

        @Override
        public final void onRequestFinished() {
            this.fragment.toggleLoading();
            this.fragment.pullToRefreshListView.onRefreshComplete();
        }

        @Override
        protected final boolean isClearOnAdd() {
            // firstPage is set through setClearOnAdd and is cleared once the first page has been
            // handled in onDataLoaded.
            return this.firstPage;
        }

        @Override
        public final void setClearOnAdd(final boolean firstPage) {
            this.firstPage = firstPage;
        }

        protected final void onDataLoaded(final BaseListResponse baseListResponse) {
            // The discover list is reapplied to the adapter after clearing, so a refresh shows the
            // list as it stands when this page arrives.
            if (this.firstPage) {
                this.fragment.getRecommendAdapter().clearItem();
                this.fragment.getRecommendAdapter().setRecommendList(this.fragment.recommendList);
                this.firstPage = false;
                this.pageIndex = 0;
            }

            // Incremented for every response, including empty or null ones. For example, a second
            // load-more call gives pageIndex 3, which uses discover entries 4 and 5.
            ++pageIndex;

            if (baseListResponse != null) {
                LooseListResponse looseListResponse = baseListResponse.getLooseListResponse();
                if (looseListResponse != null) {
                    List list = looseListResponse.getList();
                    if (!CollectionUtils.isEmpty(list)) {

                        fragment.insertRecommendItems(list, this.pageIndex);

                        this.fragment.getRecommendAdapter().addItem(list);
                    }
                    // The cursor and hasMore are updated whenever a loose list response exists,
                    // even when its item list is empty.
                    this.fragment.setNextCursorId(looseListResponse.getNextCursorId());
                    this.fragment.setNeedLoadMore(looseListResponse.getHasMore());
                }
            }
            this.fragment.getRecommendAdapter().notifyDataSetChanged();
            // The load-more footer follows the hasMore value just stored.
            this.fragment.pullToRefreshListView.showLoadMoreView(this.fragment.isNeedLoadMore());
            this.fragment.showNewMessageTip();
        }
    }

}
