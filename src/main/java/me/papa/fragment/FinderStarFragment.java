/*
 * Shows a list of FollowInfo entries, by default from "recommend/helios" or from a custom path
 * passed in the arguments, with the signed-in user's id added to the query. onCreate reads the
 * user id, title and path; the request and callbacks are built lazily and reused for every page,
 * and StreamingRequestCallbacks replaces or adds items and moves the cursor. The disk cache file
 * is read and written only when no custom path is set. onCacheLoaded shows a valid cache first and
 * then always requests a fresh first page, which replaces those items on success. Pull to refresh
 * is turned off.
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
import me.papa.adapter.FinderStarAdapter;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.FetchFollowListRequest;
import me.papa.home.activity.HomeActivity;
import me.papa.model.DiskCache;
import me.papa.model.FollowInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.model.response.LooseListResponse;
import me.papa.service.AuthHelper;
import me.papa.utils.Log;
import me.papa.utils.Toaster;
import me.papa.widget.pulltorefresh.PullToRefreshBase;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

public class FinderStarFragment extends BaseListFragment {
    public static final String CACHED_FILENAME = "finder_star_v2.json";
    private FinderStarFragment.StreamingRequestCallbacks callbacks;
    protected FinderStarAdapter adapter;
    protected FetchFollowListRequest request;
    protected String userId;
    String title;
    private String uri;

    /**
     * Returns an empty string when no user id is known, so the URL then has no user parameter;
     * with userId "u1" it gives "&user=u1".
     */
    private String buildUserParam() {
        if (TextUtils.isEmpty(this.userId)) {
            return "";
        }
        return String.format("&%s=%s", new Object[] { "user", this.userId });
    }

    private FinderStarFragment.StreamingRequestCallbacks createCallbacks() {
        return new FinderStarFragment.StreamingRequestCallbacks();
    }

    protected FetchFollowListRequest createFetchRequest(AbstractStreamingApiCallbacks<BaseListResponse<FollowInfo>> callbacks) {
        return new FetchFollowListRequest(this, 0, callbacks) {
            @Override
            protected final String buildRequestUrl() {
                // The parts join in this order: path, count string, cursor string, user parameter;
                // here the cursor comes before the user, unlike the post parameter in the favor
                // list.
                return String.format("%s%s%s%s", new Object[] { getRequestPath(), getCountString(), getNextCursorIdString(),
                        buildUserParam() });
            }

            @Override
            protected String getRequestPath() {
                // A non-empty uri from the arguments replaces the default path for every page.
                return TextUtils.isEmpty(FinderStarFragment.this.uri) ? FinderStarFragment.this.getDefaultPath() : FinderStarFragment.this.uri;
            }

            @Override
            protected boolean hasCustomUri() {
                return !TextUtils.isEmpty(FinderStarFragment.this.uri);
            }

            private File cacheFile;

            @Override
            public File cacheResponseFile() {
                // Created once per request and named by getCacheFilename, the same name
                // loadCachedResponse reads.
                if (this.cacheFile == null) {
                    this.cacheFile = new File(getContext().getCacheDir(), FinderStarFragment.this.getCacheFilename());
                }
                return this.cacheFile;
            }
        };
    }


    /**
     * Called after each page is added to the adapter; empty here, so a subclass can react to every
     * loaded page.
     */
    protected void onListLoaded(List<FollowInfo> followInfos) {
    }

    @Override
    protected void onCacheLoaded(DiskCache cache) {
        // Unlike the activity feed, a valid cache does not stop the fresh first-page request
        // below, so cached items show until the network result clears and replaces them.
        if (isCacheValid(cache)) {
            List<FollowInfo> followInfos = cache.getResponse().getLooseListResponse().getList();
            getFinderAdapter().addItem(followInfos);
            getFinderAdapter().notifyDataSetChanged();
            setNextCursorId(cache.getResponse().getLooseListResponse().getNextCursorId());
            setNeedLoadMore(cache.getResponse().getLooseListResponse().getHasMore());
            listView.showLoadMoreView(isNeedLoadMore());
            notifyFetchListener();
        }
        constructAndPerformRequest(true, false);
    }

    @Override
    protected BaseListResponse<FollowInfo> loadCachedResponse() {
        // A custom uri skips the cache entirely, because the one file name would otherwise hold
        // results from a different list.
        if (getActivity() != null && TextUtils.isEmpty(uri)) {
            File cacheFile = new File(AppContext.getContext().getCacheDir(), getCacheFilename());
            if (cacheFile != null && cacheFile.exists()) {
                return FollowInfo.loadSerializedList(cacheFile);
            }
        }
        return null;
    }

    @Override
    protected void constructAndPerformRequest(boolean clearOnAdd, boolean needCache) {
        if (getActivity() == null) {
            Log.d("FinderStarFragment", "Fragment not attached to Activity");
            return;
        }
        if (isLoading) {
            Log.d("FinderStarFragment", "Is loading already set, not performing request");
            return;
        }
        if (callbacks == null) {
            callbacks = createCallbacks();
        }
        if (request == null) {
            request = createFetchRequest(callbacks);
        }
        request.setClearOnAdd(clearOnAdd);
        // Caching happens only for the first page of the default list, which matches the uri check
        // in loadCachedResponse.
        request.setNeedCache(TextUtils.isEmpty(uri) && clearOnAdd);
        callbacks.setClearOnAdd(clearOnAdd);
        request.perform();
    }


    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new StandardActionBar() {
            @Override
            public boolean showBackButton() {
                return true;
            }

            @Override
            public String getTitle() {
                // The title from the arguments wins; without it the recommended-star string is
                // used.
                if (!TextUtils.isEmpty(title)) {
                    return title;
                } else {
                    return getActivity().getString(R.string.recommend_star_title);
                }
            }
        };
    }

    @Override
    protected AbstractAdapter getAdapter() {
        return getFinderAdapter();
    }

    @Override
    public String getCacheFilename() {
        return CACHED_FILENAME;
    }

    public boolean hasUserId(FollowInfo followInfo) {
        // True only when the entry, its user and a non-empty user id are all present.
        return followInfo != null && followInfo.getUser()!=null &&!TextUtils.isEmpty(followInfo.getUser().getId());
    }


    protected FinderStarAdapter getFinderAdapter() {
        if (adapter == null) {
            adapter = new FinderStarAdapter(getActivity(), this);
        }
        return adapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The signed-in user's id is read on every create, before the arguments are applied.
        userId = AuthHelper.getInstance().getUserId();
        Bundle bundle = getArguments();
        if (bundle != null) {
            title = bundle.getString("title");
            uri = bundle.getString("me.papa.FinderTopFragment.URI");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResource(), container, false);
        listView = (PullToRefreshListView) view.findViewById(R.id.list);
        // Pull-to-refresh is off and its header is hidden, so new pages come only from load-more
        // and the first load.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        if (listView.getHeaderLayout() != null) {
            listView.getHeaderLayout().hideAllViews();
        }
        super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    protected String getDefaultPath() {
        return "recommend/helios";
    }

    protected class StreamingRequestCallbacks extends AbstractStreamingApiCallbacks<BaseListResponse<FollowInfo>> {
        private boolean clearOnAdd;

        @Override
        public void onRequestStart() {
            toggleLoading();
        }

        @Override
        public void onRequestFinished() {
            toggleLoading();
            listView.onRefreshComplete();
        }

        @Override
        protected void onResponse(ApiResponse<BaseListResponse<FollowInfo>> response) {
            // A failed first load of a custom list leaves the screen for the home activity.
            if (clearOnAdd && !TextUtils.isEmpty(uri)) {
                HomeActivity.show(getActivity());
                getActivity().finish();
            } else {
                Toaster.toastLong(R.string.could_not_refresh);
                // Otherwise the list keeps its current items, a could-not-refresh toast is shown,
                // and the parent class handles the response.
                getFinderAdapter().notifyDataSetChanged();
                super.onResponse(response);
            }
        }

        @Override
        protected void onSuccess2(BaseListResponse<FollowInfo> response) {
            // A first-page result clears the old items, including any shown from the cache, before
            // the new ones are added.
            if (this.clearOnAdd) {
                getFinderAdapter().clearItem();
            }
            // Reset before the items are added, so every later page appends whatever happens
            // below.
            this.clearOnAdd = false;
            LooseListResponse<FollowInfo> list = response.getLooseListResponse();
            // When no list comes back, the cursor and load-more flag keep their earlier values.
            if (list != null) {
                getFinderAdapter().addItem(list.getList());
                onListLoaded(list.getList());
                setNeedLoadMore(list.getHasMore());
                setNextCursorId(list.getNextCursorId());
            }
            getFinderAdapter().notifyDataSetChanged();
            listView.showLoadMoreView(isNeedLoadMore());
        }

        /**
         * Private to this class, yet the outer fragment calls it because Java lets an outer class
         * reach its inner class's private members.
         */
        private void setClearOnAdd(boolean clear) {
            this.clearOnAdd = clear;
        }
    }

}
