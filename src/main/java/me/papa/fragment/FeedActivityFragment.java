/*
 * Shows the activity feed list, first from a disk cache file and then from the network, with
 * sounds when the list is pulled and refreshed. onCacheLoaded either fills the adapter from a
 * valid cache or clears state and requests the first page. constructAndPerformRequest builds one
 * callbacks object and one request lazily and reuses them for every page.
 * StreamingRequestCallbacks replaces or adds items and moves the cursor. It also compares the
 * newest entry id with the id stored in Preferences to pick a sound and to save the new latest id.
 * An attached activity that implements OnMessageCountListener is told about each fetch and has its
 * activity count cleared on refresh.
 */
package me.papa.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.FeedActivityAdapter;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.FetchFeedActivityRequest;
import me.papa.http.ResponseMessage;
import me.papa.listener.OnMessageCountListener;
import me.papa.model.DiskCache;
import me.papa.model.FeedActivityInfo;
import me.papa.model.LikeInfo;
import me.papa.model.PostInfo;
import me.papa.model.PostList;
import me.papa.model.response.BaseListResponse;
import me.papa.service.PreloadService;
import me.papa.utils.CollectionUtils;
import me.papa.utils.Log;
import me.papa.utils.NetworkUtil;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.widget.pulltorefresh.PullToRefreshBase;
import me.papa.widget.pulltorefresh.PullToRefreshListView;
import me.papa.widget.pulltorefresh.extras.SoundPullEventListener;

public class FeedActivityFragment extends BaseListFragment {
    /**
     * Shared by every request from this fragment; its clearOnAdd flag is set again before each
     * perform.
     */
    private FeedActivityFragment.StreamingRequestCallbacks callbacks;
    private ViewGroup actionBarContainer;
    private FeedActivityAdapter adapter;
    /**
     * Set only in onAttach, and only when the activity implements the interface; otherwise it
     * stays null and every notification is skipped.
     */
    protected OnMessageCountListener messageCountListener;
    private FetchFeedActivityRequest feedRequest;
    private SoundPullEventListener<ListView> soundListener;

    private void initActionBar(View parent) {
        this.actionBarContainer = (ViewGroup) parent.findViewById(R.id.actionbar);
        // With the default isActionBarHidden the bar is always GONE; a subclass overrides that
        // method to show it.
        this.actionBarContainer.setVisibility(isActionBarHidden() ? View.GONE : View.VISIBLE);
    }

    private void saveLatestFeedId(String latestId) {
        Preferences.getInstance().saveLatestActivityFeedId(latestId);
    }

    @Override
    protected void setupPullSound() {
        this.soundListener = new SoundPullEventListener<>();
        // Only the pull state gets a sound here; the release and refresh sounds are played from
        // the callbacks once a response arrives.
        this.soundListener.addSoundEvent(PullToRefreshBase.State.PULL_TO_REFRESH, R.raw.pull);
        this.listView.setOnPullEventListener(this.soundListener);
    }

    @Override
    protected void notifyFetchListener() {
        if (this.messageCountListener != null) {
            this.messageCountListener.onFetch();
        }
    }

    protected FetchFeedActivityRequest createFetchRequest(AbstractStreamingApiCallbacks<BaseListResponse<FeedActivityInfo>> callbacks) {
        return new FetchFeedActivityRequest(this, R.id.request_id_feed_activity, callbacks, false) {
            private File cacheFile;

            @Override
            public File cacheResponseFile() {
                // The File is created once per request object and named by getCacheFilename, the
                // same name loadCachedResponse reads back.
                if (this.cacheFile == null) {
                    this.cacheFile = new File(getContext().getCacheDir(), FeedActivityFragment.this.getCacheFilename());
                }
                return this.cacheFile;
            }


        };
    }

    @Override
    protected void onCacheLoaded(DiskCache cache) {
        // On a valid cache the method returns early and no network request is made; only an
        // invalid cache resets state and loads the first page with clearOnAdd true.
        if (isCacheValid(cache)) {
            List<FeedActivityInfo> list = cache.getResponse().getLooseListResponse().getList();
            getFeedAdapter().addItem(list);
            setNextCursorId(cache.getResponse().getLooseListResponse().getNextCursorId());
            setNeedLoadMore(cache.getResponse().getLooseListResponse().getHasMore());
            getFeedAdapter().notifyDataSetChanged();
            notifyFetchListener();
            if(this.listView!=null) {
                this.listView.showLoadMoreView(isNeedLoadMore());
            }
            // When no latest id is stored yet (the value "0", the same value onSuccess2 starts
            // newestId with), the first cached entry is saved as the latest, so the next refresh
            // compares against it.
            if (Preferences.getInstance().getLatestActivityFeedId().equals("0")) {
                saveLatestFeedId(list.get(0).getId());
            }
            return;
        }
        prepareFirstLoad();
        constructAndPerformRequest(true, false);
    }

    @Override
    protected BaseListResponse<FeedActivityInfo> loadCachedResponse() {
        if (getActivity() != null) {
            File cacheFile = new File(AppContext.getContext().getCacheDir(), getCacheFilename());
            // Returns null when the fragment is detached or no cache file exists yet.
            if (cacheFile != null && cacheFile.exists()) {
                return FeedActivityInfo.loadSerializedList(cacheFile);
            }
        }
        return null;
    }

    @Override
    protected void constructAndPerformRequest(boolean clearOnAdd, boolean needCache) {
        if (getActivity() == null) {
            Log.d(getSimpleName(), "Fragment not attached to Activity");
        } else if (!NetworkUtil.hasConnection()) {
            Toaster.toastLong(R.string.error_network_unknown);
            if(listView!=null) {
                this.listView.reset();
            }
        } else if (this.isLoading) {
            Log.d(getSimpleName(), "Is loading already set, not performing request");
        } else {
            if (this.callbacks == null) {
                this.callbacks = createCallbacks();
            }
            if (this.feedRequest == null) {
                this.feedRequest = createFetchRequest(this.callbacks);
            }
            this.feedRequest.setClearOnAdd(clearOnAdd);
            // The cache is written only for requests that clear the list, that is the first page;
            // load-more pages are never cached.
            this.feedRequest.setNeedCache(clearOnAdd);
            // The callbacks get the same flag, because onSuccess2 uses it to decide whether to
            // clear the adapter and play a sound.
            this.callbacks.setClearOnAdd(clearOnAdd);
            this.feedRequest.perform();
        }
    }

    @Override
    protected void createPreviewList(int groupIndex, int positionIndex, PostInfo info) {
        // positionIndex selects the feed item in the adapter and is also compared with each like's
        // index below.
        FeedActivityInfo feed = getFeedAdapter().getItem(positionIndex);
        if (feed != null && !CollectionUtils.isEmpty(feed.getLikes())) {
            PostList postList = new PostList();
            for (int postIndex = 0; postIndex < feed.getLikes().size(); postIndex++) {
                LikeInfo likeInfo = feed.getLikes().get(postIndex);
                // A like that converts to null is skipped, so postList can be shorter than
                // getLikes.
                PostInfo postInfo = LikeInfo.convertToPostInfo(likeInfo);
                if (postInfo != null) {
                    // Only the entry whose index equals positionIndex takes the from value of the
                    // tapped post info.
                    if (positionIndex == postIndex && info != null) {
                        postInfo.setFrom(info.getFrom());
                    }
                    postList.add(postInfo);
                }
            }
            // An empty result leaves the preview holder unchanged; otherwise the holder is tagged
            // with this fragment's simple name.
            if (!CollectionUtils.isEmpty(postList)) {
                this.previewListHolder.setPid(getSimpleName());
                this.previewListHolder.setPreviewList(postList);
            }
        }
    }

    @Override
    protected void savePreviewPlaylist() {
        // The preview list has to be filled in before the save service runs, since the service
        // saves the play list holder.
        this.playListHolder.fillWithPreviewList();
        PreloadService.savePlayListService();
    }

    @Override
    protected void notifyFetchRequested() {
        if (this.messageCountListener != null) {
            this.messageCountListener.onFetch();
        }
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new BaseFragment.StandardActionBar() {
            @Override
            public String getTitle() {
                return AppContext.getContext().getString(R.string.self_like);
            }
        };
    }

    @Override
    protected AbstractAdapter getAdapter() {
        return getFeedAdapter();
    }

    @Override
    public String getCacheFilename() {
        return "feed_activity.json";
    }

    @Override
    public boolean isNeedCreatePlayList() {
        return true;
    }

    protected boolean isActionBarHidden() {
        return true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any activity that does not implement the interface leaves the listener null.
        if (activity instanceof OnMessageCountListener) {
            this.messageCountListener = (OnMessageCountListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feed_activity, container, false);
        // listView and noResultView are set before super.onCreateView, so the base setup finds
        // them already assigned.
        this.listView = (PullToRefreshListView) view.findViewById(R.id.list);
        this.noResultView = (TextView) view.findViewById(R.id.no_result);
        initActionBar(view);
        super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    protected FeedActivityFragment.StreamingRequestCallbacks createCallbacks() {
        return new FeedActivityFragment.StreamingRequestCallbacks();
    }

    protected FeedActivityAdapter getFeedAdapter() {
        if (this.adapter == null) {
            this.adapter = new FeedActivityAdapter(getActivity(), this);
        }
        return this.adapter;
    }

    protected class StreamingRequestCallbacks extends AbstractStreamingApiCallbacks<BaseListResponse<FeedActivityInfo>> {
        /**
         * True only for a request that should replace the list; onSuccess2 sets it back to false
         * so later pages add items.
         */
        private boolean clearOnAdd;

        @Override
        public void onRequestStart() {
            // onRequestStart and onRequestFinished each call toggleLoading once, so together they
            // switch isLoading on and then off, and constructAndPerformRequest refuses new
            // requests in between.
            FeedActivityFragment.this.toggleLoading();
        }

        @Override
        public void onRequestFinished() {
            FeedActivityFragment.this.toggleLoading();
            FeedActivityFragment.this.listView.onRefreshComplete();
        }

        @Override
        protected void onResponse(ApiResponse<BaseListResponse<FeedActivityInfo>> response) {
            // Shows any message carried by the response, then redraws the list and the empty view
            // with the current items.
            ResponseMessage.show(response);
            getFeedAdapter().notifyDataSetChanged();
            updateEmptyView();
            // On a refresh that still has items, the release sound plays unless the player is
            // already playing audio.
            if (clearOnAdd && !getFeedAdapter().isEmpty()) {
                if (!FeedActivityFragment.this.player.isPlaying() && FeedActivityFragment.this.soundListener != null) {
                    FeedActivityFragment.this.soundListener.playSound(R.raw.release);
                }
            }
        }

        @Override
        protected void onSuccess2(BaseListResponse<FeedActivityInfo> listResponse) {
            // The stored id is read before anything is saved, so the comparison below is against
            // the previous refresh.
            String oldId = Preferences.getInstance().getLatestActivityFeedId();
            String newestId = "0";
            // On a refresh the old items are cleared before the new page is added, and the
            // activity count is cleared in the listener.
            if (this.clearOnAdd) {
                getFeedAdapter().clearItem();
                if (FeedActivityFragment.this.messageCountListener != null) {
                    FeedActivityFragment.this.messageCountListener.clearActivityTimelineCount();
                }
            }
            // A null or empty page stops paging by clearing the cursor and the load-more flag, and
            // newestId stays "0".
            if (listResponse == null || listResponse.getLooseListResponse() == null || CollectionUtils.isEmpty(listResponse.getLooseListResponse().getList())) {
                setNextCursorId(null);
                setNeedLoadMore(false);
            } else {
                // The first entry of the page is taken as the newest id.
                newestId = listResponse.getLooseListResponse().getList().get(0).getId();
                getFeedAdapter().addItem(listResponse.getLooseListResponse().getList());
                setNextCursorId(listResponse.getLooseListResponse().getNextCursorId());
                setNeedLoadMore(listResponse.getLooseListResponse().getHasMore());
            }
            // On refresh, play "release" when nothing new arrived and "refresh" when there is a newer entry.
            if (this.clearOnAdd) {
                // Example: stored "42" and newest "42" plays release; newest "57" plays refresh
                // and saves "57"; an empty page keeps newestId "0", so nothing plays unless the
                // stored id is also "0".
                if (StringUtils.equals(oldId, newestId)) {
                    if (!FeedActivityFragment.this.player.isPlaying() && FeedActivityFragment.this.soundListener != null) {
                        FeedActivityFragment.this.soundListener.playSound(R.raw.release);
                    }
                } else if (!StringUtils.equals(newestId, "0")) {
                    if (!FeedActivityFragment.this.player.isPlaying() && FeedActivityFragment.this.soundListener != null) {
                        FeedActivityFragment.this.soundListener.playSound(R.raw.refresh);
                    }
                    saveLatestFeedId(newestId);
                }
            }
            getFeedAdapter().notifyDataSetChanged();
            // Reset here so that a later load-more page, sent with clearOnAdd false, cannot clear
            // the list.
            this.clearOnAdd = false;
            notifyFetchRequested();
            FeedActivityFragment.this.listView.showLoadMoreView(FeedActivityFragment.this.isNeedLoadMore());
            updateEmptyView();
        }

        public void setClearOnAdd(boolean clear) {
            this.clearOnAdd = clear;
        }

        public boolean shouldClearOnAdd() {
            return this.clearOnAdd;
        }
    }
}
