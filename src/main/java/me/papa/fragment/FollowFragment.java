/*
 * Lists users related to a target profile, fetched page by page from a relation path with the
 * target user id as a query parameter. Subclasses change the path, title, empty message and cache
 * file. onCreate reads the target and current user ids, and isOwnProfile compares them to decide
 * whether the request gets a cache file. constructAndPerformRequest creates the request and
 * callbacks once and reuses them. The callbacks clear the adapter on reload, append rows, update
 * the cursor and has-more flag, call the onItemsAdded and onFirstPageLoaded hooks, and refresh the
 * empty view. onResume reloads through handleBack when a global flag is set, then clears the flag.
 */
package me.papa.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import me.papa.AppContext;
import me.papa.R;
import me.papa.Variables;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.FollowListAdapter;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.FetchFollowListRequest;
import me.papa.http.ResponseMessage;
import me.papa.model.FollowInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.model.response.LooseListResponse;
import me.papa.service.AuthHelper;
import me.papa.utils.CollectionUtils;
import me.papa.utils.Log;
import me.papa.utils.StringUtils;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

public class FollowFragment extends BaseListFragment {

    /**
     * Created on the first request and then reused for every page.
     */
    protected FollowFragment.StreamingRequestCallbacks callbacks;
    protected FetchFollowListRequest request;

    /**
     * From the arguments; when it is null or empty, buildUserQuery adds nothing to the URL.
     */
    protected String targetUserId;
    protected String currentUserId;

    private FollowListAdapter adapter;

    private StreamingRequestCallbacks createCallbacks() {
        return new StreamingRequestCallbacks();
    }

    protected FetchFollowListRequest createRequest(AbstractStreamingApiCallbacks<BaseListResponse<FollowInfo>> callbacks) {
        return new FetchFollowListRequest(this, 0, callbacks) {
            private File cacheFile;

            @Override
            public File cacheResponseFile() {
                // For another user's list this returns null, and the check repeats on each call
                // because cacheFile stays unset.
                if (null == cacheFile && isOwnProfile()) {
                    cacheFile = new File(getContext().getCacheDir(), FollowFragment.this.getCacheFilename());
                }
                return cacheFile;
            }

            @Override
            protected final String buildUrl() {
                // Order is base path, count, cursor, then the user query; with targetUserId "42"
                // the URL ends with "&user=42".
                return String.format("%s%s%s%s", getBaseUrl(), getCountString(), getNextCursorIdString(), buildUserQuery());
            }

            @Override
            protected String getBaseUrl() {
                // Goes through getRelationPath so subclasses change the endpoint without
                // rebuilding the request.
                return getRelationPath();
            }
        };
    }

    @Override
    protected void constructAndPerformRequest(boolean clearOnAdd, boolean refreshCache) {
        if (getActivity() == null) {
            Log.d(getSimpleName(), "Fragment not attached to Activity");
        } else {
            // Logged and skipped; the request in progress finishes on its own.
            if (isLoading) {
                Log.d(getSimpleName(), "Is loading already set, not performing request");
                return;
            }
            if (this.callbacks == null) {
                this.callbacks = createCallbacks();
            }
            if (this.request == null) {
                this.request = createRequest(this.callbacks);
            }
            this.request.setClearOnAdd(clearOnAdd);
            // Unlike the ranked list, the cache flag here follows clearOnAdd alone: true on a
            // reload, false on load-more.
            this.request.setNeedCache(clearOnAdd);

            // Must match the request's flag so onResponse clears the old rows and runs
            // onFirstPageLoaded only for a reload.
            this.callbacks.setClearOnAdd(clearOnAdd);
            this.request.perform();
        }
    }

    @Override
    protected int getEmptyMessageResId() {
        return R.string.no_following_result;
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new BaseFragment.StandardActionBar() {
            @Override
            public String getTitle() {
                return AppContext.getString(R.string.following);
            }
        };
    }

    @Override
    protected AbstractAdapter<FollowInfo> getAdapter() {
        if (null == adapter) {
            adapter = new FollowListAdapter(getActivity(), this);
        }
        return adapter;
    }

    @Override
    public String getCacheFilename() {
        return "following_v2.json";
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_normal_list;
    }

    public boolean hasUserId(FollowInfo follow) {
        // True only when the entry, its user and a non-empty user id are all present.
        return follow != null && follow.getUser() != null && !TextUtils.isEmpty(follow.getUser().getId());
    }

    @Override
    public boolean isEnableAnalytics() {
        return true;
    }

    protected boolean isOwnProfile() {
        // Both ids must be non-empty, so two missing ids never count as one's own profile.
        return !TextUtils.isEmpty(targetUserId) && !TextUtils.isEmpty(currentUserId) && StringUtils.equals(targetUserId, currentUserId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing key or no arguments at all leave targetUserId null and the list unfiltered
            // by user.
            targetUserId = getArguments().getString("me.papa.fragment.ProfileFragment.ARGUMENTS_KEY_EXTRA_USER_ID");
        }
        // Read once at creation; a later change of the signed-in user is not seen by this
        // instance.
        currentUserId = AuthHelper.getInstance().getUserId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResource(), container, false);
        listView = (PullToRefreshListView) view.findViewById(R.id.list);
        noResultView = (TextView) view.findViewById(R.id.no_result);
        super.onCreateView(inflater, container, savedInstanceState);

        return view;
    }

    /**
     * Hook, empty here; it runs once per reload, after the first page's rows are added.
     */
    protected void onFirstPageLoaded() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the flag is set, handleBack runs and the flag is cleared, so it acts once for each
        // time it is set.
        if (Variables.isFollowNeedRefresh()) {
            handleBack();
            Variables.setFollowNeedRefresh(false);
        }
    }

    /**
     * Hook, empty here; it runs only after a response that added at least one row.
     */
    protected void onItemsAdded() {

    }

    protected String buildUserQuery() {
        // Example: targetUserId "42" gives "&user=42", and an empty id gives "".
        return TextUtils.isEmpty(targetUserId) ? "" : String.format("&%s=%s", "user", targetUserId);
    }

    protected String getRelationPath() {
        return "relation/following";
    }

    public class StreamingRequestCallbacks extends AbstractStreamingApiCallbacks<BaseListResponse<FollowInfo>> {
        private boolean clearOnAdd;

        @Override
        protected void onResponseError(ApiResponse<BaseListResponse<FollowInfo>> result) {
            // Shows the server's message and redraws the current rows; this override does not call
            // the base error handler.
            ResponseMessage.show(result);
            getAdapter().notifyDataSetChanged();
        }

        @Override
        protected void onResponse(BaseListResponse<FollowInfo> response) {
            if (clearOnAdd) {
                FollowFragment.this.getAdapter().clearItem();
            }
            LooseListResponse<FollowInfo> looseResponse = response.getLooseListResponse();
            if (looseResponse != null) {
                List<FollowInfo> followers = looseResponse.getList();
                FollowFragment.this.getAdapter().addItem(followers);
                // Empty pages skip the hook, but their cursor and has-more values are still
                // stored.
                if (!CollectionUtils.isEmpty(followers)) {
                    onItemsAdded();
                }
                FollowFragment.this.setNeedLoadMore(looseResponse.getHasMore());
                FollowFragment.this.setNextCursorId(looseResponse.getNextCursorId());
            }
            // The flag is cleared only after the hook runs, so onFirstPageLoaded fires for the
            // first response of a reload only.
            if (clearOnAdd) {
                onFirstPageLoaded();
                clearOnAdd = false;
            }
            getAdapter().notifyDataSetChanged();

            // Runs after the adapter has its new rows, so the empty view matches the current
            // count.
            updateEmptyView();
            listView.showLoadMoreView(isNeedLoadMore());
        }

        @Override
        public void onRequestFinished() {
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
