/*
 * Shows the logged-in user's home timeline as a pull-to-refresh feed list. The list is filled
 * first from a JSON disk cache and then from the feed request, and it also holds feed cards, a
 * header strip of ready pending posts and an author bar that sticks over the first visible post.
 * Broadcast receivers are registered in onResume and unregistered in onPause, so post-success,
 * new-post and refresh events reach the list only while it is resumed. Each full refresh
 * (clearOnAdd) clears the adapter, picks a sound by comparing the newest feed id with the stored
 * one, and requests feed cards again. When the user follows fewer accounts than a server-given
 * threshold, a recommendation dialog is fetched and shown. Logged-out users see a login layout
 * instead, and posts can be shared to WeChat as music or webpage messages.
 */
package me.papa.home.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXMusicObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import java.io.File;
import java.util.List;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.R;
import me.papa.Variables;
import me.papa.activity.LoginRegisterActivity;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.TimelineAdapter;
import me.papa.adapter.row.PendingPostRowAdapter;
import me.papa.analytics.AnalyticsManager;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.FeedCardRequest;
import me.papa.api.request.FeedRequest;
import me.papa.api.request.FetchRegisterRecommendListRequest;
import me.papa.cache.PaImageCache;
import me.papa.database.MySqlLiteDataBase;
import me.papa.detail.enums.FromType;
import me.papa.fragment.BaseFeedListFragment;
import me.papa.http.ResponseMessage;
import me.papa.listener.BindSeekBarListener;
import me.papa.listener.FeedShareClickListener;
import me.papa.listener.WechatShareListener;
import me.papa.model.ApiConstants;
import me.papa.model.AudioInfo;
import me.papa.model.DiskCache;
import me.papa.model.FeedCardInfo;
import me.papa.model.FeedInfo;
import me.papa.model.ModeHolder;
import me.papa.model.PostInfo;
import me.papa.model.PostList;
import me.papa.model.RecommendRegisterInfo;
import me.papa.model.TagInfo;
import me.papa.model.UserInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.model.response.FeedListResponse;
import me.papa.model.response.LooseListResponse;
import me.papa.pendingpost.PendingPost;
import me.papa.service.AuthHelper;
import me.papa.service.PendingPostService;
import me.papa.service.PreloadService;
import me.papa.utils.BitmapUtil;
import me.papa.utils.CollectionUtils;
import me.papa.utils.GatherUtil;
import me.papa.utils.Log;
import me.papa.utils.NetworkUtil;
import me.papa.utils.ProgressBindHelper;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;
import me.papa.utils.ViewUtils;
import me.papa.widget.dialog.BaseDialog;
import me.papa.widget.dialog.RegisterRecommendDialogBuilder;
import me.papa.widget.image.CircleImageView;
import me.papa.widget.pulltorefresh.PullToRefreshBase;
import me.papa.widget.pulltorefresh.PullToRefreshListView;
import me.papa.widget.pulltorefresh.extras.SoundPullEventListener;
import me.papa.wxapi.WechatApiUtil;

/**
 * Also acts as the touch listener for the login button's pressed style, as the WeChat share
 * target, and as the self-fetch listener of the recommendation dialog builder.
 */
public class TimelineFragment extends BaseFeedListFragment implements View.OnTouchListener, WechatShareListener,
        RegisterRecommendDialogBuilder.SelfFetchListener {

    /**
     * Both names resolve to files in the app cache directory. The card file is written by
     * requestFeedCards and read back in loadCachedResponse.
     */
    public static final String FEEDCARD_CACHE_FILENAME = "feed_card.json";
    public static final String TIMELINE_CACHE_FILENAME = "timeline_v4.json";

    /**
     * Both actions look up the pending post by the id extra and do nothing when the service no
     * longer holds it. A success redraws the pending rows with false, while a new post goes
     * through showReadyPendingPosts, which passes true. Both then scroll to the top.
     */
    protected BroadcastReceiver pendingPostReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String id = intent.getStringExtra("me.papa.PendingPostService.INTENT_EXTRA_PENDING_POST_ID");
            if (StringUtils.equals("me.papa.PendingPostService.INTENT_ACTION_POST_SUCCESS", action)) {
                PendingPost pendingPost = PendingPostService.getPendingPost(id);
                if (pendingPost != null) {
                    updatePendingPosts(false);
                    scrollToTop();
                }
            } else if (StringUtils.equals("me.papa.PendingPostService.INTENT_ACTION_NEW_POST", action)) {
                PendingPost pendingPost = PendingPostService.getPendingPost(id);
                if (pendingPost != null) {
                    showReadyPendingPosts();
                    scrollToTop();
                }
            }
        }
    };

    /**
     * Ignored unless the user is logged in and this page is resumed and visible. With the delay
     * extra set, a full request starts directly. Otherwise the base class's listRefreshing is
     * used.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (AuthHelper.getInstance().isLogined() && isResumed() && getUserVisibleHint()) {
                boolean refreshDelay = intent.getBooleanExtra(
                        "me.papa.fragment.HomeHolderFragment.ARGUMENT_KEY_EXTRA_REFRESH_DELAY", false);

                if (refreshDelay) {
                    constructAndPerformRequest(true, false);
                } else {
                    listRefreshing();
                }
            }
        }
    };

    /**
     * Static, so a request to scroll to the top survives a new fragment instance. onResume
     * consumes it once and then resets it.
     */
    private static boolean needScrollToTop = false;

    private ViewGroup pageRoot;
    private FeedRequest feedRequest;
    private FetchRegisterRecommendListRequest recommendRequest;
    private StreamingRequestCallbacks requestCallbacks;
    private RecommendCallbacks recommendCallbacks;
    private BaseDialog recommendDialog;
    private RegisterRecommendDialogBuilder recommendDialogBuilder;

    private ViewGroup infoLayout;
    private TextView likeDescriptionView;
    private CircleImageView avatarView;
    private TextView usernameView;
    private ViewGroup separatorView;
    private TextView createTimeView;
    private TextView channelView;
    private WechatApiUtil wechatApiUtil;
    private PostInfo sharePost;
    private LinearLayout pendingPostLayout;
    /**
     * Snapshot taken just before each feed request of whether the adapter already holds a fake
     * item. onRequestSuccess reads it to decide whether to add one after clearing, and resets it.
     */
    boolean hasFakeItem;
    /**
     * Tracks whether pendingPostLayout is already a ListView header, so updatePendingPosts never
     * adds it twice. removePendingPostHeader clears it so the header can be added again later.
     */
    private boolean headerAdded;
    /**
     * Message code that createHandler routes to handlePendingPostBundle.
     */
    public static final int HANDLE_FLAG_PLACE_PENDING_POST = 1100;

    private TextView loginButton;
    private ViewGroup unloginLayout;
    private TimelineAdapter adapter;

    SoundPullEventListener<ListView> soundPullListener;

    private ApiConstants apiConstants;
    /**
     * Set when a share listener is handed out. The next onResume consumes it and skips
     * loadRecommend once, so returning from a share does not pop up the recommendation dialog.
     */
    private boolean feedShareRequested;

    /**
     * Flipped by the recommend request's start and finish callbacks, and checked by
     * requestRecommendList to block a second concurrent request.
     */
    private boolean loading;
    /**
     * Set when the login screen is opened. The next onResume then forces clearTemp and a full
     * reload through loadData, then resets it.
     */
    private boolean loginClicked;

    /**
     * Jumps to the first row without animation. The pull-to-refresh header views count as rows
     * here.
     */
    private void selectListTop() {
        ListView listView = pullToRefreshListView.getRefreshableView();
        listView.setSelection(0);
    }

    /**
     * Flips the flag instead of setting it, so it only stays right while each request calls
     * onRequestStart and onRequestFinished exactly once, in that order.
     */
    private void toggleRecommendLoading() {
        if (!loading) {
            loading = true;
        } else {
            loading = false;
        }
    }

    /**
     * Does nothing for logged-out users. It returns early when detached, when a request is already
     * running, or when offline (with a toast). The callbacks and the request object are created
     * once and reused for later calls.
     */
    private void requestRecommendList() {
        AuthHelper authService = AuthHelper.getInstance();
        if (authService.isLogined()) {
            if (getActivity() == null) {
                Log.d(getSimpleName(), "Fragment not attached to Activity");
                return;
            }

            if (loading) {
                Log.d(getSimpleName(), "Is loading already set, not performing request");
                return;
            }

            if (!NetworkUtil.hasConnection()) {
                Toaster.toastLong(R.string.error_network_unknown);
                return;
            }

            if (recommendCallbacks == null) {
                recommendCallbacks = new RecommendCallbacks();
            }

            if (recommendRequest == null) {
                recommendRequest = new FetchRegisterRecommendListRequest(this, R.id.request_id_recommend_category, recommendCallbacks);
            }

            recommendRequest.perform();
        }
    }

    private void dismissRecommendDialog() {
        if (recommendDialog != null && recommendDialog.isShowing()) {
            recommendDialog.dismiss();
        }
    }

    /**
     * Only the PULL_TO_REFRESH state gets a sound here. The release and refresh sounds are played
     * directly by the feed request callbacks.
     */
    @Override
    protected void setupPullEventListener() {
        this.soundPullListener = new SoundPullEventListener<>();
        this.soundPullListener.addSoundEvent(PullToRefreshBase.State.PULL_TO_REFRESH,
                R.raw.pull);
        pullToRefreshListView.setOnPullEventListener(soundPullListener);
    }

    /**
     * Builds a new request on each call. It always caches the response into feed_card.json, which
     * loadCachedResponse reads back on a later start before the network answers.
     */
    final void requestFeedCards() {
        FeedCardRequest request = new FeedCardRequest(getActivity(), getLoaderManager(), new FeedCardCallbacks()) {

            private File cacheFile;

            @Override
            public File cacheResponseFile() {
                cacheFile = new File(
                        AppContext.getContext().getCacheDir(), feedCardCacheFilename());
                return cacheFile;
            }

            @Override
            public boolean isNeedCache() {
                return true;
            }
        };
        request.perform();
    }

    /**
     * Looks only in the memory cache, trying the large image first and then the small one. If
     * neither is loaded, the app icon is used, so the share thumbnail is never null.
     */
    private Bitmap loadShareBitmap(PostInfo postInfo) {
        Bitmap shareBitmap = PaImageCache.getInstance().preLoadBitmapFromMemory(
                new String[]{postInfo.getImageLarge(), postInfo.getImageSmall()});
        if (shareBitmap == null) {
            BitmapDrawable defaultLogo = (BitmapDrawable) AppContext.getDrawable(R.drawable.papa_icon);
            shareBitmap = defaultLogo.getBitmap();
        }
        return shareBitmap;
    }

    /**
     * A positive value moves the bar's contents up, pushing it out under the top bar. A value of 0
     * shows it in full.
     */
    private void scrollHeaderTo(int scrollY) {
        infoLayout.scrollTo(0, scrollY);
    }

    /**
     * Runs only when attached, visible, given a non-empty list and no dialog is showing. The
     * dialog object is built once. Later calls run builder.create() and clearSelection() on the
     * existing builder and show the same dialog again, so the new dataList is not passed in again.
     */
    private void showRecommendDialog(List<RecommendRegisterInfo> dataList) {

        if (getActivity() != null && getUserVisibleHint() && !CollectionUtils.isEmpty(dataList)
                && (recommendDialog == null || !recommendDialog.isShowing())) {
            if (recommendDialog == null) {
                recommendDialogBuilder = new RegisterRecommendDialogBuilder(this, dataList);
                recommendDialogBuilder.setFetchListener(this);
                recommendDialog = recommendDialogBuilder.create();
                // loadRecommend hides the load-more view. On an ordinary dismiss it is shown
                // again. When the builder marked the dialog as closed, the flag is reset and the
                // view stays hidden.
                recommendDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (recommendDialogBuilder.isClose()) {
                            recommendDialogBuilder.setClose(false);
                        } else {
                            pullToRefreshListView.showLoadMoreView(true);
                        }
                    }
                });
            } else {
                recommendDialogBuilder.create();
                recommendDialogBuilder.clearSelection();
            }
            if (recommendDialog != null && !recommendDialog.isShowing()) {
                recommendDialog.show();
            }
        }
    }

    /**
     * Expects a TYPE_POST holder whose object is a FeedInfo with an author and a post. The views
     * are looked up again on every call. It is called repeatedly from onScroll while the bar is
     * visible.
     */
    private void bindHeaderInfo(ModeHolder modeHolder) {
        avatarView = (CircleImageView) infoLayout.findViewById(R.id.user_avatar);
        usernameView = (TextView) infoLayout
                .findViewById(R.id.username);
        likeDescriptionView = (TextView) infoLayout
                .findViewById(R.id.like_description);
        separatorView = (ViewGroup) infoLayout
                .findViewById(R.id.separator);

        createTimeView = (TextView) infoLayout
                .findViewById(R.id.create_time);
        channelView = (TextView) infoLayout
                .findViewById(R.id.channel);
        FeedInfo feedInfo = (FeedInfo) modeHolder.getObject();
        final UserInfo user = feedInfo.getAuthor();
        final String avatar = user.avatarSmall();
        final String username = user.getName();
        final String time = Utils.formatTime(feedInfo.getCreateTime());
        View.OnClickListener onUserActionListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getUserLinkClickListener().onClick(user);
                AnalyticsManager.getAnalyticsLogger().logOnClick(TimelineFragment.this, "c_avatar");
            }
        };

        avatarView.setUrl(avatar);
        usernameView.setText(username);

        avatarView.setOnClickListener(onUserActionListener);
        usernameView.setOnClickListener(onUserActionListener);

        createTimeView.setText(time);
        likeDescriptionView.setVisibility(View.GONE);
        likeDescriptionView.setText("");
        separatorView.setVisibility(View.GONE);

        // The channel label prefers the post's refer text and falls back to the first tag. For
        // example, an empty refer with tags [music, live] shows "music", and with no tags the
        // label is cleared.
        PostInfo postInfo = feedInfo.getPost();
        List<TagInfo> tagInfos = postInfo.getTagList();
        String channel = null;
        if (!TextUtils.isEmpty(postInfo.getRefer())) {
            channel = postInfo.getRefer();
        } else if (!CollectionUtils.isEmpty(tagInfos)) {
            channel = tagInfos.get(0).getTag();
        }
        if (TextUtils.isEmpty(channel)) {
            channelView.setText("");
        } else {
            final TagInfo channelInfo = new TagInfo(channel);
            channelView.setText(channel);
            channelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getChannelLinkClickListener().onClick(channelInfo, -1);
                    AnalyticsManager.getAnalyticsLogger().logOnClick(TimelineFragment.this, "c_refer");
                }
            });

        }
    }

    /**
     * Matches the number of row views to the number of ready pending posts, adding or removing
     * rows, then rebinds every row by index. For example, 1 row and 3 posts gives diff 2, so two
     * rows are added and all three are bound. It returns early while the layout does not exist
     * yet, before addListHeaders has run.
     */
    private void updatePendingPosts(boolean needPlaceToTopAfterRemove) {

        if (pendingPostLayout == null) {
            return;
        }

        ListView listView = pullToRefreshListView.getRefreshableView();
        if (!headerAdded) {
            headerAdded = true;
            listView.addHeaderView(pendingPostLayout, null, false);
        }

        // The flag is passed both to the service when fetching the list and to every bindView
        // call.
        List<PendingPost> pendingPost = PendingPostService.getReadyPendingPostList(needPlaceToTopAfterRemove);
        int childCount = pendingPostLayout.getChildCount();
        if (CollectionUtils.isEmpty(pendingPost)) {
            if (childCount > 0) {
                pendingPostLayout.removeAllViews();
            }

        } else {
            int size = pendingPost.size();
            int diff = size - childCount;

            if (diff > 0) {
                for (int i = 0; i < diff; i++) {
                    View v = PendingPostRowAdapter.createView(pendingPostLayout);
                    pendingPostLayout.addView(v);
                }
            } else if (diff < 0) {
                // Removes -diff rows starting at index size - 1. With 3 rows and 1 post that is
                // removeViews(0, 2), which leaves one row to rebind.
                pendingPostLayout.removeViews(size - 1, -diff);
            }
            int updated = pendingPostLayout.getChildCount();
            if (updated > 0) {
                for (int i = 0; i < updated; i++) {
                    View v = pendingPostLayout.getChildAt(i);
                    PendingPostRowAdapter.bindView(v, pendingPost.get(i), this, needPlaceToTopAfterRemove);
                }
            }
        }
    }

    private String feedCardCacheFilename() {
        return FEEDCARD_CACHE_FILENAME;
    }

    /**
     * The variant used after new posts and after loads: the rows are bound with true.
     */
    final void showReadyPendingPosts() {
        updatePendingPosts(true);
    }

    private void showInfoLayout() {
        infoLayout.setVisibility(View.VISIBLE);
    }

    private void hideInfoLayout() {
        infoLayout.setVisibility(View.GONE);
    }

    /**
     * The transaction id is the type followed by the current milliseconds, for example "music"
     * plus the millis. A null type gives only the millis.
     */
    private String generateTransactionId(String type) {
        StringBuilder transaction = new StringBuilder();
        if (type == null) {
            transaction.append(System.currentTimeMillis());
        } else {
            transaction.append(type).append(System.currentTimeMillis());
        }
        return transaction.toString();
    }

    /**
     * Reached through a HANDLE_FLAG_PLACE_PENDING_POST message. The bundle's key looks up a
     * successfully posted feed in the service's static map. If found, it is added to the adapter
     * as a fake item. The pending rows are redrawn in every case, even for a null bundle.
     */
    private void handlePendingPostBundle(Bundle bundle) {

        String key = null;
        if (bundle != null) {
            key = bundle.getString("me.papa.PendingPostService.INTENT_EXTRA_PENDING_POST");
        }
        FeedInfo feedInfo = null;
        if (!TextUtils.isEmpty(key)) {
            feedInfo = PendingPostService.sSuccessFeedMap.get(key);
        }

        if (feedInfo != null) {
            getTimelineAdapter().addFakeItem(feedInfo);
            getTimelineAdapter().notifyDataSetChanged();
        }
        updatePendingPosts(false);
    }

    public static boolean isNeedScrollToTop() {
        return needScrollToTop;
    }

    /**
     * A null bundle leaves the arguments unset, so onResume then finds no clear-temp argument.
     */
    public static TimelineFragment newInstance(Bundle bundle) {
        TimelineFragment fragment = new TimelineFragment();
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    public static void setNeedScrollToTop(boolean needScrollToTop) {
        TimelineFragment.needScrollToTop = needScrollToTop;
    }

    /**
     * Notifies the fetch listener the same way onListFetched does. It is called once the disk
     * cache is shown.
     */
    @Override
    protected void onCacheFetched() {
        if (fetchListener != null) {
            fetchListener.onFetch();
        }
    }

    /**
     * An invalid cache starts a full network request instead. A valid one restores the items, the
     * cursor, the has-more flag and the timestamp, then shows pending rows and the load-more
     * state.
     */
    @Override
    protected void onDiskCacheLoaded(DiskCache cache) {
        if (!isCacheValid(cache)) {
            constructAndPerformRequest(true, false);
        } else {
            List<FeedInfo> list = cache.getResponse().getLooseListResponse().getList();
            getTimelineAdapter().addFeedItem(list);
            setNextCursorId(cache.getResponse().getLooseListResponse().getNextCursorId());
            setNeedLoadMore(cache.getResponse().getLooseListResponse().getHasMore());
            setRequestTimeStamp(cache.getResponse().getTimestamp());
            showReadyPendingPosts();
            getTimelineAdapter().notifyDataSetChanged();
            onCacheFetched();
            pullToRefreshListView.showLoadMoreView(isNeedLoadMore());
            // A stored id of "0" means no newest id has been saved yet. In that case the first
            // cached feed's id becomes the baseline that onRequestSuccess compares against to pick
            // a sound.
            if (Preferences.getInstance().getLatestFeedId().equals("0")) {
                saveLatestFeed(list.get(0).getId());
            }
        }
    }

    /**
     * Returns null when detached, when there is no cache filename, or when the timeline file is
     * missing. Cached feed cards are read first and handed to the adapter through handler.post, so
     * the adapter change runs on the handler's thread rather than inside this call.
     */
    @Override
    protected BaseListResponse<FeedInfo> loadCachedResponse() {
        File file = null;
        String cacheFilename = getCacheFilename();
        if (getActivity() != null && !TextUtils.isEmpty(cacheFilename)) {
            file = new File(AppContext.getContext().getCacheDir(), getCacheFilename());
            File cardFile = new File(
                    AppContext.getContext().getCacheDir(), feedCardCacheFilename());
            if (cardFile != null && cardFile.exists()) {
                BaseListResponse<FeedCardInfo> response = FeedCardInfo.loadSerializedList(cardFile);
                if (response != null && response.getLooseListResponse() != null
                        && !CollectionUtils.isEmpty(response.getLooseListResponse().getList())) {
                    final List<FeedCardInfo> feedCards = response.getLooseListResponse().getList();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            getTimelineAdapter().addFeedCards(feedCards);
                        }
                    });
                }
            }

            if (file != null && file.exists()) {
                return FeedInfo.loadSerializedList(file, getSimpleName());
            }
        }
        return null;
    }

    /**
     * Only for logged-in users. It returns early when detached or while the list is already
     * loading. Offline, it shows a toast and resets the pull view so the refresh spinner stops.
     * The callbacks and the request are created once and then reused with the new clearOnAdd
     * value.
     */
    @Override
    protected void constructAndPerformRequest(boolean clearOnAdd, boolean needCache) {
        AuthHelper authService = AuthHelper.getInstance();
        if (authService.isLogined()) {
            if (getActivity() == null) {
                Log.d(getSimpleName(), "Fragment not attached to Activity");
                return;
            }

            if (listLoading) {
                Log.d(getSimpleName(), "Is loading already set, not performing request");
                return;
            }

            if (!NetworkUtil.hasConnection()) {
                Toaster.toastLong(R.string.error_network_unknown);
                if (pullToRefreshListView != null) {
                    pullToRefreshListView.reset();
                }
                return;
            }

            if (requestCallbacks == null) {
                requestCallbacks = getRequestCallbacks();
            }

            if (feedRequest == null) {
                feedRequest = makeRequest(requestCallbacks);
            }
            // Taken before the request runs, because onRequestSuccess clears the adapter and then
            // needs to know whether a fake item had been there.
            hasFakeItem = getTimelineAdapter().hasFakeItem();
            feedRequest.setClearOnAdd(clearOnAdd);
            // The cache flag is set from clearOnAdd, so caching happens on full refreshes and not
            // on load-more pages.
            feedRequest.setNeedCache(clearOnAdd);
            requestCallbacks.setClearOnAdd(clearOnAdd);
            feedRequest.perform();
        }
    }

    /**
     * For a like click, the preview list is the likes of the feed at that position. Otherwise it
     * is every post-type item in the adapter, in order. Each post gets a listIndex equal to its
     * place among posts, so [card, post, post] gives indices 0 and 1. The extra's from value is
     * copied only to the item whose loop index equals position.
     */
    @Override
    protected void createPreviewList(int from, int position, PostInfo postExtraInfo) {
        if (from == FromType.FROM_LIKE.getValue()) {
            ModeHolder mode = getTimelineAdapter().getItem(position);
            if (mode != null && mode.getType() == TimelineAdapter.ViewType.TYPE_LIKES.getValue()) {
                List<PostInfo> likes = ((FeedInfo) mode.getObject()).getLikes();
                if (!CollectionUtils.isEmpty(likes)) {
                    PostList list = new PostList();
                    for (int i = 0; i < likes.size(); i++) {
                        PostInfo postInfo = likes.get(i);
                        if (position == i && postExtraInfo != null) {
                            postInfo.setFrom(postExtraInfo.getFrom());
                        }
                        list.add(postInfo);
                    }
                    previewListHolder.setPid(getSimpleName());
                    previewListHolder.setPreviewList(list);
                }
            }
        } else {
            List<ModeHolder> list = getTimelineAdapter().getList();
            if (!CollectionUtils.isEmpty(list)) {
                PostList postList = new PostList();
                for (int i = 0; i < list.size(); i++) {
                    ModeHolder modeHolder = list.get(i);
                    if (modeHolder.getType() == TimelineAdapter.ViewType.TYPE_POST.getValue()) {
                        if (modeHolder.getObject() != null) {
                            FeedInfo feedInfo = (FeedInfo) modeHolder.getObject();
                            PostInfo postInfo = feedInfo.getPost();
                            postInfo.setListIndex(postList.size());
                            if (position == i && postExtraInfo != null) {
                                postInfo.setFrom(postExtraInfo.getFrom());
                            }
                            postList.add(postInfo);
                        }
                    }
                }
                previewListHolder.setPid(getSimpleName());
                previewListHolder.setPreviewList(postList);
            }
        }
    }

    @Override
    protected boolean isCacheEnabled() {
        return true;
    }

    /**
     * Only HANDLE_FLAG_PLACE_PENDING_POST is handled here. Every message is still passed to
     * super.handleMessage. onPause removes all queued messages and runnables of this handler.
     */
    @Override
    protected void createHandler() {
        handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case HANDLE_FLAG_PLACE_PENDING_POST:
                        handlePendingPostBundle(msg.getData());
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    /**
     * Fills the play list from the preview list built by createPreviewList, then asks the preload
     * service to save it.
     */
    @Override
    protected void fillPlayList() {
        playListManager.fillWithPreviewList();
        PreloadService.savePlayListService();
    }

    @Override
    protected AbstractAdapter getAdapter() {
        return getTimelineAdapter();
    }

    @Override
    public String getCacheFilename() {
        return TIMELINE_CACHE_FILENAME;
    }

    /**
     * Side effect: marks that a share was started, so the next onResume skips loadRecommend.
     */
    @Override
    public FeedShareClickListener getFeedShareClickListener() {
        feedShareRequested = true;
        return super.getFeedShareClickListener();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_timeline;
    }

    /**
     * Returns a new instance on each call. constructAndPerformRequest keeps only the first one, so
     * one callbacks object serves every feed request of this fragment.
     */
    @Override
    public StreamingRequestCallbacks getRequestCallbacks() {
        return new StreamingRequestCallbacks() {

            // The release sound plays only on a failed full refresh while items are already shown
            // and no audio is playing.
            @Override
            protected void onRequestFail(ApiResponse<FeedListResponse> feedListResponse) {
                ResponseMessage.show(feedListResponse);
                if (isClearOnAdd() && !getTimelineAdapter().isEmpty()
                        && !audioPlayer.isPlaying()
                        && soundPullListener != null) {
                    soundPullListener.playSound(R.raw.release);
                }
                getTimelineAdapter().notifyDataSetChanged();
            }

            // The newest feed id defaults to "0" when the response or its list is missing or
            // empty. If it equals the stored id, the release sound plays. A different non-"0" id
            // plays the refresh sound and is saved. "0" itself plays nothing. For example, stored
            // "42" and new "57" plays refresh and saves "57".
            @Override
            protected void onRequestSuccess(FeedListResponse feedListResponse) {
                String latestFeedId = Preferences.getInstance().getLatestFeedId();
                // A full refresh drops all items first. A fake item is added again only when the
                // pre-request snapshot showed none; otherwise the flag is just reset.
                if (isClearOnAdd()) {
                    getTimelineAdapter().clearItem();
                    if (hasFakeItem) {
                        hasFakeItem = false;
                    } else {
                        getTimelineAdapter().addFakeItem();
                    }
                }
                String newFeedId = "0";
                if (feedListResponse != null) {
                    setRequestTimeStamp(feedListResponse.getTimestamp());
                    LooseListResponse<FeedInfo> dataList = feedListResponse.getLooseListResponse();
                    if (dataList != null) {
                        List<FeedInfo> list = dataList.getList();
                        long time = System.currentTimeMillis();
                        Preferences.getInstance().saveTimelineLastUpdateTime(time);

                        if (!CollectionUtils.isEmpty(list)) {
                            newFeedId = list.get(0).getId();
                            getTimelineAdapter().addFeedItem(list);
                        }
                        setNextCursorId(dataList.getNextCursorId());
                        setNeedLoadMore(dataList.getHasMore());
                    }
                }
                // Only full refreshes clear the unread timeline count and request feed cards
                // again.
                if (isClearOnAdd()) {
                    if (StringUtils.equals(latestFeedId, newFeedId)) {
                        if (!audioPlayer.isPlaying()
                                && soundPullListener != null) {
                            soundPullListener.playSound(R.raw.release);
                        }
                    } else if (!StringUtils.equals(newFeedId, "0")) {
                        if (!audioPlayer.isPlaying()
                                && soundPullListener != null) {
                            soundPullListener.playSound(R.raw.refresh);
                        }
                        saveLatestFeed(newFeedId);
                    }
                    if (fetchListener != null) {
                        fetchListener.clearTimelineCount();
                    }
                    requestFeedCards();
                }

                getTimelineAdapter().notifyDataSetChanged();

                // Reset after the first page, so later load-more responses append instead of
                // clearing.
                setClearOnAdd(false);
                updateEmptyView();
                onListFetched();
                pullToRefreshListView.showLoadMoreView(isNeedLoadMore());
            }

            // Runs when the request ends. It stops the loading state, redraws pending rows with
            // true and closes the pull-to-refresh header.
            @Override
            public void onRequestFinished() {
                finishLoading();
                showReadyPendingPosts();
                pullToRefreshListView.onRefreshComplete();
            }
        };
    }

    /**
     * The difference between the page root's top and the child's top on screen. It is positive
     * once the child's top has moved above the root. For example, a root at y 200 and a child at
     * 150 gives 50.
     */
    public int getScrollY(View singleChild) {
        int[] parentLocation = new int[2];
        pageRoot.getLocationOnScreen(parentLocation);
        int[] childLocation = new int[2];
        singleChild.getLocationOnScreen(childLocation);
        return parentLocation[1] - childLocation[1];
    }

    /** The controller's progress reaches onProgress, which moves the playing row's bar. */
    @Override
    protected boolean needProcessListener() {
        return true;
    }

    /**
     * Each returned listener binds bars through the shared progressBindHelper, the same helper
     * that onProgress updates.
     */
    @Override
    public BindSeekBarListener getSeekBarListener() {
        return new BindSeekBarListener() {
            @Override
            public void bind(ProgressBar progressBar) {
                progressBindHelper.bindAdapterSeekBar(progressBar);
            }
        };
    }

    /**
     * The adapter is created lazily with the current activity on first use, and the same instance
     * is returned afterwards.
     */
    protected TimelineAdapter getTimelineAdapter() {
        if (adapter == null) {
            adapter = new TimelineAdapter(getActivity(), this);
        }
        return adapter;
    }

    /**
     * Adds the pending-post strip through the pull-to-refresh view and marks headerAdded, so
     * updatePendingPosts does not add it a second time.
     */
    @Override
    protected void addListHeaders(LayoutInflater inflater) {
        super.addListHeaders(inflater);
        headerAdded = true;
        pendingPostLayout = new LinearLayout(inflater.getContext());
        pendingPostLayout.setOrientation(LinearLayout.VERTICAL);
        pullToRefreshListView.addHeaderView(pendingPostLayout, null, false);
    }

    protected void saveLatestFeed(String id) {
        Preferences.getInstance().saveLatestFeedId(id);
    }

    @Override
    public boolean isEnableAnalytics() {
        return true;
    }

    @Override
    public boolean isInViewPager() {
        return true;
    }

    @Override
    public boolean isNeedCreatePlayList() {
        return true;
    }

    @Override
    protected boolean isRefreshEnabled() {
        return true;
    }

    /**
     * Runs only for a logged-in user with a known current user and loaded ApiConstants whose
     * following count is below the guide threshold. For example, following 3 with a threshold of 5
     * starts the request and hides the load-more view.
     */
    public void loadRecommend() {
        AuthHelper authService = AuthHelper.getInstance();
        if (authService != null && authService.isLogined() && authService.getCurrentUser() != null
                && apiConstants != null
                && authService.getCurrentUser().getFollowingCount() < apiConstants.getGuide_point_num()) {
            requestRecommendList();

            if (pullToRefreshListView != null) {
                pullToRefreshListView.showLoadMoreView(false);
            }
            updateEmptyView();
        }
    }

    @Override
    protected void notifyAdapterChanged() {
        getTimelineAdapter().notifyDataSetChanged();
    }

    /**
     * Reaching the end of the list is one of the triggers for the recommendation check.
     */
    @Override
    protected void onListEnd() {
        loadRecommend();
    }

    /**
     * Opens the login screen and sets loginClicked, so the next onResume reloads the whole page.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_button:
                if (getActivity() != null) {
                    LoginRegisterActivity.showUp(getActivity());
                    loginClicked = true;
                }
                break;
        }
    }

    /**
     * The WeChat helper and the server constants are set up once per fragment. loadRecommend needs
     * apiConstants to be non-null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wechatApiUtil = new WechatApiUtil(this);
        apiConstants = ApiConstants.getApiConstants();
    }

    /**
     * pullToRefreshListView and noResultView are assigned before super.onCreateView runs. The
     * remaining views are looked up after it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getLayoutResource(), container, false);
        pullToRefreshListView = (PullToRefreshListView) v.findViewById(R.id.list);
        noResultView = (TextView) v.findViewById(R.id.no_result);
        super.onCreateView(inflater, container, savedInstanceState);
        pageRoot = (ViewGroup) v.findViewById(R.id.page_root);
        infoLayout = (ViewGroup) v.findViewById(R.id.info_layout);
        unloginLayout = (ViewGroup) v.findViewById(R.id.unlogin_layout);
        loginButton = (TextView) v.findViewById(R.id.login_button);
        // The touch listener only restyles the button and returns false, so the click listener
        // still fires.
        loginButton.setOnTouchListener(this);
        loginButton.setOnClickListener(this);
        return v;
    }

    /**
     * Cancels every pending post held by the service when this fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        PendingPostService.cancelAllPendingPost();
    }

    /**
     * Called when the recommendation dialog finishes its own fetch. It starts a full timeline
     * refresh.
     */
    @Override
    public void onFetchFinished() {
        constructAndPerformRequest(true, false);
    }

    /**
     * Undoes onResume. Dismissing the dialog, unregistering both receivers, clearing the
     * unread-count listener and removing all handler callbacks stop events from updating the list
     * while paused. One unregister call removes both filters of pendingPostReceiver.
     */
    @Override
    public void onPause() {
        super.onPause();
        dismissRecommendDialog();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(pendingPostReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
        MySqlLiteDataBase.getInstance().setUnReadColumnCountChangeListener(null);
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Shared between onProgress and the seek bar listeners, so progress reaches the bar of the
     * bound row.
     */
    private ProgressBindHelper progressBindHelper = new ProgressBindHelper();

    /**
     * Each progress update is posted to the handler, so the bar is moved on the handler's thread.
     * onPause drops updates that are still queued.
     */
    @Override
    public void onProgress(final AudioInfo audioInfo, final int progress) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressBindHelper.onProgress(audioInfo, progress);
            }
        });
    }

    /**
     * Logged out, the adapter is emptied and the login layout replaces the list. Logged in, it
     * registers the receivers, consumes the scroll-to-top and removed-post requests, and decides
     * whether the pending rows are drawn with clear-temp.
     */
    @Override
    public void onResume() {
        super.onResume();
        AuthHelper authService = AuthHelper.getInstance();
        if (authService.isLogined()) {
            pullToRefreshListView.setVisibility(View.VISIBLE);
            unloginLayout.setVisibility(View.GONE);
            LocalBroadcastManager.getInstance(getActivity())
                    .registerReceiver(pendingPostReceiver, new IntentFilter("me.papa.PendingPostService.INTENT_ACTION_POST_SUCCESS"));
            LocalBroadcastManager.getInstance(getActivity())
                    .registerReceiver(pendingPostReceiver, new IntentFilter("me.papa.PendingPostService.INTENT_ACTION_NEW_POST"));

            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver,
                    new IntentFilter("me.papa.fragment.HomeHolderFragment.HOME_HOLDER_REFRESH_LIST"));
            if (isNeedScrollToTop()) {
                selectListTop();
                setNeedScrollToTop(false);
            }

            updateRemovedView();
            boolean clearTemp = false;
            // clearTemp is true on the first creation or after a login. An
            // ARGUMENTS_KEY_EXTRA_CLEAR_TEMP argument overrides it and is removed, so the override
            // applies to one resume only.
            if (isFirstCreated() || loginClicked) {
                clearTemp = true;
            }
            Bundle argumens = getArguments();
            if (argumens != null && argumens.containsKey(ARGUMENTS_KEY_EXTRA_CLEAR_TEMP)) {
                clearTemp = argumens.getBoolean(ARGUMENTS_KEY_EXTRA_CLEAR_TEMP, clearTemp);
                argumens.remove(ARGUMENTS_KEY_EXTRA_CLEAR_TEMP);
            }
            if (feedShareRequested) {
                feedShareRequested = false;
            } else {
                loadRecommend();
            }
            // After a login the whole page is reloaded. Otherwise a full request runs only if
            // either global refresh flag is set. Both flags are cleared afterwards either way.
            if (loginClicked) {
                loginClicked = false;
                feedAdCreateView();
                loadData();

            } else if (Variables.isTimelineNeedRefresh() || Variables.isFollowNeedRefresh()) {
                constructAndPerformRequest(true, false);
            }
            Variables.setTimelineNeedRefresh(false);
            Variables.setFollowNeedRefresh(false);
            updatePendingPosts(clearTemp);
            hideKeyboard();
        } else {
            getTimelineAdapter().clearItem();
            getTimelineAdapter().notifyDataSetChanged();
            pullToRefreshListView.setVisibility(View.GONE);
            unloginLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Boolean argument that overrides clearTemp for one onResume.
     */
    public static final String ARGUMENTS_KEY_EXTRA_CLEAR_TEMP = "me.papa.fragment.ARGUMENTS_KEY_EXTRA_CLEAR_TEMP";

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Maps the list position to an adapter index by subtracting the header count. For example,
        // with 2 headers and first visible position 3, this reads adapter item 1.
        View firstChild = view.getChildAt(0);
        int scrollY = getScrollY(firstChild);
        int firstChildHeight = firstChild.getHeight();
        int topBarHeight = ViewUtils.getDimenPx(R.dimen.top_bar_height);
        int firstItemIndex = firstVisibleItem - getListHeaderViewsCount();
        ModeHolder mode = getTimelineAdapter().getItem(firstItemIndex);
        // The info bar of the first visible post sticks under the top bar and is pushed out as the post scrolls away
        if (scrollY >= firstChildHeight) {
            hideInfoLayout();
        } else if (scrollY < firstChildHeight && scrollY >= firstChildHeight - topBarHeight
                && infoLayout.getVisibility() == View.VISIBLE) {
            // For example, with a 600 px first child and a 100 px top bar: scrollY 650 hides the
            // bar, and scrollY 550 lands in the last 100 px, which binds the post and scrolls the
            // bar up by 550 - 600 + 100 = 50. This band applies only while the bar is already
            // visible. A hidden bar falls through to the next branch.
            if (mode != null && mode.getType() == TimelineAdapter.ViewType.TYPE_POST.getValue()) {
                bindHeaderInfo(mode);
                scrollHeaderTo(scrollY - firstChildHeight + topBarHeight);
            } else {
                hideInfoLayout();
            }
        } else if (scrollY >= 0) {
            // In the upper part of the child, such as scrollY 200, the bar is reset to offset 0
            // and shown again for a post, or stays hidden for cards and likes. A negative scrollY
            // hides it.
            infoLayout.scrollTo(0, 0);
            infoLayout.setVisibility(View.GONE);
            if (mode != null && mode.getType() == TimelineAdapter.ViewType.TYPE_POST.getValue()) {
                bindHeaderInfo(mode);
                showInfoLayout();
            }
        } else {
            hideInfoLayout();
        }
    }

    @Override
    public void onShareInvalid() {
    }

    /**
     * Switches the login button between its pressed and normal look on down and up. It returns
     * false so the click still reaches onClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        switch (v.getId()) {
            case R.id.login_button:
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    loginButton.setTextColor(AppContext.getColor(R.color.login_fade_white));
                    loginButton.setBackgroundResource(R.drawable.white_round_rect_pressed);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    loginButton.setTextColor(AppContext.getColor(R.color.white));
                    loginButton.setBackgroundResource(R.drawable.white_round_rect_normal);
                }
                break;
        }
        return false;
    }

    @Override
    protected int getTopAdLayoutResource() {
        return R.layout.layout_timeline_top_ad;
    }

    /**
     * Removes the pending strip from the ListView and clears headerAdded, so the next
     * updatePendingPosts adds it back.
     */
    public void removePendingPostHeader() {
        if (pullToRefreshListView != null) {
            headerAdded = false;
            ListView listView = pullToRefreshListView.getRefreshableView();
            listView.removeHeaderView(pendingPostLayout);
        }
    }

    /**
     * Becoming visible checks for recommendations, and becoming hidden dismisses the dialog, so it
     * is never left open on a page that is not shown.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            loadRecommend();
        } else {
            dismissRecommendDialog();
        }
    }

    /**
     * Uses sharePost, which one of the share methods below must set first. A post with audio is
     * sent as a music object with its audio URL, otherwise as a webpage link, and the type becomes
     * the transaction id prefix. Timeline and friend shares log different count codes and go to
     * different scenes.
     */
    @Override
    public void shareToWechat(boolean logToCircle) {
        if (sharePost != null) {

            WXMediaMessage msg = new WXMediaMessage();
            String title = sharePost.getTitle();
            String caption = sharePost.getCaption();
            String type = "webpage";
            if (sharePost.isAudioAvailable()) {
                WXMusicObject obj = new WXMusicObject();
                obj.musicUrl = sharePost.getPostWeixinAudioUrl();
                msg.mediaObject = obj;
                type = "music";
            } else {
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = sharePost.getPostUrl();
                msg.mediaObject = webpage;
            }

            msg.title = AppContext.getString(R.string.share_wechat_post_title);

            // The description is the title, a space, and the caption (a null caption becomes
            // empty). For example, title "Rain" with no caption gives "Rain ". Text over 150 chars
            // keeps the first 149 plus an ellipsis, 150 in total. An empty result leaves the
            // description unset.
            if (TextUtils.isEmpty(title)) {
                if (TextUtils.isEmpty(caption)) {
                    caption = "";
                }
            } else {
                caption = title + " " + (caption == null ? "" : caption);
            }
            if (caption.length() > 150) {
                caption = caption.substring(0, 149) + "\u2026";
            }
            if (!TextUtils.isEmpty(caption)) {
                msg.description = caption;
            }

            if (logToCircle) {
                GatherUtil.saveCountLog(200);
            } else {
                GatherUtil.saveCountLog(201);
            }

            // The thumbnail is the cached post image or the app icon, resized to 100 by 100 before
            // conversion to bytes.
            Bitmap shareBitmap = loadShareBitmap(sharePost);

            shareBitmap = BitmapUtil.resizeBitmap(shareBitmap, 100, 100);
            byte[] thumbData = BitmapUtil.bmpToByteArray(shareBitmap, false);
            msg.thumbData = thumbData;
            SendMessageToWX.Req resp = new SendMessageToWX.Req();
            resp.transaction = generateTransactionId(type);
            resp.message = msg;
            resp.scene = logToCircle ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
            wechatApiUtil.sendReq(resp);
        }
    }

    /**
     * Looks up a successfully posted feed by key in the service's static map. Its post is stored
     * in sharePost first, because shareToWechat reads it there.
     */
    public void shareToWechatCircle(String key) {
        FeedInfo feedInfo = PendingPostService.sSuccessFeedMap.get(key);
        PostInfo postInfo = feedInfo.getPost();
        if (postInfo != null) {
            sharePost = postInfo;
            wechatApiUtil.shareToWechatCircle(getActivity());
            AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_more_wechatcircle");
        }
    }

    /**
     * Same as the circle variant, but starts a friend share and logs a different click event.
     */
    public void shareToWechatFriend(String key) {
        FeedInfo feedInfo = PendingPostService.sSuccessFeedMap.get(key);
        PostInfo postInfo = feedInfo.getPost();
        if (postInfo != null) {
            sharePost = postInfo;
            wechatApiUtil.shareToWechatFriend(getActivity());
            AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_more_wechatfriend");
        }
    }

    /**
     * Gets a post id from Variables. When it matches a post in the adapter, that post is deleted
     * from the store and its row removed. The index counts every item, cards and likes included,
     * so it is the adapter position. For example, [card, post A, post B] with B's id gives index
     * 2.
     */
    public void updateRemovedView() {
        String postId = Variables.takeNeedRemovePostId();
        boolean needRemove = false;
        if (!TextUtils.isEmpty(postId)) {
            needRemove = true;
        }
        if (needRemove) {
            List<ModeHolder> list = getTimelineAdapter().getList();
            if (!CollectionUtils.isEmpty(list)) {
                int index = -1;
                PostInfo removePostInfo = null;
                boolean found = false;
                for (ModeHolder info : list) {
                    if (info.getType() == TimelineAdapter.ViewType.TYPE_CARD.getValue()
                            || info.getType() == TimelineAdapter.ViewType.TYPE_LIKES.getValue()) {
                        index++;
                    } else {
                        index++;
                        FeedInfo feedInfo = (FeedInfo) info.getObject();
                        if (needRemove && feedInfo != null && StringUtils.equals(feedInfo.getPost().getId(), postId)) {
                            removePostInfo = feedInfo.getPost();
                            found = true;
                            break;
                        }

                    }
                }
                // Nothing is removed when no post matches
                if (!found) {
                    index = -1;
                }
                if (index >= 0) {
                    postStore.delete(removePostInfo);
                    getTimelineAdapter().removeItem(index);
                    getTimelineAdapter().notifyDataSetChanged();
                    updateEmptyView();
                    // Removing the first item makes the next feed the newest, so the stored latest
                    // id follows it and the next refresh compares against the right id.
                    if (index == 0) {
                        Preferences.getInstance().saveLatestFeedId(getTimelineAdapter().getFirstFeedId());
                    }
                    onListItemRemoved();
                }
            }
        }
    }

    /**
     * Calls the same fetch-listener notification as onCacheFetched. onRequestSuccess calls it
     * after a network page is shown.
     */
    @Override
    protected void onListFetched() {
        if (fetchListener != null) {
            fetchListener.onFetch();
        }
    }

    /**
     * Passes a non-null list to showRecommendDialog, which ignores empty ones. Its start and
     * finish callbacks flip the loading flag that blocks overlapping requests.
     */
    private class RecommendCallbacks extends AbstractStreamingApiCallbacks<BaseListResponse<RecommendRegisterInfo>> {

        @Override
        protected void onRequestSuccess(BaseListResponse<RecommendRegisterInfo> talentCelebrityListResponse) {

            if (talentCelebrityListResponse != null) {
                LooseListResponse<RecommendRegisterInfo> dataList = talentCelebrityListResponse.getLooseListResponse();
                if (dataList != null) {
                    List<RecommendRegisterInfo> tempList = dataList.getList();
                    showRecommendDialog(tempList);
                }
            }
        }

        @Override
        public void onRequestFinished() {
            toggleRecommendLoading();
        }

        @Override
        public void onRequestStart() {

            toggleRecommendLoading();
        }

    }

    /**
     * A successful response replaces all feed cards. An empty or missing list leaves none. A
     * failure keeps the current cards and only redraws.
     */
    private class FeedCardCallbacks extends AbstractApiCallbacks<BaseListResponse<FeedCardInfo>> {

        @Override
        protected void onRequestFail(ApiResponse<BaseListResponse<FeedCardInfo>> baseListResponseApiResponse) {

            getTimelineAdapter().notifyDataSetChanged();
        }

        @Override
        protected void onRequestSuccess(BaseListResponse<FeedCardInfo> response) {
            getTimelineAdapter().clearFeedCards();
            if (response != null && response.getLooseListResponse() != null
                    && !CollectionUtils.isEmpty(response.getLooseListResponse().getList())) {
                getTimelineAdapter().addFeedCards(response.getLooseListResponse().getList());
            }

            getTimelineAdapter().notifyDataSetChanged();
        }

    }
}
