/*
 * Lists co-publish photo templates with pull-to-refresh and cursor paging, showing a disk-cached
 * list before going to the network. On cache load, a valid cache fills the adapter directly and an
 * invalid one triggers a reset request. Requests go through one lazily built
 * FetchPhotoTemplateRequest and TemplateCallback pair that is reused for every page. The resetList
 * flag decides whether the adapter is cleared and whether the response is cached. The callback
 * appends each page, updates the next cursor and the load-more footer, and signals completion to
 * the base list fragment.
 */
package me.papa.copublish.fragment;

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
import me.papa.api.ApiResponse;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.copublish.request.FetchPhotoTemplateRequest;
import me.papa.fragment.BaseListFragment;
import me.papa.http.ResponseMessage;
import me.papa.model.CoPublishTemplateInfo;
import me.papa.model.DiskCache;
import me.papa.model.response.BaseListResponse;
import me.papa.model.response.CoPublishTemplateResponse;
import me.papa.utils.Log;
import me.papa.utils.NetworkUtil;
import me.papa.utils.Toaster;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

public class CoPublishRecommendFragment extends BaseListFragment {

    public static final String CACHED_FILENAME = "co_publish_template_all.json";

    private class TemplateCallback extends AbstractStreamingApiCallbacks<CoPublishTemplateResponse> {

        /**
         * Set for each request from resetList; when true, the next successful response replaces
         * the list instead of extending it.
         */
        private boolean clearOnAdd;

        @Override
        protected void onResponseError(ApiResponse<CoPublishTemplateResponse> response) {
            ResponseMessage.show(response);
        }

        @Override
        protected void onSuccess2(CoPublishTemplateResponse response) {
            // Clearing happens before the empty-response check, so a reset that returns nothing
            // leaves an empty list.
            if (clearOnAdd) {
                getRecommendAdapter().clearItem();
            }

            if (hasResponse(response)) {
                List<CoPublishTemplateInfo> templates = response.getLooseListResponse().getList();
                getRecommendAdapter().addItem(templates);

                setNextCursorId(response.getLooseListResponse().getNextCursorId());
                setNeedLoadMore(response.getLooseListResponse().getHasMore());
            } else {
                // A response without data ends paging: no cursor and no load-more footer.
                setNextCursorId(null);
                setNeedLoadMore(false);
            }
            // Reset after each success so later pages append unless the next request asks for a
            // reset again.
            clearOnAdd = false;

            onLoadComplete();

            getRecommendAdapter().notifyDataSetChanged();

            pullToRefreshListView.showLoadMoreView(isNeedLoadMore());
            onDataReady();
        }

        @Override
        public void onRequestFinished() {
            // Request start and request finish both call toggleLoading, so each start is matched
            // by one toggle on finish; finish also ends the pull-to-refresh state.
            toggleLoading();
            pullToRefreshListView.onRefreshComplete();
        }

        @Override
        public void onRequestStart() {
            toggleLoading();
        }

        public void setClearOnAdd(boolean clearOnAdd) {
            this.clearOnAdd = clearOnAdd;
        }
    }

    private FetchPhotoTemplateRequest fetchRequest;
    private TemplateCallback callback;
    private CoPublishRecommendAdapter adapter;

    private FetchPhotoTemplateRequest createRequest(TemplateCallback callback) {
        return new FetchPhotoTemplateRequest(this, getLoaderManager(), loaderId, callback);
    }

    private TemplateCallback createCallback() {
        return new TemplateCallback();
    }

    @Override
    protected void onCacheLoaded(DiskCache cache) {
        // An invalid cache starts a fresh request that clears the list and asks for its result to
        // be cached.
        if (!isCacheValid(cache)) {
            constructAndPerformRequest(true, false);
        } else {
            BaseListResponse response = cache.getResponse();
            List followedTemplates = response.getLooseListResponse().getList();
            getRecommendAdapter().addItem(followedTemplates);
            setNextCursorId(response.getLooseListResponse().getNextCursorId());
            setNeedLoadMore(response.getLooseListResponse().getHasMore());

            getRecommendAdapter().notifyDataSetChanged();

            onCacheApplied();

            // The list view may not exist yet when the cache arrives, and the footer update is
            // skipped in that case.
            if (pullToRefreshListView != null) {
                pullToRefreshListView.showLoadMoreView(isNeedLoadMore());
            }
        }
    }

    @Override
    protected BaseListResponse getCachedResponse() {
        return readCachedTemplates();
    }

    @Override
    protected void constructAndPerformRequest(boolean resetList, boolean showToastMessageIfError) {
        // Guards run in order: detached fragment, no network (toast and reset the pull view), and
        // a request already loading. Any of them returns without requesting.
        if (getActivity() == null) {
            Log.d(pageName, "Fragment not attached to Activity");
            return;
        }

        if (!NetworkUtil.hasConnection()) {
            Toaster.toastLong(R.string.error_network_unknown);
            if (pullToRefreshListView != null) {
                pullToRefreshListView.reset();
            }
            return;
        }

        if (isLoading) {
            Log.d(pageName, "Is loading already set, not performing request");
            return;
        }

        // The callback and the request are created once and reused, so each later call only
        // updates their flags before perform.
        if (callback == null) {
            callback = createCallback();
        }

        if (fetchRequest == null) {
            fetchRequest = createRequest(callback);
        }

        fetchRequest.setClearOnAdd(resetList);
        // Only reset requests ask for their response to be cached.
        fetchRequest.setNeedCache(resetList);
        callback.setClearOnAdd(resetList);
        fetchRequest.perform();
    }

    @Override
    protected void afterListLoaded() {
        // The empty view is shown when the adapter has no rows after loading.
        if (getRecommendAdapter().getRowCount() <= 0) {
            showEmptyView();
        }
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
    protected AbstractAdapter getAdapter() {
        return getRecommendAdapter();
    }

    @Override
    public String getCacheFilename() {
        return CACHED_FILENAME;
    }

    @Override
    public boolean isNeedCreatePlayList() {
        return true;
    }

    protected CoPublishRecommendAdapter getRecommendAdapter() {
        // Created lazily, then shared by getAdapter, the callback and cache loading.
        if (adapter == null) {
            adapter = new CoPublishRecommendAdapter(getActivity(), this);
        }
        return adapter;
    }

    protected CoPublishTemplateResponse readCachedTemplates() {
        if (getActivity() != null) {
            // Reads CACHED_FILENAME from the app cache directory; a detached fragment or a missing
            // file gives null.
            File file = new File(AppContext.getContext().getCacheDir(), getCacheFilename());
            if (file != null && file.exists()) {
                return CoPublishTemplateInfo.loadSerializedTemplates(file);
            }
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listType = 21;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list view and the no-result view are assigned before the base onCreateView runs. The
        // base's return value is ignored, and this inflated layout is returned.
        ViewGroup view = (ViewGroup) inflater.inflate(getLayoutResource(), container, false);

        noResultView = (TextView) view.findViewById(R.id.no_result);
        pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.list);

        super.onCreateView(inflater, container, savedInstanceState);

        return view;
    }
}
