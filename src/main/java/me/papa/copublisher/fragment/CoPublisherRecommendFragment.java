/*
 * Shows a paged, pull-to-refresh list of co-publish templates. Startup reads a disk cache: a valid
 * cached response fills the adapter directly, and anything else triggers a fresh first-page
 * request. Requests go through one lazily created FetchPhotoTemplateRequest and TemplateCallbacks
 * pair, reused for every page. clearOnAdd tells both whether a response replaces the list and is
 * cached, or appends another page. The callbacks feed the adapter, the next cursor and the
 * load-more flag.
 */
package me.papa.copublisher.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import me.papa.AppContext;
import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.CoPublishRecommendAdapter;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.copublisher.request.FetchPhotoTemplateRequest;
import me.papa.fragment.BaseListFragment;
import me.papa.http.ResponseMessage;
import me.papa.model.response.BaseListResponse;
import me.papa.model.CoPublishTemplateInfo;
import me.papa.model.response.CoPublishTemplateResponse;
import me.papa.model.response.CoPublisherTemplateResponse;
import me.papa.model.DiskCacheResult;
import me.papa.utils.CollectionUtils;
import me.papa.utils.Log;
import me.papa.utils.NetworkUtil;
import me.papa.utils.Toaster;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

public class CoPublisherRecommendFragment extends BaseListFragment {
    /**
     * Name of the file in the app cache directory that loadCachedTemplates reads.
     */
    public static final String CACHED_FILENAME = "co_publisher_template_all.json";
    private CoPublishRecommendAdapter adapter;
    private FetchPhotoTemplateRequest templateRequest;
    private TemplateCallbacks callbacks;

    @Override
    public boolean isNeedCreatePlayList() {
        return true;
    }

    private FetchPhotoTemplateRequest createRequest(TemplateCallbacks callbacks) {
        return new FetchPhotoTemplateRequest(this, getLoaderManager(), loaderId, callbacks);
    }

    private boolean hasTemplates(BaseListResponse<CoPublishTemplateInfo> response) {
        return response != null &&
                response.getLooseListResponse() != null &&
                !CollectionUtils.isEmpty(response.getLooseListResponse().getList());
    }

    @Override
    protected void onCacheLoaded(DiskCacheResult result) {
        // A missing or invalid cache leads to a replacing, cache-writing first-page request.
        if (!isValidCache(result)) {
            constructAndPerformRequest(true);
        } else {
            BaseListResponse response = result.getBaseListResponse();
            List dataList = response.getLooseListResponse().getList();
            // The cached page is appended to the adapter, and its cursor and hasMore value let
            // load-more continue from where the cache ends.
            getAdapter().addItem(dataList);
            setNextCursorId(response.getLooseListResponse().getNextCursorId());
            setNeedLoadMore(response.getLooseListResponse().getHasMore());
            getAdapter().notifyDataSetChanged();
            onCacheApplied();
            if (listView != null) {
                listView.showLoadMoreView(isNeedLoadMore());
            }
        }
    }

    @Override
    protected void afterListLoaded() {
        // The empty view appears only when the adapter has no rows after loading.
        if (getAdapter().getRowCount() <= 0) {
            showEmptyView();
        }
    }

    protected CoPublishRecommendAdapter getAdapter() {
        // Created once and reused, so cached and fetched pages land in the same adapter.
        if (adapter == null) {
            adapter = new CoPublishRecommendAdapter(getActivity(), this);
        }

        return adapter;
    }

    @Override
    protected void constructAndPerformRequest(boolean clearOnAdd) {
        // Guards run in order: a detached fragment, then no network, then a request already in
        // flight. Each one logs or toasts and returns without requesting.
        if (getActivity() == null) {
            Log.d("CoPublisherRecommendFragment", "Fragment not attached to Activity");
        } else if (!NetworkUtil.hasConnection()) {
            // Offline, the header spinner is stopped and load-more is hidden so the list does not
            // look busy.
            if (listView != null) {
                listView.hideHeaderLoading();
                listView.showLoadMoreView(false);
            }
            Toaster.toastLong(R.string.error_network_unkown);
        } else if (isLoading) {
            Log.d("CoPublisherRecommendFragment", "Is loading already set, not performing request");
        } else {
            if (callbacks == null) {
                callbacks = createCallbacks();
            }

            if (templateRequest == null) {
                templateRequest = createRequest(callbacks);
            }

            // clearOnAdd also sets needCache, so only replacing first-page loads are written to
            // the cache and appended pages are not.
            templateRequest.setClearOnAdd(clearOnAdd);
            templateRequest.setNeedCache(clearOnAdd);
            callbacks.setClearOnAdd(clearOnAdd);
            templateRequest.perform();
        }
    }

    private TemplateCallbacks createCallbacks() {
        return new TemplateCallbacks();
    }

    protected CoPublishTemplateResponse loadCachedTemplates() {
        if (getActivity() != null) {
            // Returns null when detached or when no cache file exists.
            File cachedFile = new File(AppContext.getContext().getCacheDir(), getCacheFilename());
            if (cachedFile != null && cachedFile.exists()) {
                return CoPublishTemplateInfo.loadSerializedTemplates(cachedFile);
            }
        }

        return null;
    }

    @Override
    protected BaseListResponse getCachedResponse() {
        return loadCachedTemplates();
    }

    protected AbstractAdapter getListAdapter() {
        return getAdapter();
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new StandardActionBar() {
            @Override
            public String getTitle() {
                return AppContext.getContext().getString(R.string.co_publish_template);
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listType = 21;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // listView and noResultView are assigned before super.onCreateView runs.
        ViewGroup v = (ViewGroup) inflater.inflate(getLayoutResource(), container, false);
        noResultView = (TextView) v.findViewById(R.id.no_result);
        listView = (PullToRefreshListView) v.findViewById(R.id.list);
        super.onCreateView(inflater, container, savedInstanceState);
        return v;
    }

    @Override
    public String getCacheFilename() {
        return CACHED_FILENAME;
    }

    /**
     * Holds its own clearOnAdd copy, set just before each perform, to decide whether a response
     * replaces or extends the list.
     */
    private class TemplateCallbacks extends AbstractStreamingApiCallbacks<CoPublisherTemplateResponse> {
        private boolean clearOnAdd;

        @Override
        protected void onResponse(ApiResponse<CoPublisherTemplateResponse> response) {
            super.onResponse(response);
            ResponseMessage.show(AppContext.getContext(), response);
        }

        @Override
        protected void onSuccess2(CoPublisherTemplateResponse response) {
            // A refresh clears old rows only once the new response succeeds, so a failed refresh
            // keeps the previous list.
            if (clearOnAdd) {
                getAdapter().clearItem();
            }
            if (hasTemplates(response)) {
                List<CoPublishTemplateInfo> dataList = response.getLooseListResponse().getList();
                getAdapter().addItem(dataList);
                setNextCursorId(response.getLooseListResponse().getNextCursorId());
                setNeedLoadMore(response.getLooseListResponse().getHasMore());
            } else {
                // An empty or missing list ends paging: no cursor and no load-more.
                setNextCursorId(null);
                setNeedLoadMore(false);
            }
            // Reset after the first use so that later pages append, even if setClearOnAdd is not
            // called again.
            clearOnAdd = false;
            updateEmptyView();
            getAdapter().notifyDataSetChanged();
            listView.showLoadMoreView(isNeedLoadMore());
            onLoadComplete();
        }

        @Override
        public void onRequestFinished() {
            // Paired with the toggleLoading call in onRequestStart, once at each end of a request.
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
