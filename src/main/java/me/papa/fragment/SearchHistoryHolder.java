/*
 * Loads and shows the search screen's idle content: saved search history plus a list of hot topics
 * fetched from the server. At startup the fragment reads the cache file through loadCachedResponse
 * and hands the result to handleCache, which shows cached topics and then always starts a fresh
 * network request. The request reports back through HotTopicCallbacks, whose start and finish
 * hooks flip the shared loading flag that stops overlapping requests. reset rebuilds the adapter
 * from the topics already held and fetches only when none are held.
 */
package me.papa.fragment;

import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.papa.AppContext;
import me.papa.R;
import me.papa.adapter.SearchAdapter;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.FetchHotTopicListRequest;
import me.papa.http.ResponseMessage;
import me.papa.model.DiskCache;
import me.papa.model.HotTagInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.service.AuthHelper;
import me.papa.store.StagStore;
import me.papa.utils.CollectionUtils;
import me.papa.utils.Log;
import me.papa.utils.NetworkUtil;
import me.papa.utils.Toaster;

public class SearchHistoryHolder {
    private String TAG = "SearchHolder";

    /**
     * The request's cacheResponseFile and loadCachedResponse both use this name, so a response the
     * request caches can be read back on a later start.
     */
    public static final String CACHED_FILENAME = "search_hot_topic_v2.json";

    private SearchAdapter adapter;
    private HotTopicCallbacks requestCallbacks;
    private FetchHotTopicListRequest hotTopicRequest;

    /**
     * True between onRequestStart and onRequestFinished; while it is set,
     * constructAndPerformRequest returns without sending.
     */
    private boolean loading;
    /**
     * Holds the last list applied to the adapter, so reset and the empty-response fallback in
     * onSuccess2 can show it again after the adapter is cleared.
     */
    private List<HotTagInfo> hotTopics = new ArrayList<HotTagInfo>();
    private SearchHolderFragment fragment;
    private boolean showMore;

    public SearchHistoryHolder(SearchHolderFragment fragment) {
        adapter = new SearchAdapter(fragment);
        this.fragment = fragment;
    }

    private void applyHotTopics(List<HotTagInfo> topics) {
        this.hotTopics = topics;
        adapter.setHotTopicData(this.hotTopics);
    }

    /**
     * True only when the response, its loose list response and that list all exist and the list
     * has at least one item.
     */
    private boolean hasHotTopics(BaseListResponse<HotTagInfo> response) {
        return response != null && response.getLooseListResponse() != null && !CollectionUtils
                .isEmpty(response.getLooseListResponse().getList());
    }

    private String getCacheFileName() {
        return CACHED_FILENAME;
    }

    /**
     * With an empty history map nothing is set, so after clearItem the adapter shows no history
     * rows.
     */
    private void updateHistory() {
        if (!CollectionUtils.isEmpty(fragment.getHistoryMap())) {
            adapter.setHistoryData(fragment.getHistoryMap());
        }
    }

    /**
     * Flips the flag rather than setting it, so it stays correct only while every onRequestStart
     * is matched by one onRequestFinished.
     */
    protected void toggleLoading() {
        if (!loading) {
            loading = true;
        } else {
            loading = false;
        }
    }

    /**
     * Clears the adapter, adds history, shows cached topics only if the fragment judges the cache
     * valid, and then requests fresh data with clearOnAdd true, so the cached list is replaced
     * when the response arrives.
     */
    protected void handleCache(DiskCache cache) {
        adapter.clearItem();

        updateHistory();
        if (fragment.isCacheValid(cache)) {
            StagStore.getInstance().putAll(cache.getResponse().getStags());
            applyHotTopics(cache.getResponse().getLooseListResponse().getList());
        }

        fragment.getHolderAdapter().notifyDataSetChanged();
        fragment.pullRefreshListView.showLoadMoreView(false);
        constructAndPerformRequest(true);
    }

    /**
     * Returns null when the fragment is detached or no cache file exists; otherwise it returns
     * whatever HotTagInfo.loadSerializedList reads from the file.
     */
    protected BaseListResponse<HotTagInfo> loadCachedResponse() {
        BaseListResponse<HotTagInfo> response = null;
        if (null != fragment && null != fragment.getActivity()) {
            File cacheFile = new File(AppContext.getContext().getCacheDir(), getCacheFileName());
            if (null != cacheFile && cacheFile.exists()) {
                response = HotTagInfo.loadSerializedList(cacheFile);
            }
        }
        return response;
    }

    /**
     * Does nothing when the fragment is detached, when a request is already loading, or when there
     * is no network; the last case also shows a long toast.
     */
    public void constructAndPerformRequest(boolean clearOnAdd) {
        if (fragment != null && fragment.getActivity() != null) {
            if (loading) {
                Log.d(TAG, "Is loading already set, not performing request");
                return;
            }

            if (!NetworkUtil.hasConnection()) {
                Toaster.toastLong(R.string.error_network_unknown);
                return;
            }

            if (requestCallbacks == null) {
                requestCallbacks = new HotTopicCallbacks();
            }

            // Created once and reused, so later calls only change the clearOnAdd and cache flags
            // before performing it again.
            if (hotTopicRequest == null) {
                hotTopicRequest = new FetchHotTopicListRequest(
                        fragment.getActivity(), fragment.getLoaderManager(), requestCallbacks) {
                    private File cachedFile;

                    @Override
                    public File cacheResponseFile() {
                        if (null == cachedFile) {
                            cachedFile = new File(getContext().getCacheDir(), getCacheFileName());
                        }
                        return cachedFile;
                    }

                    @Override
                    protected String getExtraQueryParams() {
                        String userId = AuthHelper.getInstance().getUserId();
                        // A user id of 42 gives "&user=42"; with no logged-in user the extra
                        // parameters are an empty string.
                        return TextUtils.isEmpty(userId) ? "" : String.format("&%s=%s", "user", userId);
                    }
                };
            }

            // The one flag sets clearing on the request and on the callbacks, and it also decides
            // whether the request is told to cache its response.
            hotTopicRequest.setClearOnAdd(clearOnAdd);
            hotTopicRequest.setNeedCache(clearOnAdd);
            requestCallbacks.setClearOnAdd(clearOnAdd);
            hotTopicRequest.perform();
        } else {
            Log.d(TAG, "Fragment not attached to Activity");
        }
    }

    public SearchAdapter getAdapter() {
        return adapter;
    }

    public boolean isShowMore() {
        return showMore;
    }

    /**
     * Topics already held are shown again without a network call; only an empty topic list leads
     * to a request with clearOnAdd true.
     */
    public void reset() {
        adapter.clearItem();
        updateHistory();
        if (CollectionUtils.isEmpty(hotTopics)) {
            constructAndPerformRequest(true);
        } else {
            applyHotTopics(hotTopics);
        }
        fragment.getHolderAdapter().notifyDataSetChanged();
        fragment.pullRefreshListView.showLoadMoreView(false);
    }

    public void setShowMore(boolean showMore) {
        this.showMore = showMore;
    }

    private class HotTopicCallbacks extends AbstractStreamingApiCallbacks<BaseListResponse<HotTagInfo>> {
        protected boolean clearOnAdd;

        @Override
        protected void onResponse(ApiResponse<BaseListResponse<HotTagInfo>> apiResponse) {
            ResponseMessage.show(apiResponse);
        }

        @Override
        protected void onSuccess2(BaseListResponse<HotTagInfo> response) {
            if (clearOnAdd) {
                adapter.clearItem();
            }

            updateHistory();
            if (hasHotTopics(response)) {
                StagStore.getInstance().putAll(response.getStags());
                applyHotTopics(response.getLooseListResponse().getList());
            } else if (clearOnAdd && !CollectionUtils.isEmpty(hotTopics)) {
                applyHotTopics(hotTopics);
            }

            fragment.getHolderAdapter().notifyDataSetChanged();
            fragment.pullRefreshListView.showLoadMoreView(false);
        }

        protected void setClearOnAdd(boolean clearOnAdd) {
            this.clearOnAdd = clearOnAdd;
        }

        @Override
        public void onRequestFinished() {
            // Runs at the end of each request, clearing the loading flag that onRequestStart set.
            toggleLoading();
        }

        @Override
        public void onRequestStart() {
            toggleLoading();
        }
    }


}
