/*
 * Shows a list of recommended channels under a search header, and plays a shuffled playlist built
 * from one channel's feed when that channel's play control is tapped. Channels come from a disk
 * cache in onCacheLoaded or from a paged request in constructAndPerformRequest; RecommendCallbacks
 * fills the adapter and updates the paging state. Each load ends in scrollAndShowGuide, which
 * retries through handler message 1002 until the header has a height. A play tap goes through
 * togglePlayTag, which may fetch a new feed via ChannelFeedCallbacks, and then through
 * playTagPlaylist. feedList, lastTag, refer, index and seenTags carry state between these steps,
 * and the static needRefresh flag is read on resume.
 */
package me.papa.home.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.Preferences;
import me.papa.R;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.HomeMusicAdapter;
import me.papa.analytics.AnalyticsManager;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.api.request.ChannelFeedRequest;
import me.papa.api.request.RecommendChannelGeneralRequest;
import me.papa.controller.MediaController;
import me.papa.detail.enums.FromType;
import me.papa.fragment.BasePageListFragment;
import me.papa.fragment.SearchHolderFragment;
import me.papa.guide.GuidePopupListener;
import me.papa.guide.GuidePopupWindow;
import me.papa.http.ResponseMessage;
import me.papa.listener.ChannelPlayListener;
import me.papa.listener.OnMessageCountListener;
import me.papa.model.ApiConstants;
import me.papa.model.response.BaseListResponse;
import me.papa.model.response.ChannelFeedListResponse;
import me.papa.model.DiskCacheResult;
import me.papa.model.FeedInfo;
import me.papa.model.response.LooseListResponse;
import me.papa.model.PostInfo;
import me.papa.model.PostList;
import me.papa.model.response.RecommendChannelsResponse;
import me.papa.model.SubscribedChannelInfo;
import me.papa.model.TagDetailInfoResponse;
import me.papa.service.PreloadService;
import me.papa.service.TagDetailStore;
import me.papa.utils.CollectionUtils;
import me.papa.utils.FragmentUtils;
import me.papa.utils.Log;
import me.papa.utils.NetworkUtil;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.utils.ViewUtils;
import me.papa.widget.pulltorefresh.PullToRefreshBase;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

public class HomeMusicFragment extends BasePageListFragment implements GuidePopupListener {

    /**
     * Read back by loadCachedChannels through getCacheFilename and written by the request's
     * cacheResponseFile, so cached reads and writes use the same file in the app cache directory.
     */
    public static final String CACHED_FILENAME = "home_channel.json";

    /**
     * Static, so it is shared by every instance; onResume consumes it by resetting it to false and
     * then forcing a full reload.
     */
    private static boolean needRefresh = false;

    /**
     * Set by onIdle; 0 means the list sits at its top, which makes addHeader hide the header and
     * lets scrollAndShowGuide reveal it and scroll.
     */
    private int firstVisiblePosition;

    private OnMessageCountListener messageCountListener;

    /**
     * Built once and reused for both refreshes and load-more; constructAndPerformRequest resets
     * its clearOnAdd and cache flags before every perform.
     */
    private RecommendChannelGeneralRequest channelRequest;

    private RecommendCallbacks recommendCallbacks;

    private HomeMusicAdapter adapter;

    /**
     * Paging index taken from the latest full-refresh response and passed to perform(index) for
     * load-more.
     */
    private String index;

    private String searchHint;

    private ViewGroup headerView;

    private GuidePopupWindow guidePopup;

    /**
     * Assigned after togglePlayTag returns, so during a tap it still holds the previous tag; a
     * match lets the held feedList be replayed without a new fetch.
     */
    private String lastTag;

    /**
     * Random indices in playListManager are created from this list's size, and
     * updatePostPreviewList uses them as positions into it, so the two must be built from the same
     * fetch.
     */
    private List<FeedInfo> feedList;

    /**
     * Tags accepted since the last firstRequest, used to drop channels repeated across pages. Tags
     * must be non-null because a TreeSet with natural ordering rejects null.
     */
    private TreeSet<String> seenTags = new TreeSet<String>();

    /**
     * Tag of the last tapped channel, stamped on every preview post as its refer.
     */
    private String refer;

    /**
     * Registered only between onResume and onPause, and it also checks the user-visible hint, so a
     * page hidden in a pager does not refresh.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isResumed() && getUserVisibleHint()) {
                listRefreshing();
            }
        }
    };

    public static boolean isNeedRefresh() {
        return needRefresh;
    }

    public static void setNeedRefresh(boolean needRefresh) {
        HomeMusicFragment.needRefresh = needRefresh;
    }

    /**
     * playTagPlaylist calls this after updatePostPreviewList, because the play list is filled from
     * the previews that step built.
     */
    @Override
    protected void fillPlayList() {
        playListManager.fillWithPreviewList();
        PreloadService.savePlayListService();
    }

    /**
     * Used after a cache load; notifyFetchCompleted makes the same onFetch call after a network
     * success.
     */
    @Override
    protected void notifyFetchRequested() {
        if (messageCountListener != null) {
            messageCountListener.onFetch();
        }
    }

    /**
     * Without a feed, the default previews are used. Otherwise posts are taken in random-index
     * order, null posts are skipped, and listIndex is the post's place in the new list. Example:
     * indices [2,0,1] with feed item 0 having no post give [item2 (listIndex 0), item1 (listIndex
     * 1)].
     */
    @Override
    protected void updatePostPreviewList(int index, int count) {
        if (CollectionUtils.isEmpty(feedList)) {
            previewManager.updatePostPreviewList(getSimpleName());
        } else {
            PostList posts = new PostList();
            PostInfo post;

            if (playListManager.hasRandomIndices()) {
                final int randomCount = playListManager.getRandomIndicesCount();

                for (int i = 0; i < randomCount; ++i) {
                    int randomIndex = playListManager.getRandomIndex(i);
                    post = feedList.get(randomIndex).getPost();
                    if (post != null) {
                        post.setRefer(refer);
                        post.setFrom("channl_rnd");
                        post.setListIndex(posts.size());
                        posts.add(post);
                    }
                }
            }

            previewManager.updatePostPreviewList(getSimpleName(), posts);
        }
    }

    @Override
    protected void addHeader(LayoutInflater inflater) {
        // The header is added as a non-selectable row; while the list is at its top it starts out
        // GONE until scrollAndShowGuide shows it.
        if (listView != null) {
            headerView = (ViewGroup) inflater.inflate(R.layout.layout_channel_header, null);
            if (firstVisiblePosition == 0) {
                headerView.setVisibility(View.GONE);
            }
            listView.addHeaderView(headerView, null, false);
            bindSearchHeader(headerView);
        }
    }

    @Override
    protected void onCacheLoaded(DiskCacheResult result) {
        // An invalid cache falls back to a full network refresh (clearOnAdd true). A valid cache
        // fills the adapter and paging state as a network response would, and flags the first
        // channel as a separator.
        if (!isValidCache(result)) {
            constructAndPerformRequest(true);
        } else {
            RecommendChannelsResponse<SubscribedChannelInfo> channelResponse = (RecommendChannelsResponse<SubscribedChannelInfo>) result.getBaseListResponse();
            List<SubscribedChannelInfo> items = channelResponse.getLooseListResponse().getList();
            items.get(0).setSeperator(true);
            getMusicAdapter().addItem(items);
            setNextCursorId(channelResponse.getLooseListResponse().getNextCursorId());
            setNeedLoadMore(channelResponse.getLooseListResponse().getHasMore());
            getMusicAdapter().notifyDataSetChanged();
            notifyFetchRequested();
            if (listView != null) {
                listView.showLoadMoreView(isNeedLoadMore());
            }
            // A duration of 0 makes the header scroll happen at once for cached data.
            scrollAndShowGuide(0);
        }
    }

    @Override
    protected void onDataReady() {
        super.onDataReady();
        if (getMusicAdapter().getCount() > 0) {
            scrollAndShowGuide(0);
        }
    }

    /**
     * Does anything only when the list is at its top. The argument is passed as the duration of
     * smoothScrollBy, not as a delay. While the header has no height yet, message 1002 carries
     * that duration in arg1 and is retried every 50 ms. The guide popup is shown whether the
     * scroll ran or was deferred.
     */
    private void scrollAndShowGuide(int delayMillis) {
        if (firstVisiblePosition == 0) {
            if (headerView.getVisibility() != View.VISIBLE) {
                headerView.setVisibility(View.VISIBLE);
            }
            if (headerView.getHeight() == 0) {
                // Header not laid out yet: retry the scroll shortly
                final Message message = new Message();
                message.what = 1002;
                message.arg1 = delayMillis;
                handler.sendMessageDelayed(message, 50);
            } else {
                final ListView view = listView.getRefreshableView();
                view.smoothScrollBy(ViewUtils.getDimenPx(R.dimen.actionbar_height), delayMillis);
            }
            showGuidePopup();
        }
    }

    /**
     * Any scroll of the page dismisses the guide popup.
     */
    @Override
    public void beforeScroll(boolean tabsPagerShowed, int scrollY) {
        dismissPopup(null);
    }

    /**
     * The guards are checked in order: detached, no network (stop loading indicators and toast),
     * request already running. clearOnAdd true means a full reload that is cached and sent without
     * an index. False asks for the next page with index and logs a load-more.
     */
    @Override
    protected void constructAndPerformRequest(boolean clearOnAdd) {
        if (getActivity() == null) {
            Log.d(getSimpleName(), "Fragment not attached to Activity");
        } else if (!NetworkUtil.hasConnection()) {
            if (listView != null) {
                listView.hideHeaderLoading();
                listView.showLoadMoreView(false);
            }
            Toaster.toastLong(R.string.error_network_unkown);
        } else if (loading) {
            Log.d(getSimpleName(), "Is loading already set, not performing request");
        } else {
            // The callbacks are created first because the request is built around them.
            if (recommendCallbacks == null) {
                recommendCallbacks = createRecommendCallbacks();
            }

            if (channelRequest == null) {
                channelRequest = createRecommendRequest(recommendCallbacks, ViewUtils.generateViewId());
            }

            channelRequest.setClearOnAdd(clearOnAdd);
            channelRequest.setNeedCache(clearOnAdd);
            recommendCallbacks.setClearOnAdd(clearOnAdd);

            if (clearOnAdd) {
                channelRequest.perform();
            } else {
                channelRequest.perform(index);
                AnalyticsManager.getAnalyticsLogger().logOnLoadMore(this, "l_home_channel");
            }
        }
    }

    @Override
    protected BaseListResponse loadCachedResponse() {
        return loadCachedChannels();
    }

    /**
     * Returns null when the fragment is detached or the cache file does not exist; otherwise it
     * deserializes the list stored under "recommends".
     */
    protected RecommendChannelsResponse<SubscribedChannelInfo> loadCachedChannels() {
        if (getActivity() != null) {
            File cachedFile = new File(AppContext.getContext().getCacheDir(), getCacheFilename());

            if (cachedFile != null && cachedFile.exists()) {
                RecommendChannelsResponse<SubscribedChannelInfo> channelResponse = SubscribedChannelInfo.loadSerializedList(
                        cachedFile, "recommends");
                return channelResponse;
            }
        }
        return null;
    }

    @Override
    public void dismissPopup(String guideKey) {
        if (getActivity() != null && guidePopup != null) {
            guidePopup.dismiss();
        }
    }

    @Override
    protected boolean isCacheEnabled() {
        return true;
    }

    @Override
    protected AbstractAdapter getAdapter() {
        return getMusicAdapter();
    }

    @Override
    public String getCacheFilename() {
        return CACHED_FILENAME;
    }

    /**
     * Returns a new listener on each call; refer is set before the toggle and lastTag after it,
     * which is the order togglePlayTag relies on.
     */
    public ChannelPlayListener getChannelPlayClickListener() {
        return new ChannelPlayListener() {
            @Override
            public void onClick(String tag) {
                refer = tag;
                togglePlayTag(tag);
                lastTag = tag;
            }
        };
    }

    /**
     * While the header still has no height, a copy of the message is re-posted, since the handled
     * message cannot be reused. Once it has a height, any queued 1002 messages are removed so
     * repeated calls scroll only once, and the scroll runs with the original duration.
     */
    private void handleScrollMessage(Message message) {
        if (headerView.getHeight() == 0) {
            handler.sendMessageDelayed(Message.obtain(message), 50);
        } else {
            handler.removeMessages(1002);
            scrollAndShowGuide(message.arg1);
        }
    }

    @Override
    protected boolean isPreloadEnabled() {
        return true;
    }

    @Override
    public boolean isNeedCreatePlayList() {
        return true;
    }

    @Override
    public boolean isNeedShowPopup(String key) {
        // The guide preference defaults to true, so the popup shows until that key is set
        // otherwise.
        return Preferences.getInstance().getGuideKey(key, true);
    }

    public boolean isPlayingTag(String tag) {
        // True only when the play list belongs to this tag and audio is actually playing.
        return playListManager.isPlayingTag(tag) && MediaController.getInstance().isPlaying();
    }

    private void bindSearchHeader(ViewGroup view) {
        // searchHint is read in onCreate, before the view exists; an empty hint keeps the layout's
        // own hint.
        view.findViewById(R.id.search_layout).setOnClickListener(this);
        TextView textView = (TextView) view.findViewById(R.id.search);
        if (!TextUtils.isEmpty(searchHint)) {
            textView.setHint(searchHint);
        }
    }

    @Override
    protected void initHandler() {
        // Only message 1002, the deferred header scroll, is handled.
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case 1002:
                        handleScrollMessage(message);
                        break;

                    default:
                        break;
                }
            }
        };
    }

    @Override
    protected void initRefreshListener() {
        if (listView != null) {
            listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    AnalyticsManager.getAnalyticsLogger().logOnClick(HomeMusicFragment.this, "onrefresh");
                    // Pull-to-refresh always reloads from the start.
                    constructAndPerformRequest(true);
                }
            });
        }
    }

    protected HomeMusicAdapter getMusicAdapter() {
        // Created lazily with whatever activity is attached at first use, and then reused.
        if (adapter == null) {
            adapter = new HomeMusicAdapter(getActivity(), this);
        }

        return adapter;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity receives onFetch callbacks only if it implements OnMessageCountListener.
        if (activity instanceof OnMessageCountListener) {
            messageCountListener = (OnMessageCountListener) activity;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_layout:
                Bundle b = new Bundle();
                b.putBoolean("me.papa.activity.ARGUMENT_EXTRA_ANIMATION_CUSTOM", true);
                FragmentUtils.navigateToInNewActivity(getActivity(), new SearchHolderFragment(), b);
                AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_search");
                break;

            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ApiConstants apiConstants = ApiConstants.getApiConstants();
        if (apiConstants != null) {
            searchHint = apiConstants.getSearch_default_hint();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle extras) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_home_discovery, container, false);
        noResultView = (TextView) view.findViewById(R.id.no_result);
        listView = (PullToRefreshListView) view.findViewById(R.id.list);

        // The superclass result is discarded; this fragment's own inflated layout is returned.
        super.onCreateView(inflater, container, extras);

        return view;
    }

    @Override
    public void onIdle() {
        final ListView view = listView.getRefreshableView();
        // ListView positions count header rows, so 0 means the search header row is at the top.
        firstVisiblePosition = view.getFirstVisiblePosition();
    }

    @Override
    public void onPause() {
        super.onPause();
        dismissPopup(null);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver,
                new IntentFilter("me.papa.fragment.HomeHolderFragment.HOME_HOLDER_REFRESH_LIST"));
        // Stored tag details are applied only when returning to an already created fragment that
        // has channels loaded. The first channel with a matching tag gets the new subscriber
        // count, and then the store is cleared so the update is applied once.
        if (!isFirstCreated() && !TagDetailStore.getInstance().isEmpty() && getMusicAdapter() != null
                && !CollectionUtils.isEmpty(getMusicAdapter().getList())) {
            TagDetailInfoResponse response = null;

            // Only the last stored tag detail is applied
            for (Map.Entry<String, TagDetailInfoResponse> entry : TagDetailStore.getInstance().entrySet()) {
                response = entry.getValue();
            }

            if (response != null && response.getStag() != null) {
                for (SubscribedChannelInfo channel : getMusicAdapter().getList()) {
                    if (StringUtils.equals(channel.getTag(), response.getStag().getTag())) {
                        channel.setSubscribedCount(response.getSubscribeCount());
                        getMusicAdapter().notifyDataSetChanged();
                        break;
                    }
                }
            }

            TagDetailStore.getInstance().clear();
        }

        // A pending refresh request is consumed here so that it triggers only one reload.
        if (!isFirstCreated() && isNeedRefresh()) {
            setNeedRefresh(false);
            constructAndPerformRequest(true);
        }
    }

    @Override
    public void showGuidePopup() {
        if (getActivity() != null && getUserVisibleHint() && isNeedShowPopup("guide_search")) {
            if (guidePopup == null) {
                guidePopup = new GuidePopupWindow(getActivity(), "guide_search", R.string.text_guide_search,
                        R.drawable.popup_middle);
            }
            // Centres the popup on screen, as an offset from the header's left edge; for example a
            // 1080 px screen and a 600 px popup give x = 240.
            int x = (PapaApplication.getScreenWidth() - guidePopup.getWidth()) / 2;
            guidePopup.showAsDropDown(headerView, x, 0);
        }
    }

    @Override
    protected void notifyFetchCompleted() {
        if (messageCountListener != null) {
            messageCountListener.onFetch();
        }
    }

    /**
     * Three cases. If this tag is playing, it stops and forgets the random order. If the same tag
     * as the last tap has a held feed, it replays without fetching. Otherwise the feed is dropped
     * and fetched again. Example: tap A fetches, tap A again stops, a third tap on A replays the
     * held feed.
     */
    private void togglePlayTag(String tag) {
        if (playListManager.isPlayingTag(tag) && MediaController.getInstance().isPlaying()) {
            playListManager.setPlayingTag(false, null);
            MediaController.getInstance().forceStopAudio(true);
            MediaController.getInstance().reset();
            playListManager.clearRandomIndices();
        } else {
            if (!CollectionUtils.isEmpty(feedList) && StringUtils.equals(tag, lastTag)) {
                playTagPlaylist(tag);
            } else {
                feedList = null;
                playListManager.clearRandomIndices();
                MediaController.getInstance().reset();
                final ChannelFeedRequest feedRequest = createChannelFeedRequest(tag, new ChannelFeedCallbacks(tag));
                feedRequest.perform();
            }
        }

    }

    /**
     * Bound to the tag it was created for, so a late response plays that tag. A null list body
     * changes nothing. An empty list marks the tag as not playing, stops audio and shows a toast.
     */
    private class ChannelFeedCallbacks extends AbstractStreamingApiCallbacks<ChannelFeedListResponse> {

        private String tag;

        public ChannelFeedCallbacks(String tag) {
            super();
            this.tag = tag;
        }

        @Override
        protected void onSuccess(ChannelFeedListResponse response) {
            LooseListResponse<FeedInfo> looseFeedList = response.getLooseListResponse();

            if (looseFeedList != null) {
                if (!CollectionUtils.isEmpty(feedList)) {
                    // Empties the previous list object in place before the reference is replaced.
                    feedList.clear();
                }
                feedList = looseFeedList.getList();
                if (!CollectionUtils.isEmpty(feedList)) {
                    playTagPlaylist(tag);
                } else {
                    playListManager.setPlayingTag(false, tag);
                    MediaController.getInstance().forceStopAudio(true);
                    MediaController.getInstance().reset();
                    Toaster.toastShort(R.string.empty_play_list);
                }
            }
        }
    }

    /**
     * When the same tag still has random indices, playback resumes at the manager's index, which
     * is read before playListManager.clear(). Otherwise a new random order sized to feedList is
     * created. Previews must be rebuilt before fillPlayList reads them, and refreshView redraws
     * the list so the play state shows.
     */
    private void playTagPlaylist(String tag) {
        MediaController.getInstance().setCurrentPid(getSimpleName() + "_post");
        int startIndex = 0;
        if (!playListManager.isPlayingTag(tag)) {
            playListManager.clearRandomIndices();
        }
        if (playListManager.hasRandomIndices()) {
            startIndex = playListManager.getIndex();
        } else {
            playListManager.createRandomIndices(feedList.size());
        }
        previewManager.clear();
        playListManager.clear();
        playListManager.setTag(tag);
        updatePostPreviewList(FromType.FROM_PLAYLIST.getValue(), startIndex);
        fillPlayList();
        playListManager.setPlaying(true);
        MediaController.getInstance().playPlayList(true);
        refreshView(null);
    }

    private ChannelFeedRequest createChannelFeedRequest(final String tag, final AbstractStreamingApiCallbacks<ChannelFeedListResponse> callbacks) {

        return new ChannelFeedRequest(this, R.id.request_id_daily_spank_hot, callbacks) {

            @Override
            protected String getExtraParams() {
                // Example: tag "rock" gives "&tag=rock", appended to the request parameters.
                return String.format("&%s=%s", "tag", tag);
            }

            @Override
            protected String getApiPath() {
                return "tag/channlplay";
            }
        };
    }

    private boolean hasChannels(RecommendChannelsResponse<SubscribedChannelInfo> response) {
        // Null-safe at each level; a missing or empty list counts as no channels.
        return response != null && response.getLooseListResponse() != null
                && !CollectionUtils.isEmpty(response.getLooseListResponse().getList());
    }

    private RecommendCallbacks createRecommendCallbacks() {
        return new RecommendCallbacks();
    }

    private RecommendChannelGeneralRequest createRecommendRequest(
            final AbstractStreamingApiCallbacks<RecommendChannelsResponse<SubscribedChannelInfo>> callbacks,
            final int loaderId) {

        return new RecommendChannelGeneralRequest(this, getLoaderManager(), loaderId, callbacks) {

            private File cacheFile;

            @Override
            public File cacheResponseFile() {
                // Resolved lazily once and kept, in the same directory and under the same name
                // that loadCachedChannels reads.
                if (cacheFile == null) {
                    cacheFile = new File(getContext().getCacheDir(), CACHED_FILENAME);
                }
                return cacheFile;
            }

            // Drops channels whose tag was already received since the first request
            @Override
            public SubscribedChannelInfo filterSubscribedTagInfo(SubscribedChannelInfo tagInfo) {
                SubscribedChannelInfo filteredInfo = null;
                // The tag is recorded before the superclass filter runs, so a channel that filter
                // rejects still blocks later channels with the same tag.
                if (!seenTags.contains(tagInfo.getTag())) {
                    seenTags.add(tagInfo.getTag());
                    filteredInfo = super.filterSubscribedTagInfo(tagInfo);
                }

                return filteredInfo;
            }

            @Override
            public void firstRequest() {
                // Clears the seen tags so a full reload accepts every tag again.
                seenTags.clear();
            }
        };
    }

    /**
     * clearOnAdd is copied in by constructAndPerformRequest before each perform. It decides
     * whether a success replaces or appends the list, and it is reset once that success has been
     * handled.
     */
    private class RecommendCallbacks extends AbstractStreamingApiCallbacks<RecommendChannelsResponse<SubscribedChannelInfo>> {

        private boolean clearOnAdd;

        @Override
        protected void onResponse(ApiResponse<RecommendChannelsResponse<SubscribedChannelInfo>> response) {
            super.onResponse(response);
            // Shows any server message carried by the response, whether it succeeded or not.
            ResponseMessage.show(AppContext.getContext(), response);
        }

        @Override
        protected void onSuccess(RecommendChannelsResponse<SubscribedChannelInfo> response) {
            // On a full reload the old channels are cleared even when the response is null; in
            // that case the previous index is kept.
            if (clearOnAdd) {
                getMusicAdapter().clearItem();
                if (response != null) {
                    index = response.getIndex();
                }
            }

            if (hasChannels(response)) {
                List<SubscribedChannelInfo> items = response.getLooseListResponse().getList();
                getMusicAdapter().addItem(items);
                setNextCursorId(response.getLooseListResponse().getNextCursorId());
                setNeedLoadMore(response.getLooseListResponse().getHasMore());
            } else {
                setNextCursorId(null);
                setNeedLoadMore(false);
            }

            clearOnAdd = false;
            onLoadComplete();
            getMusicAdapter().notifyDataSetChanged();
            listView.showLoadMoreView(isNeedLoadMore());
            notifyFetchCompleted();
            // A 650 ms scroll duration gives a smooth reveal after network loads.
            scrollAndShowGuide(650);
        }

        @Override
        public void onRequestFinished() {
            // Paired with onRequestStart: each calls toggleLoading once around a request, which
            // keeps the loading guard in constructAndPerformRequest balanced, and the
            // pull-to-refresh indicator is then stopped.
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
