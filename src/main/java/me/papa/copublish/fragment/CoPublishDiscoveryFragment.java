/*
 * Shows a paged list of hot photo posts together with recommended co-publish templates and
 * banners, all held by one CoPublishDiscoveryAdapter. getCachedResponse reads both cache files:
 * cached templates go straight into the adapter, and the cached feed page is returned.
 * onCacheResult either shows a valid cached page or starts a fresh load. A load that replaces the
 * list sends the feed request and the template request, while load-more pages send only the feed
 * request. FeedCallbacks fill the feed rows and paging state, and RecommendTemplateCallbacks fill
 * templates and banners, putting in a single placeholder entry when either comes back empty.
 */
package me.papa.copublish.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.papa.AppContext;
import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.CoPublishDiscoveryAdapter;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.FeedRequest;
import me.papa.copublish.request.FetchRecommendTemplateRequest;
import me.papa.fragment.BasePageListFragment;
import me.papa.http.ResponseMessage;
import me.papa.model.CoPublishTemplateInfo;
import me.papa.model.DailyBannerInfo;
import me.papa.model.DiskCache;
import me.papa.model.FeedInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.model.response.CoPublishTemplateResponse;
import me.papa.model.response.FeedListResponse;
import me.papa.utils.CollectionUtils;
import me.papa.utils.Log;
import me.papa.utils.NetworkUtil;
import me.papa.utils.Toaster;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

public class CoPublishDiscoveryFragment extends BasePageListFragment {

    /**
     * Feed cache file name, returned by the feed request's cacheResponseFile and read back by
     * loadCachedTemplates from the app cache directory.
     */
    public static final String CACHED_FILENAME = "co_publish_discovery.json";
    /**
     * Template cache file name, returned by the template request's cacheResponseFile and read back
     * by loadCachedTemplates.
     */
    public static final String CACHED_FILENAME_TEMPLATE = "co_publish_template_recommend.json";

    private CoPublishDiscoveryAdapter discoveryAdapter;
    private FeedCallbacks feedCallbacks;
    private RecommendTemplateCallbacks templateCallbacks;
    private FetchRecommendTemplateRequest templateRequest;
    private FeedRequest feedRequest;
    /**
     * Flipped by the template request's start and finish hooks; the feed request uses the
     * inherited isLoading instead.
     */
    private boolean loading;

    /**
     * The anonymous subclass points the request at the "photo/hot" path. It builds its cache File
     * once, in the request context's cache directory, and returns the same File on every later
     * call.
     */
    private FeedRequest createFeedRequest(FeedCallbacks callbacks) {
        return new FeedRequest(this, this.requestId, callbacks) {
            private File cacheFile;

            @Override
            protected String getApiPath() {
                return "photo/hot";
            }

            @Override
            public File cacheResponseFile() {

                if (this.cacheFile == null) {
                    this.cacheFile = new File(this.getContext().getCacheDir(), CoPublishDiscoveryFragment.this.getCacheFilename());
                }
                return this.cacheFile;
            }
        };
    }

    /**
     * Follows the same pattern as the feed request, but it is registered with the loader manager
     * under request_id_template_recommend and caches under CACHED_FILENAME_TEMPLATE.
     */
    private FetchRecommendTemplateRequest createTemplateRequest(RecommendTemplateCallbacks callbacks) {
        return new FetchRecommendTemplateRequest(this, getLoaderManager(), R.id.request_id_template_recommend, callbacks) {
            private File cacheFile;

            @Override
            public File cacheResponseFile() {

                if (cacheFile == null) {
                    cacheFile = new File(getContext().getCacheDir(), CoPublishDiscoveryFragment.this.getCachedFilenameTemplate());
                }
                return cacheFile;
            }
        };
    }

    private boolean hasFeedItems(BaseListResponse<FeedInfo> response) {
        return response != null && response.getLooseListResponse() != null
                && !CollectionUtils.isEmpty(response.getLooseListResponse().getList());
    }

    /**
     * Unlike hasFeedItems, banners alone are enough: a response with an empty template list and
     * one banner returns true, as long as the loose list response exists.
     */
    private boolean hasTemplateItems(CoPublishTemplateResponse response) {
        return response != null && response.getLooseListResponse() != null
                && (!CollectionUtils.isEmpty(response.getLooseListResponse().getList()) || !CollectionUtils.isEmpty(response.getBanners()));
    }

    /**
     * Flips the flag instead of setting it, so it tracks the template request only while starts
     * and finishes stay paired.
     */
    private void toggleTemplateLoading() {
        if (!loading) {
            loading = true;
        } else {
            loading = false;
        }
    }

    /**
     * An invalid cache starts a network load that replaces the list. A valid cache restores the
     * rows, cursor and has-more flag from disk, then calls onCacheApplied and shows the load-more
     * footer only when more pages exist.
     */
    @Override
    protected void onCacheResult(DiskCache diskCache) {
        if (!isCacheValid(diskCache)) {
            constructAndPerformRequest(true, false);
        } else {
            // getLooseListResponse is dereferenced without a null check, so isCacheValid must
            // reject any cache without one. The cached list is added without clearing, so it
            // extends whatever rows the adapter already holds.
            BaseListResponse<FeedInfo> cachedResponse = diskCache.getResponse();
            List<FeedInfo> list = cachedResponse.getLooseListResponse().getList();
            getDiscoveryAdapter().addItem(list);
            setNextCursorId(cachedResponse.getLooseListResponse().getNextCursorId());
            setNeedLoadMore(cachedResponse.getLooseListResponse().getHasMore());
            getDiscoveryAdapter().notifyDataSetChanged();
            onCacheApplied();

            if (listView != null) {
                listView.showLoadMoreView(isNeedLoadMore());
            }
        }
    }

    @Override
    protected BaseListResponse getCachedResponse() {
        return this.loadCachedTemplates();
    }

    /**
     * Guards run in order: a detached fragment only logs, a missing connection shows a toast and
     * resets the pull-to-refresh view, and a feed load already running only logs. Otherwise the
     * request and its callbacks get the same clear flag, so the adapter is cleared only for the
     * load that asked for it.
     */
    @Override
    protected void constructAndPerformRequest(boolean isClearOnAdd, boolean needCache) {
        if (getActivity() == null) {
            Log.d("CoPublishDiscoveryFragment", "Fragment not attached to Activity");
        } else if (!NetworkUtil.hasConnection()) {
            Toaster.toastLong(R.string.error_network_unknown);
            if (listView != null) {
                listView.reset();
            }
        } else if (isLoading) {
            Log.d("CoPublishDiscoveryFragment", "Is loading already set, not performing request");
        } else {
            if (this.feedCallbacks == null) {
                this.feedCallbacks = this.createFeedCallbacks();
            }
            if (this.feedRequest == null) {
                this.feedRequest = createFeedRequest(this.feedCallbacks);
            }
            this.feedRequest.setClearOnAdd(isClearOnAdd);
            // Caching follows isClearOnAdd, so only loads that replace the list ask for a cache
            // copy; a load-more page, with isClearOnAdd false, does not.
            this.feedRequest.setNeedCache(isClearOnAdd);
            this.feedCallbacks.setClearOnAdd(isClearOnAdd);
            this.feedRequest.perform();

            // Templates and banners are not paged, so they are fetched only with a load that
            // replaces the list, never with load-more.
            if (isClearOnAdd) {
                if (this.templateCallbacks == null) {
                    this.templateCallbacks = this.createTemplateCallbacks();
                }
                if (this.templateRequest == null) {
                    this.templateRequest = createTemplateRequest(this.templateCallbacks);
                }
                this.templateRequest.setClearOnAdd(isClearOnAdd);
                this.templateRequest.setNeedCache(isClearOnAdd);
                this.templateRequest.perform();
            }
        }
    }

    private FeedCallbacks createFeedCallbacks() {
        return new FeedCallbacks();
    }

    private RecommendTemplateCallbacks createTemplateCallbacks() {
        return new RecommendTemplateCallbacks();
    }

    @Override
    protected boolean isCacheEnabled() {
        return true;
    }

    /**
     * Runs after each successful feed page; onListEmpty is called only when the adapter reports
     * zero or fewer rows.
     */
    @Override
    protected void afterListLoaded() {
        if (getDiscoveryAdapter().getRowCount() <= 0) {
            onListEmpty();
        }
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new StandardActionBar() {
            @Override
            public String getTitle() {
                return AppContext.getContext().getString(R.string.co_publish_discovery);
            }
        };
    }

    @Override
    protected AbstractAdapter getAdapter() {
        return this.getDiscoveryAdapter();
    }

    @Override
    public String getCacheFilename() {
        return CACHED_FILENAME;
    }

    public String getCachedFilenameTemplate() {
        return CACHED_FILENAME_TEMPLATE;
    }

    @Override
    public boolean isNeedCreatePlayList() {
        return true;
    }

    /**
     * Works only while attached and returns null when detached or when the feed cache file is
     * absent. Cached templates are applied only when their list is non-empty, so a cache holding
     * banners but no templates leaves the adapter unchanged, which is stricter than
     * hasTemplateItems.
     */
    protected BaseListResponse loadCachedTemplates() {
        if (this.getActivity() != null) {
            File feedFile = new File(AppContext.getContext().getCacheDir(), getCacheFilename());
            File templateFile = new File(AppContext.getContext().getCacheDir(), CACHED_FILENAME_TEMPLATE);

            if (templateFile != null && templateFile.exists()) {
                CoPublishTemplateResponse tplResponse = CoPublishTemplateInfo.loadSerializedTemplates(templateFile);

                if (tplResponse != null && tplResponse.getLooseListResponse() != null && !CollectionUtils.isEmpty(tplResponse.getLooseListResponse().getList())) {
                    final List<DailyBannerInfo> banners = tplResponse.getBanners();
                    final List<CoPublishTemplateInfo> templates = tplResponse.getLooseListResponse().getList();

                    // The adapter update is posted to the handler, so it runs later on the
                    // handler's thread instead of inside this call.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            getDiscoveryAdapter().setBanners(banners);
                            getDiscoveryAdapter().setTemplates(templates);
                        }
                    });
                }
            }
            // The feed cache file holds the feed answer, read as a feed list.
            if (feedFile != null && feedFile.exists()) {
                return FeedInfo.loadSerializedList(feedFile, null);
            }
        }
        return null;
    }

    /**
     * Built on first use with the current activity, so the first call has to come while attached;
     * later calls return the same instance.
     */
    protected CoPublishDiscoveryAdapter getDiscoveryAdapter() {
        if (this.discoveryAdapter == null) {
            this.discoveryAdapter = new CoPublishDiscoveryAdapter(this.getActivity(), this);
        }
        return this.discoveryAdapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup v = (ViewGroup) inflater.inflate(getLayoutResource(), container, false);
        noResultView = (TextView) v.findViewById(R.id.no_result);
        // listView and noResultView are assigned before super.onCreateView runs, so both are
        // already set during the base class's view setup.
        this.listView = (PullToRefreshListView) v.findViewById(R.id.list);
        super.onCreateView(inflater, container, savedInstanceState);
        return v;
    }

    /**
     * Fills the template and banner sections; its start and finish hooks flip the fragment's own
     * loading field.
     */
    private class RecommendTemplateCallbacks extends AbstractStreamingApiCallbacks<CoPublishTemplateResponse> {

        @Override
        protected void onResponse(ApiResponse<CoPublishTemplateResponse> response) {
            ResponseMessage.show(response);
        }

        @Override
        protected void onSuccess2(CoPublishTemplateResponse response) {
            List<CoPublishTemplateInfo> items = null;
            List<DailyBannerInfo> banners = null;

            // The lists are captured only when hasTemplateItems passes; otherwise both stay null
            // and both placeholders below are applied.
            if (hasTemplateItems(response)) {
                items = response.getLooseListResponse().getList();
                getDiscoveryAdapter().setTemplates(items);
                banners = response.getBanners();
                getDiscoveryAdapter().setBanners(banners);
            }

            // Each section is checked on its own. With one banner and no templates, the banner
            // stays and a single fake template is shown; with neither, each section gets one fake
            // entry.
            if (CollectionUtils.isEmpty(items)) {
                List<CoPublishTemplateInfo> fake = new ArrayList<>();
                CoPublishTemplateInfo fakeTpl = new CoPublishTemplateInfo();
                fakeTpl.setFake(true);
                fake.add(fakeTpl);
                getDiscoveryAdapter().setTemplates(fake);
            }

            if (CollectionUtils.isEmpty(banners)) {
                List<DailyBannerInfo> fakeBanners = new ArrayList<>();
                DailyBannerInfo fakeBanner = new DailyBannerInfo();
                fakeBanner.setFake(true);
                fakeBanners.add(fakeBanner);
                getDiscoveryAdapter().setBanners(fakeBanners);
            }

            getDiscoveryAdapter().notifyDataSetChanged();
        }

        @Override
        public void onRequestFinished() {
            toggleTemplateLoading();
        }

        @Override
        public void onRequestStart() {
            toggleTemplateLoading();
        }
    }

    /**
     * Fills feed rows and paging state; constructAndPerformRequest sets clearOnAdd just before
     * each perform.
     */
    private class FeedCallbacks extends AbstractStreamingApiCallbacks<FeedListResponse> {
        private boolean clearOnAdd;

        @Override
        protected void onResponse(ApiResponse<FeedListResponse> response) {
            ResponseMessage.show(response);
        }

        @Override
        protected void onSuccess2(FeedListResponse response) {

            // Clearing comes before the item check, so a refresh that returns nothing still
            // empties the feed.
            if (this.clearOnAdd) {
                getDiscoveryAdapter().clearItem();
            }

            if (hasFeedItems(response)) {
                List<FeedInfo> items = response.getLooseListResponse().getList();
                getDiscoveryAdapter().addItem(items);
                setNextCursorId(response.getLooseListResponse().getNextCursorId());
                setNeedLoadMore(response.getLooseListResponse().getHasMore());
            } else {
                // With no items there is no next page, so the cursor is cleared and the load-more
                // footer is hidden.
                setNextCursorId(null);
                setNeedLoadMore(false);
            }

            // Reset so that any later onSuccess2 call without a new setClearOnAdd appends rows
            // instead of clearing them.
            this.clearOnAdd = false;
            updateEmptyView();
            getDiscoveryAdapter().notifyDataSetChanged();
            listView.showLoadMoreView(isNeedLoadMore());
            afterListLoaded();
        }

        @Override
        public void onRequestFinished() {
            // listView is used here without a null check, so the view must still exist when a feed
            // request finishes.
            toggleLoading();
            listView.onRefreshComplete();
        }

        @Override
        public void onRequestStart() {
            toggleLoading();
        }

        public void setClearOnAdd(boolean clearOnAdd) {
            this.clearOnAdd = clearOnAdd;
        }
    }

}
