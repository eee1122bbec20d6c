/*
 * Loads the posts on a profile's timeline one page at a time into a ProfileResourceAdapter and
 * keeps the fragment's list, resource view and footer in step. constructAndPerformRequest applies
 * the same guards as the album loader: a detached fragment, an in-flight load or no network stops
 * it. Otherwise it reuses one request whose URL combines a fixed path, feed count, cursor, user id
 * and an asc flag. The callbacks flip the loading flag on start and finish, clear the adapter on
 * the first success of a refresh, append the items, and store the cursor and has-more flag.
 * reset() starts a load when needed and pushes this paging state into the fragment.
 */
package me.papa.profile.fragment;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import me.papa.R;
import me.papa.adapter.ProfileResourceAdapter;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.FeedRequest;
import me.papa.http.ResponseMessage;
import me.papa.model.FeedInfo;
import me.papa.model.response.FeedListResponse;
import me.papa.model.response.LooseListResponse;
import me.papa.utils.CollectionUtils;
import me.papa.utils.NetworkUtil;
import me.papa.utils.Toaster;

public class ProfileResourceHolder {

    private ResourceCallbacks callbacks;

    private String tag = "ProfileResourceHolder";

    private ProfileResourceAdapter adapter;

    private boolean needLoadMore = true;

    private boolean loading;

    private String nextCursorId = null;

    private FeedRequest request;

    private ProfileFragment fragment;

    public ProfileResourceHolder(Context context, ProfileFragment fragment) {
        this.fragment = fragment;
        // Created eagerly, so getAdapter never returns null.
        adapter = new ProfileResourceAdapter(context, fragment);
    }

    private FeedRequest createRequest(AbstractStreamingApiCallbacks<FeedListResponse> callbacks) {

        return new FeedRequest(fragment, R.id.request_id_profile_feed, callbacks) {

            // Assigned only for the user's own profile; for anyone else cacheResponseFile returns
            // null and the timeline is not cached.
            private File cachedFile = null;

            @Override
            protected String getPath() {
                return "timeline/profile/post";
            }

            @Override
            public File cacheResponseFile() {
                if (fragment.isSelf()) {
                    if (cachedFile == null || !cachedFile.getName().equals("profile_timeline.json")) {
                        cachedFile = new File(getContext().getCacheDir(), "profile_timeline.json");
                    }
                }
                return cachedFile;
            }

            @Override
            protected String buildRequestUrl() {
                // Pieces are joined with no separators, so each helper must supply its own leading
                // delimiter. The asc value is read from fragment.getNeedReverse() each time the
                // URL is built.
                return String.format("%s%s%s%s%s", getPath(), getFeedCountString(), getNextCursorIdString(), fragment.getUserIdString(), "&asc="+fragment.getNeedReverse());
            }

            @Override
            protected String getNextCursorIdString() {
                // A refresh omits the cursor so the server returns the first page.
                if (getClearOnAdd()) {
                    return "";
                } else {
                    String nextCursorIdString = ProfileResourceHolder.this.getNextCursorId();
                    try {
                        // A null or empty cursor adds nothing; otherwise it is URL-encoded, so a
                        // cursor "a b" becomes "&cursor=a+b".
                        return TextUtils.isEmpty(nextCursorIdString) ? "" : String.format("&%s=%s", "cursor", URLEncoder.encode(nextCursorIdString, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            }
        };
    }

    /**
     * Inverts rather than sets the flag, so it depends on start and finish callbacks arriving in
     * pairs.
     */
    private void toggleLoading() {
        if (loading) {
            loading = false;
        } else {
            loading = true;
        }
    }

    public void constructAndPerformRequest(boolean clearOnAdd, boolean asc) {
        if (fragment.getActivity() == null) {
            Log.d(tag, "Fragment not attached to Activity");
            return;
        }

        if (loading) {
            Log.d(tag, "Is loading already set, not performing request");
            return;
        }

        if (!NetworkUtil.hasConnection()) {
            Toaster.toastLong(R.string.error_network_unknown);
            // also reset loading state of pull to refresh
            if (fragment.getListView() != null) {
                fragment.getListView().reset();
            }
            return;
        }

        if (callbacks == null) {
            callbacks = new ResourceCallbacks();
        }

        // Built once with the callbacks above and reused; later calls only change its flags.
        if (request == null) {
            request = createRequest(callbacks);
        }
        // asc sets the sort direction, clearOnAdd chooses between replacing and appending, and
        // only replacing loads are cached.
        request.setAsc(asc);
        request.setClearOnAdd(clearOnAdd);
        request.setNeedCache(clearOnAdd);
        callbacks.setClearPending(clearOnAdd);
        request.perform();
    }

    public ProfileResourceAdapter getAdapter() {
        return adapter;
    }

    public String getNextCursorId() {
        return nextCursorId;
    }

    public boolean isNeedLoadMore() {
        return needLoadMore;
    }

    private class ResourceCallbacks extends AbstractStreamingApiCallbacks<FeedListResponse> {

        /**
         * Set before each request and cleared by the first successful response, so old posts stay
         * visible until new ones arrive.
         */
        protected boolean clearPending;

        @Override
        protected void onError(ApiResponse<FeedListResponse> errorResponse) {
            ResponseMessage.show(errorResponse);
            getAdapter().notifyDataSetChanged();
        }

        @Override
        protected void onSuccess(FeedListResponse response) {
            if (clearPending) {
                getAdapter().clearItem();
                clearPending = false;
            }
            if (response != null) {
                LooseListResponse<FeedInfo> looseListResponse = response.getLooseListResponse();
                if (looseListResponse != null) {
                    List<FeedInfo> list = looseListResponse.getList();
                    if (!CollectionUtils.isEmpty(list)) {
                        getAdapter().addItem(list);
                    }
                    // Cursor and has-more are updated even when the page holds no posts, so paging
                    // can end on an empty page.
                    setNextCursorId(looseListResponse.getNextCursorId());
                    setNeedLoadMore(looseListResponse.getHasMore());
                }
            }
            getAdapter().notifyDataSetChanged();
            fragment.getProfileAdapter().notifyDataSetChanged();
            // Refreshed after every page so the fragment can react to the new item count.
            fragment.updateResourceView();
            // Footer codes: items and more give 2, items and no more give 3, none and more give 1,
            // and none and no more always give 5, whoever's profile it is.
            if (getAdapter().getCount() > 0) {
                if (isNeedLoadMore()) {
                    fragment.updateFooter(2);
                } else {
                    fragment.updateFooter(3);
                }
            } else {
                if (isNeedLoadMore()) {
                    fragment.updateFooter(1);
                } else {
                    fragment.updateFooter(5);
                }
            }
        }

        protected void setClearPending(boolean clearPending) {
            this.clearPending = clearPending;
        }

        /**
         * Second toggle of the pair, returning loading to false, then ends the fragment's refresh
         * state.
         */
        @Override
        public void onRequestFinished() {
            toggleLoading();
            fragment.onRefreshComplete();
        }

        @Override
        public void onRequestStart() {
            toggleLoading();
        }
    }

    /**
     * Loads the first page when the adapter is empty, or the next page when the fragment reports
     * the list end. The request uses the fragment's current reverse flag as asc. Afterwards the
     * cursor, has-more flag and footer are pushed to the fragment immediately from the current
     * state.
     */
    public void reset() {
        if (needLoadMore) {
            if (getAdapter().getCount() < 1) {
                constructAndPerformRequest(true, fragment.getNeedReverse());
            } else if (fragment.isReachEnd()) {
                constructAndPerformRequest(false, fragment.getNeedReverse());
            }
        }
        fragment.setNextCursorId(nextCursorId);
        fragment.setNeedLoadMore(isNeedLoadMore());
        fragment.updateResourceView();
        if (adapter.getCount() > 0) {
            fragment.updateFooter(needLoadMore ? 2 : 3);
        } else {
            if (needLoadMore) {
                fragment.updateFooter(1);
            } else {
                fragment.updateFooter(5);
            }
        }
    }

    public void setNeedLoadMore(boolean needLoadMore) {
        this.needLoadMore = needLoadMore;
    }

    public void setNextCursorId(String nextCursorId) {
        this.nextCursorId = nextCursorId;
    }
}
