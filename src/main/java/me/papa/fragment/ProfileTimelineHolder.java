/*
 * Loads a user's profile timeline in two steps: on a refresh it first fetches the pinned top post
 * and puts it at the head of the adapter, then fetches the normal feed with the pinned post
 * filtered out. Both requests share the cursor and has-more state stored here, and push the footer
 * state and refreshes to ProfileFragment. loadNextPost sets reloading, which makes
 * TimelineCallbacks keep requesting pages until the adapter holds 100 items or the server reports
 * no more, then notify the LoadPostListener. A refresh clears the adapter when the feed arrives
 * but keeps a leading pinned item.
 */
package me.papa.fragment;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import me.papa.AppContext;
import me.papa.R;
import me.papa.adapter.ProfileTimelineAdapter;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.api.request.FeedRequest;
import me.papa.api.request.FetchProfileTopPostRequest;
import me.papa.http.ResponseMessage;
import me.papa.model.response.BaseListResponse;
import me.papa.model.FeedInfo;
import me.papa.model.response.LooseListResponse;
import me.papa.model.PostInfo;
import me.papa.store.FeedStore;
import me.papa.utils.CollectionUtils;
import me.papa.utils.NetworkUtil;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.utils.ViewUtils;

/**
 * 先取profile置顶帖，然后再取普通帖子
 */
public class ProfileTimelineHolder {

    private String TAG = "ProfileTimelineHolder";

    private ProfileFragment profileFragment;

    private FetchProfileTopPostRequest topPostRequest;

    private FeedRequest feedRequest;

    private TimelineCallbacks feedCallbacks;

    private ProfileTimelineAdapter adapter;

    /**
     * Starts true, so the first reset on an empty adapter triggers a load.
     */
    private boolean hasMoreItems = true;

    /**
     * True during a loadNextPost chain. It gives each feed request a new loader id and keeps the
     * success callback fetching further pages.
     */
    private boolean reloading;

    private String nextCursorId = null;

    /**
     * Id of the pinned post from the last top-post fetch, or null when there is none. The feed
     * filter uses it to skip that post.
     */
    private String pinnedPostId;
    private LoadPostListener loadPostListener;

    public ProfileTimelineHolder(Context mContext, ProfileFragment profileFragment) {
        super();
        this.profileFragment = profileFragment;
        adapter = new ProfileTimelineAdapter(mContext, profileFragment);
    }

    private FeedRequest createFeedRequest(AbstractStreamingApiCallbacks<BaseListResponse<FeedInfo>> callbacks) {
        // While reloading, each new request gets a freshly generated id; otherwise the fixed
        // profile feed id is reused.
        return new FeedRequest(profileFragment, reloading ? ViewUtils.generateViewId() : R.id.request_id_profile_feed,
                callbacks) {
            private File cacheFile = null;

            // The pinned post is already shown at the top, so it is dropped from the feed
            @Override
            protected FeedInfo filterFeedItem(FeedInfo unreadyFeedItem) {
                return (unreadyFeedItem.getPost() != null && StringUtils.equals(
                        unreadyFeedItem.getPost().getId(), pinnedPostId)) ? null : unreadyFeedItem;
            }

            @Override
            protected final String buildUrl() {
                // The path, page count, cursor, user id and sort order are concatenated in that
                // order, with the order sent as "&asc=" plus the fragment's reverse flag.
                return String.format("%s%s%s%s%s", getPath(), getFeedCountString(), this.getNextCursorIdString(),
                        profileFragment.getUserIdString(), "&asc=" + profileFragment.getNeedReverse());
            }

            @Override
            public File cacheResponseFile() {
                // Only the signed-in user's own timeline is cached, to one fixed file in the cache
                // dir. For other profiles this returns null.
                if (profileFragment.isSelf()) {
                    if (cacheFile == null || (!cacheFile.getName().equals("profile_timeline_v3.json"))) {
                        cacheFile = new File(this.getContext().getCacheDir(), "profile_timeline_v3.json");
                    }
                }
                return cacheFile;
            }

            @Override
            protected String getPath() {
                return "timeline/profile/post";
            }

            @Override
            public String getNextCursorIdString() {
                String paramValue = null;
                // A refresh (clearOnAdd) sends no cursor so the feed starts from the top.
                // Otherwise a stored cursor is URL-encoded into "&cursor=…"; for example, "a b"
                // becomes "&cursor=a+b". No cursor gives an empty string.
                if (this.getClearOnAdd()) {
                    paramValue = "";
                } else {
                    String clusorValue = getNextCursorId();
                    try {
                        paramValue = TextUtils.isEmpty(clusorValue) ? ""
                                : String.format("&%s=%s", "cursor", URLEncoder.encode(clusorValue, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                }
                return paramValue;
            }
        };
    }

    private FetchProfileTopPostRequest createTopPostRequest() {
        return new FetchProfileTopPostRequest(profileFragment.getActivity(), profileFragment.getLoaderManager(),
                new AbstractStreamingApiCallbacks<BaseListResponse<PostInfo>>() {

            // On an unsuccessful response the message is shown and the feed is still requested, so
            // the timeline loads without a pinned post.
            @Override
            protected void onResponse(ApiResponse<BaseListResponse<PostInfo>> response) {
                ResponseMessage.show(AppContext.getContext(), response);
                getAdapter().notifyDataSetChanged();
                feedRequest.perform();
            }

            @Override
            protected void onSuccess2(BaseListResponse<PostInfo> data) {
                // Cleared first, so a response with no pinned post stops an old id from filtering
                // the feed.
                pinnedPostId = null;
                List<PostInfo> list = null;
                if (data != null) {
                    LooseListResponse<PostInfo> looseListResponse = data.getLooseListResponse();
                    if (looseListResponse != null) {
                        list = looseListResponse.getList();
                        if (!CollectionUtils.isEmpty(list)) {
                            // Only the first returned post is pinned. It is marked pinned, stored
                            // in FeedStore and inserted at position 0, and the cursor and has-more
                            // values from this response are saved before the feed request runs.
                            PostInfo postInfo = list.get(0);
                            pinnedPostId = postInfo.getId();
                            postInfo.setPinned(true);
                            FeedInfo feedInfo = FeedStore.getInstance().put(postInfo);
                            getAdapter().addFeedItem(0, feedInfo);
                            profileFragment.getProfileAdapter().notifyDataSetChanged();
                        }
                        setNextCursorId(looseListResponse.getNextCursorId());
                        setNeedLoadMore(looseListResponse.getHasMore());
                    }
                }

                feedRequest.perform();
            }
        });
    }

    public void constructAndPerformRequest(boolean clearOnAdd, boolean asc) {
        // Each early return still calls onFinish, so a waiting listener, such as a pull-to-load
        // view, is always released.
        if (profileFragment.getActivity() == null) {
            Log.d(TAG, "Fragment not attached to Activity");
            if (loadPostListener != null)
                loadPostListener.onFinish();
            return;
        }

        if (profileFragment.isLoading) {
            Log.d(TAG, "Is loading already set, not performing request");
            if (loadPostListener != null)
                loadPostListener.onFinish();
            return;
        }

        if (!NetworkUtil.hasConnection()) {
            Toaster.toastLong(R.string.error_network_unkown);
            if (loadPostListener != null)
                loadPostListener.onFinish();
            return;
        }

        if (topPostRequest == null) {
            topPostRequest = createTopPostRequest();
        }

        if (feedCallbacks == null) {
            feedCallbacks = new TimelineCallbacks();
        }

        // Recreated while reloading so the new request picks up a new loader id. Otherwise the
        // first request object is reused.
        if (feedRequest == null || reloading) {
            feedRequest = createFeedRequest(feedCallbacks);
        }

        feedRequest.setAsc(asc);
        feedRequest.setClearOnAdd(clearOnAdd);
        // Caching is enabled only for refreshes. Only a refresh goes through the top-post request,
        // which starts the feed request when it completes; paging calls the feed directly.
        feedRequest.setNeedCache(clearOnAdd);
        feedCallbacks.setRefreshing(clearOnAdd);

        if (clearOnAdd) {
            topPostRequest.perform(profileFragment.getUserId());
        } else {
            feedRequest.perform();
        }

    }

    public ProfileTimelineAdapter getAdapter() {
        return adapter;
    }

    public String getNextCursorId() {
        return nextCursorId;
    }

    public boolean isNeedLoadMore() {
        return hasMoreItems;
    }

    public void loadNextPost() {
        // Stops paging once the adapter holds more than 100 items. For example, 101 items gives
        // 100 - 101 = -1, so the listener is finished and no request is made.
        if (100 - getAdapter().getCount() < 0 && loadPostListener != null) {
            loadPostListener.onFinish();
            return;
        }
        reloading = true;
        this.constructAndPerformRequest(false, profileFragment.getNeedReverse());
    }

    public void reset() {
        // Reloads only when nothing is shown and more may exist. The holder's cursor, has-more
        // flag and footer state are then always copied to the fragment.
        if (getAdapter().getCount() < 1 && hasMoreItems) {
            constructAndPerformRequest(true, profileFragment.getNeedReverse());
        }
        profileFragment.setNextCursorId(nextCursorId);
        profileFragment.setNeedLoadMore(isNeedLoadMore());
        profileFragment.initTimelineHeaderBar();
        if (adapter.getCount() > 0) {
            // The footer is set to 2 while more items exist, 3 when items exist but no more are
            // available, and 5 when empty with nothing more.
            profileFragment.updateFooter(hasMoreItems ? 2 : 3);
        } else {
            if (hasMoreItems) {
                profileFragment.updateFooter(2);
            } else {
                profileFragment.updateFooter(5);
            }

        }
    }

    public void setLoadPostListener(LoadPostListener loadPostListener) {
        this.loadPostListener = loadPostListener;
    }

    public void setNeedLoadMore(boolean needLoadMore) {
        this.hasMoreItems = needLoadMore;
    }

    public void setNextCursorId(String nextCursorId) {
        this.nextCursorId = nextCursorId;
    }

    /**
     * Handles feed pages for both refreshes and paging. refreshing is set before each request and
     * read once when the data arrives.
     */
    private class TimelineCallbacks extends AbstractStreamingApiCallbacks<BaseListResponse<FeedInfo>> {

        protected boolean refreshing;

        @Override
        protected void onResponse(ApiResponse<BaseListResponse<FeedInfo>> response) {
            ResponseMessage.show(AppContext.getContext(), response);
            getAdapter().notifyDataSetChanged();
        }

        @Override
        protected void onSuccess2(BaseListResponse<FeedInfo> data) {
            FeedInfo pinnedFeedInfo = null;
            // On a refresh the adapter is cleared, but a leading item whose post is marked pinned
            // is kept. That item was added by the top-post request just before this feed response.
            if (refreshing) {
                refreshing = false;
                if (!getAdapter().isEmpty()) {
                    if (getAdapter().getItem(0).getObject() instanceof FeedInfo) {
                        pinnedFeedInfo = (FeedInfo)getAdapter().getItem(0).getObject();
                        if (pinnedFeedInfo.getPost() == null || !pinnedFeedInfo.getPost().isPinned()) {
                            pinnedFeedInfo = null;
                        }
                    }
                }
                getAdapter().clearItem();
                if (pinnedFeedInfo != null) {
                    getAdapter().addFeedItem(pinnedFeedInfo);
                }
            }

            List<FeedInfo> list = null;
            if (data != null) {
                LooseListResponse<FeedInfo> looseListResponse = data.getLooseListResponse();
                if (looseListResponse != null) {
                    list = looseListResponse.getList();
                    if (!CollectionUtils.isEmpty(list)) {
                        getAdapter().addFeedItem(list);
                    }
                    setNextCursorId(looseListResponse.getNextCursorId());
                    setNeedLoadMore(looseListResponse.getHasMore());
                }
            }

            getAdapter().notifyDataSetChanged();
            ProfileTimelineHolder.this.profileFragment.getProfileAdapter().notifyDataSetChanged();
            profileFragment.initTimelineHeaderBar();
            // While reloading, the next page is requested if the adapter holds fewer than 100
            // items and more exist. For example, 40 items with more available means another
            // request; at 100 items the chain ends, notifying the listener and clearing reloading.
            if (reloading) {
                if (100 - getAdapter().getCount() > 0 && hasMoreItems) {
                    constructAndPerformRequest(false, profileFragment.getNeedReverse());
                } else {
                    if (loadPostListener != null)
                        loadPostListener.onFinish();
                    reloading = false;
                }
            }
            if (getAdapter().getCount() > 0) {
                if (isNeedLoadMore()) {
                    profileFragment.updateFooter(2);
                } else {
                    profileFragment.updateFooter(3);
                }
            } else {
                if (isNeedLoadMore()) {
                    profileFragment.updateFooter(2);
                } else {
                    profileFragment.updateFooter(5);
                }

            }

            // A kept pinned item also makes the fragment refresh its own adapter.
            if (pinnedFeedInfo != null) {
                profileFragment.refreshAdapter();
            }
        }

        protected void setRefreshing(boolean value) {
            refreshing = value;
        }

        @Override
        public void onRequestFinished() {
            // toggleLoading is called once when the request starts and once when it finishes, and
            // the fragment is told the refresh is complete.
            profileFragment.toggleLoading();
            profileFragment.onRefreshComplete();
        }

        @Override
        public void onRequestStart() {
            profileFragment.toggleLoading();
        }
    }

    /**
     * Told when a load attempt ends, whether it was skipped, hit the 100-item limit or ran out of
     * pages.
     */
    public interface LoadPostListener {
        public void onFinish();
    }
}
