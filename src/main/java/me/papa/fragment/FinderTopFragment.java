/*
 * Shows a ranked list of users fetched page by page, either from a path passed in the arguments or
 * from a default path. onCreate reads the optional title and path. When the cache is valid,
 * onCacheResult fills the adapter from it, and then it always starts a fresh request that replaces
 * those rows. constructAndPerformRequest creates the request and its callbacks once and reuses
 * them for every page. The callbacks clear the adapter on the first response of a reload, append
 * rows, store the next cursor and the has-more flag, and toggle the loading state at start and
 * finish.
 */
package me.papa.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.List;

import me.papa.AppContext;
import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.FinderTopAdapter;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.FetchFollowListRequest;
import me.papa.model.DiskCache;
import me.papa.model.FollowInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.model.response.LooseListResponse;
import me.papa.service.AuthHelper;
import me.papa.utils.Log;
import me.papa.utils.Toaster;
import me.papa.widget.pulltorefresh.PullToRefreshBase;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

public class FinderTopFragment extends BaseListFragment {

    /**
     * Argument key for the endpoint path; when it is set, the path replaces the default base path
     * and disk caching is turned off.
     */
    public static final String ARGUMENTS_KEY_URI = "me.papa.FinderTopFragment.URI";

    /**
     * Created on the first request and then reused; it carries the clearOnAdd flag that onResponse
     * reads.
     */
    private StreamingRequestCallbacks callbacks;
    /**
     * Built once and reused for later pages, so each page goes through this same request object.
     */
    protected FetchFollowListRequest request;

    protected String userId;

    protected FinderTopAdapter adapter;

    /**
     * Name of the file in the app cache directory; both the request's cacheResponseFile and
     * loadCachedResponse use it.
     */
    public static final String CACHED_FILENAME = "finder_top_v2.json";

    private String uri;
    String title;

    private StreamingRequestCallbacks createCallbacks() {
        return new StreamingRequestCallbacks();
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new BaseFragment.StandardActionBar() {
            @Override
            public String getTitle() {
                // A null or empty title argument falls back to the title string resource.
                if (!TextUtils.isEmpty(title)) {
                    return title;
                }
                return getActivity().getString(R.string.recommend_top_title);
            }

            @Override
            public boolean showBackButton() {
                return true;
            }
        };
    }

    @Override
    protected AbstractAdapter getAdapter() {
        return getTopAdapter();
    }

    @Override
    public String getCacheFilename() {
        return CACHED_FILENAME;
    }

    protected FetchFollowListRequest createRequest(AbstractStreamingApiCallbacks<BaseListResponse<FollowInfo>> listCallbacks) {
        // The anonymous request reads the fragment's uri field each time it is called, not a copy
        // taken at construction.
        return new FetchFollowListRequest(this, 0, listCallbacks) {
            private File cacheFile;

            @Override
            protected boolean hasUri() {
                return !TextUtils.isEmpty(uri);
            }

            @Override
            public File cacheResponseFile() {
                // The File is built once per request object, and the request is reused, so the
                // path is resolved once.
                if (null == cacheFile) {
                    cacheFile = new File(getContext().getCacheDir(), FinderTopFragment.this.getCacheFilename());
                }
                return cacheFile;
            }

            @Override
            protected final String buildUrl() {
                // The URL is the base path, then the count part, then the cursor part, in that
                // order; with no path argument it starts with "user/hotplayer".
                return String.format("%s%s%s", getBaseUrl(), getCountString(), getNextCursorIdString());
            }

            @Override
            protected String getBaseUrl() {
                return !TextUtils.isEmpty(uri) ? uri : "user/hotplayer";
            }
        };
    }

    @Override
    protected void onCacheResult(DiskCache response) {
        // Cached rows are shown only when isCacheValid accepts them; the cursor and has-more flag
        // also come from the cache, so load-more continues where the cached page ended.
        if (isCacheValid(response)) {
            List<FollowInfo> items = response.getResponse().getLooseListResponse().getList();
            getTopAdapter().addItem(items);
            setNextCursorId(response.getResponse().getLooseListResponse().getNextCursorId());
            setNeedLoadMore(response.getResponse().getLooseListResponse().getHasMore());
            getTopAdapter().notifyDataSetChanged();
            listView.showLoadMoreView(isNeedLoadMore());
            onCacheApplied();
        }
        // Runs whether or not the cache was used; clearOnAdd is true, so the fresh first page
        // replaces the cached rows instead of following them.
        constructAndPerformRequest(true, false);
    }

    @Override
    protected BaseListResponse<FollowInfo> loadCachedResponse() {
        // The base result is ignored; only the serialized list in the cache file can be returned.
        super.loadCachedResponse();
        // Only the default list is read from disk; with a custom path, or when the fragment is
        // detached, the method returns null.
        if (getActivity() != null && TextUtils.isEmpty(uri)) {
            File file = new File(AppContext.getContext().getCacheDir(), getCacheFilename());
            if (file != null && file.exists()) {
                return FollowInfo.loadSerializedList(file);
            }
        }
        return null;
    }

    @Override
    protected void constructAndPerformRequest(boolean clearOnAdd, boolean refreshCache) {
        if (getActivity() == null) {
            Log.d("BaseFinderFragment", "Fragment not attached to Activity");
        } else {
            // Logged and skipped; the request in progress finishes on its own.
            if (isLoading) {
                Log.d("BaseFinderFragment", "Is loading already set, not performing request");
                return;
            }
            if (this.callbacks == null) {
                this.callbacks = createCallbacks();
            }

            if (this.request == null) {
                this.request = createRequest(this.callbacks);
            }

            this.request.setClearOnAdd(clearOnAdd);
            // Caching is on only for the default list on a reload: an empty uri with clearOnAdd
            // true gives true, any set uri gives false, and a load-more call gives false.
            this.request.setNeedCache(!TextUtils.isEmpty(uri) ? false : clearOnAdd);

            // The callbacks need the same flag so onResponse clears the adapter before adding the
            // first page of a reload.
            this.callbacks.setClearOnAdd(clearOnAdd);
            this.request.perform();
        }
    }

    protected FinderTopAdapter getTopAdapter() {
        // Created on first use from both the cache path and the response path; it takes the
        // activity at that first call.
        if (null == adapter) {
            adapter = new FinderTopAdapter(getActivity(), this);
        }

        return adapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userId = AuthHelper.getInstance().getUserId();
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString("title");
            uri = args.getString(ARGUMENTS_KEY_URI);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResource(), container, false);
        listView = (PullToRefreshListView) view.findViewById(R.id.list);
        // Pull-to-refresh is disabled and the header's views are hidden; listView is assigned
        // before the base onCreateView runs.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        if (listView.getHeaderLayout() != null) {
            listView.getHeaderLayout().hideAllViews();
        }
        super.onCreateView(inflater, container, savedInstanceState);

        return view;
    }

    /**
     * One instance serves every request of this fragment; its clearOnAdd flag is set before each
     * perform.
     */
    protected class StreamingRequestCallbacks extends AbstractStreamingApiCallbacks<BaseListResponse<FollowInfo>> {
        private boolean clearOnAdd;

        private void setClearOnAdd(boolean clearOnAdd) {
            this.clearOnAdd = clearOnAdd;
        }

        @Override
        protected void onResponseError(ApiResponse<BaseListResponse<FollowInfo>> result) {
            // On failure the user sees a toast, the list is redrawn with its current rows, and the
            // base error handling still runs.
            Toaster.toastLong(R.string.could_not_refresh);
            getTopAdapter().notifyDataSetChanged();
            super.onResponseError(result);
        }

        @Override
        protected void onResponse(BaseListResponse<FollowInfo> response) {
            if (clearOnAdd) {
                getTopAdapter().clearItem();
            }

            // Reset after the first response, so later responses before the next reload append
            // rather than clear.
            clearOnAdd = false;

            LooseListResponse<FollowInfo> looseResponse = response.getLooseListResponse();

            // With no list part, the cursor and has-more flag stay as they were, but the list is
            // still redrawn.
            if (looseResponse != null) {
                List<FollowInfo> followers = looseResponse.getList();
                setNeedLoadMore(looseResponse.getHasMore());
                setNextCursorId(looseResponse.getNextCursorId());
                getTopAdapter().addItem(followers);
            }
            getTopAdapter().notifyDataSetChanged();
            listView.showLoadMoreView(isNeedLoadMore());
        }


        @Override
        public void onRequestFinished() {
            // onRequestStart and onRequestFinished each call toggleLoading once, so each request
            // flips the loading state twice.
            toggleLoading();
            listView.onRefreshComplete();
        }

        @Override
        public void onRequestStart() {
            toggleLoading();
        }
    }
}
