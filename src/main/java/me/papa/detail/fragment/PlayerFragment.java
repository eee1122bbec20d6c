/*
 * Runs the full-screen player for one post inside a pager of posts, with play and pause, a seek
 * bar, previous and next buttons, play mode, favor, comment, share and offline download. onCreate
 * looks the post up in FeedStore or starts a FetchLocalPostTask, then asks the server for the post
 * detail; onFetchSuccess swaps in the fetched post and redraws. A page change travels from
 * onPageSelected through a delayed 1001 message to handlePageMessage, onCurrentItemChanged and
 * updateCurrentPost, which replace post, currentAudio and author and start a new fetch. Playback
 * callbacks from the media controller move the seek bar through the shared ProgressUpdater on the
 * handler. Offline state is read off the main thread by OfflineStateLoader and followed by one
 * listener per shown post.
 */
package me.papa.detail.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.Preferences;
import me.papa.R;
import me.papa.Variables;
import me.papa.activity.LoginRegisterActivity;
import me.papa.activity.SidebarFragmentActivity;
import me.papa.analytics.AnalyticsManager;
import me.papa.api.HttpResponseCode;
import me.papa.audio.AudioProgressStore;
import me.papa.cache.PaAsyncTask;
import me.papa.cache.PaImageCache;
import me.papa.controller.OfflineController;
import me.papa.controller.PlayListController;
import me.papa.database.MySqlLiteDataBase;
import me.papa.detail.callbacks.PostInfoCallbacks;
import me.papa.detail.enums.FromType;
import me.papa.api.request.PostDetailRequest;
import me.papa.enumeration.OfflineState;
import me.papa.enumeration.PlayMode;
import me.papa.fragment.BaseFragment;
import me.papa.fragment.PlayListFragment;
import me.papa.home.activity.HomeActivity;
import me.papa.listener.OnInterceptKeyListener;
import me.papa.listener.PhotoPagerListener;
import me.papa.model.AudioInfo;
import me.papa.model.AudioOfflineInfo;
import me.papa.model.FeedInfo;
import me.papa.model.PostDetailInfo;
import me.papa.model.PostInfo;
import me.papa.model.TagInfo;
import me.papa.model.UserInfo;
import me.papa.service.AudioService;
import me.papa.service.AuthHelper;
import me.papa.store.FeedStore;
import me.papa.task.FetchLocalPostTask;
import me.papa.task.FullMaskTask;
import me.papa.task.XiamiSongTask;
import me.papa.utils.AudioHelper;
import me.papa.utils.CollectionUtils;
import me.papa.utils.FragmentUtils;
import me.papa.utils.NetworkUtil;
import me.papa.utils.NumberUtils;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;
import me.papa.utils.ViewUtils;
import me.papa.widget.dialog.LikeDialog;
import me.papa.widget.dialog.PapaDialogBuilder;
import me.papa.widget.image.PaImageView;
import me.papa.widget.pager.PhotoPager;
import me.papa.widget.player.AudioPlayButton;

/**
 * Screen for the post at currentIndex; post, currentAudio, author and feedInfo always describe the
 * page the pager shows, and most views are redrawn from them by refreshContent.
 */
public class PlayerFragment extends BaseFragment implements SeekBar.OnSeekBarChangeListener,
        PostInfoCallbacks.PostFetchListener, OnInterceptKeyListener, PhotoPagerListener,
        FetchLocalPostTask.FetchLocalPostListener, PaImageView.OnLoadListener {
    public static final String ARGUMENT_EXTRA_FEED_TYPE = "me.papa.fragment.ARGUMENT_EXTRA_FEED_TYPE";
    public static final String ARGUMENT_EXTRA_FROM = "me.papa.fragment.ARGUMENT_EXTRA_FROM";
    public static final String ARGUMENT_EXTRA_PREVIEW_INDEX = "me.papa.fragment.ARGUMENT_EXTRA_PREVIEW_INDEX";
    /**
     * onCreate sets this key to true in the fragment's own arguments, so anything reading those
     * arguments must use this exact key string.
     */
    public static final String ARGUMENT_EXTRA_FROM_CREATE = "me.papa.fragment.ARGUMENT_EXTRA_PLAYLIST_IS_FIRST";
    public static final String ARGUMENT_EXTRA_PID = "me.papa.fragment.ARGUMENT_EXTRA_PID";
    public static final String ARGUMENT_EXTRA_POST_ID = "me.papa.fragment.ARGUMENT_EXTRA_POST_ID";
    public static final String ARGUMENT_EXTRA_AUTO_PLAYER_PAUSE = "me.papa.fragment.ARGUMENT_EXTRA_AUTO_PLAYER_PAUSE";
    public static final String ARGUMENT_EXTRA_LIST_INDEX = "me.papa.fragment.ARGUMENT_EXTRA_LIST_INDEX";

    //播放音乐按钮
    private AudioPlayButton audioPlayButton;
    //上一首和下一首按钮
    private ImageView playNextView, playPreviousView;
    private ImageView downloadView, playModeView;
    /**
     * Feed entry of the shown post, from FeedStore or the local fetch, replaced by the stored
     * entry after each successful detail fetch.
     */
    private FeedInfo feedInfo;
    /**
     * Set to feedInfo in applyFeedInfo and updateCurrentPost but not in onFetchSuccess, so after a
     * fetch it can still hold the entry as first loaded; it goes to the favor listener next to
     * feedInfo.
     */
    private FeedInfo feedSnapshot;
    private TextView favorView, commentView, shareView;
    private View playListButton;
    private RelativeLayout photoLayout;
    private PhotoPager photoPager;
    //播放进度条
    private SeekBar seekBar;
    //当前播放歌曲条目
    private PostInfo post;
    //标题条对象
    private TextView titleView;
    private TextView detailView;
    private ViewGroup bottomLayout;
    private ViewGroup pageRoot;
    private ViewGroup backView;
    //音乐播放位置
    private TextView pastTimeView;
    //歌曲总时长
    private TextView durationView;
    private String postId;
    private String pid;
    private String refer;
    private int fromType;
    /**
     * One instance, filled again by each onProgress call before it is posted to the handler.
     */
    private ProgressUpdater progressUpdater = new ProgressUpdater();
    private ViewGroup durationLayout;
    /**
     * Large image URL the mask was last built from, so a repeated load of the same image doesn't
     * start another FullMaskTask.
     */
    private String loadedImageUrl;
    private boolean fromNotification;
    /**
     * Set once the photo and bottom areas are sized, so adjustPhotoLayout does its work once per
     * fragment instance.
     */
    private boolean layoutAdjusted;
    /**
     * Posts behind the pager, or null when a single post is shown; parseArguments takes it from
     * the preview controller or the play list controller.
     */
    private List<PostInfo> postList;
    /**
     * Index into postList and pager position of the shown post; it also goes back to the caller in
     * finishWithResult and is stored in the arguments.
     */
    private int currentIndex;
    /**
     * Cached result of isCurrentAudioAvailable; updatePlayButton reads it to enable or disable the
     * play controls.
     */
    private boolean audioAvailable = true;
    private UserInfo author;
    private AudioInfo currentAudio;
    private ViewStub guideStub;
    private boolean guideInflated;
    /**
     * Set by the share click and cleared in onResume, which then hides the keyboard 500 ms later
     * through message 1008.
     */
    private boolean sharing;
    private boolean fromOffline;
    /**
     * Passed to photoPager.setNeedResetAdapter each time the pager data is set.
     */
    private boolean updateAfterFetch;
    /**
     * Position where the current drag began; onProgressChanged keeps the service out of
     * forward-only mode while the thumb is below it.
     */
    private int seekProgress;
    /**
     * Last pager scroll state; a settled page change isn't acted on while the user is still
     * dragging.
     */
    private int pageScrollState = ViewPager.SCROLL_STATE_IDLE;
    /**
     * Last mask task started; an unfinished one is cancelled before a new one starts, and its
     * bitmap is cached for the play list screen.
     */
    private FullMaskTask maskTask;
    /**
     * The one offline listener registered for the shown post; registerOfflineListener replaces it
     * and onDestroy removes it.
     */
    private OfflineController.OnStateChangeListener offlineListener;

    protected boolean shouldRetainState() {
        return true;
    }

    protected boolean isBackEnabled() {
        return true;
    }

    /**
     * The player follows the playing post (onProgress, onStartPlay), so it takes the controller's
     * callbacks while shown.
     */
    @Override
    protected boolean needProcessListener() {
        return true;
    }

    /**
     * A 1001 message carries the selected pager position in arg1; handlePageMessage compares it
     * with the pager's current item.
     */
    @Override
    protected void createHandler() {
        // 1001: page changed, 1002: adjust layout, 1008: hide keyboard
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1002:
                        adjustPhotoLayout();
                        break;
                    case 1001:
                        handlePageMessage(msg);
                        break;
                    case 1008:
                        hideKeyboard();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_player;
    }

    /**
     * Takes the post lazily from feedInfo, then lets isPlayingCurrentPost adopt the post's audio
     * if the controller is playing it. post is assigned before that call, so the getPost inside it
     * returns at once and doesn't recurse.
     */
    public PostInfo getPost() {
        if (post == null && feedInfo != null) {
            post = feedInfo.getPost();
            isPlayingCurrentPost();
        }

        return post;
    }

    /**
     * Vertical gap between the top of the page root and the top of the pager on screen; with the
     * root at y=75 and the pager at y=200 it returns 125.
     */
    public int getScrollY() {
        int[] pageLocation = new int[2];
        pageRoot.getLocationOnScreen(pageLocation);
        int[] coverLocation = new int[2];
        photoPager.getLocationOnScreen(coverLocation);

        return coverLocation[1] - pageLocation[1];
    }

    @Override
    public boolean isEnableAnalytics() {
        return true;
    }

    /**
     * Only the back key's ACTION_DOWN is taken; it returns true whenever onBackPressed could
     * finish the activity, and ACTION_UP passes through.
     */
    @Override
    public boolean isInterceptKey(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return onBackPressed();
        }

        return false;
    }

    /**
     * Expects getPost() to be non-null; refreshContent checks this before calling it.
     */
    @Override
    protected void updateFavorIcon() {
        PostInfo post = getPost();
        favorView.setText(NumberUtils.formatThousand(post.getLikesCount()));
        int resId = post.isFavored() ? R.drawable.player_favor_selected : R.drawable.player_favor_icon;
        favorView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
    }

    /**
     * Starts the layout polling: adjustPhotoLayout sends 1002 to itself again every 50 ms until
     * the page root has a height.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        handler.sendEmptyMessageDelayed(1002, 50);
    }

    /**
     * 108 is the request code openPlayList uses; the play list screen returns the chosen index
     * under ARGUMENT_EXTRA_PREVIEW_INDEX.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 108:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    if (data.getExtras() != null && data.getExtras().containsKey(ARGUMENT_EXTRA_PREVIEW_INDEX)) {
                        int newIndex = data.getExtras().getInt(ARGUMENT_EXTRA_PREVIEW_INDEX);
                        // When the returned index equals the current one, nothing moves; otherwise
                        // the pager jumps and onCurrentItemChanged loads the new post at once
                        // instead of waiting for the delayed page message.
                        if (currentIndex != newIndex) {
                            currentIndex = newIndex;
                            photoPager.setCurrentItem(currentIndex);
                            onCurrentItemChanged();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Leaves with RESULT_CANCELED and no comment request, still passing currentIndex back so the
     * caller can follow the page the user reached.
     */
    @Override
    public boolean onBackPressed() {
        return finishWithResult(Activity.RESULT_CANCELED, false);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int position) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_back");
                finishWithResult(Activity.RESULT_CANCELED, false);
                break;
            case R.id.detail:
                AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_detail_button");
                openDetail(false);
                break;
            case R.id.favor_icon:
                // Only a like of a post that isn't favored yet is logged, while the favor listener
                // is called in both cases.
                if (feedInfo != null && !feedInfo.getPost().isFavored()) {
                    AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_like_post");
                }
                getFavorLinkClickListener().onClick(feedInfo, feedSnapshot, false);
                break;
            case R.id.share_icon:
                // Marks that the share flow started, so onResume can hide the keyboard once the
                // user returns.
                sharing = true;
                getFeedShareClickListener().onClick(feedInfo);
                AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_share");
                break;
            case R.id.play_mode:
                changePlayMode();
                break;
            case R.id.play_previous:
                // Moves the pager without animation; the page change itself is handled later
                // through onPageSelected and the 1001 message. The click is logged whenever the
                // list isn't empty, even at the first post.
                if (!CollectionUtils.isEmpty(postList)) {
                    if (getPreviousPost() != null) {
                        photoPager.setCurrentItem(currentIndex - 1, false);
                    }

                    AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_play_previous");
                }
                break;
            case R.id.audio_play_button:
                onAudioPlayClick();
                break;
            case R.id.play_next:
                // Unlike previous, next is logged only when the pager really moves.
                if (!CollectionUtils.isEmpty(postList) && getNextPost() != null) {
                    photoPager.setCurrentItem(currentIndex + 1, false);
                    AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_play_next");
                }
                break;
            case R.id.play_list:
                openPlayList();
                break;
            case R.id.comment_icon:
                AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_comment");
                openDetail(true);
                break;
            case R.id.download:
                // Download needs a logged-in user; otherwise the login screen opens and nothing
                // changes here.
                if (AuthHelper.getInstance().isLogined()) {
                    toggleOffline();
                } else if (getActivity() != null) {
                    LoginRegisterActivity.showUp(getActivity());
                }
                break;
            case R.id.channel:
                // The refer from the arguments or the feed wins; without it the post's first tag
                // is used, and with neither the click does nothing.
                if (!TextUtils.isEmpty(refer)) {
                    getChannelLinkClickListener().onClick(new TagInfo(refer), -1);
                } else if (getPost() != null && !CollectionUtils.isEmpty(getPost().getTagList())) {
                    getChannelLinkClickListener().onClick(new TagInfo(getPost().getTagList().get(0).getTag()), -1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads where the screen was started from, loads the post, and sets up postList and
     * currentIndex in parseArguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Starts from the playing notification or a push are treated alike; parseArguments then
        // takes the index from the play list controller.
        if (getActivity() != null && getActivity().getIntent() != null) {
            String action = getActivity().getIntent().getAction();
            fromNotification = StringUtils.equals(action, "action_playing_notification");
            if (!fromNotification) {
                fromNotification = StringUtils.equals(action, "action_receive_push");
            }
        }

        Bundle arguments = getArguments();
        // True only when FeedStore already had the post; then the detail request starts here,
        // otherwise onLocalFetched starts it after the local lookup.
        boolean feedLoaded = false;
        if (arguments != null) {
            postId = arguments.getString(ARGUMENT_EXTRA_POST_ID);
            refer = arguments.getString("me.papa.fragment.ARGUMENT_EXTRA_REFER");
            feedLoaded = loadFeed(postId);
            fromType = arguments.getInt(ARGUMENT_EXTRA_FROM, FromType.FROM_NONE.getValue());
            updateAfterFetch = arguments.getBoolean("me.papa.fragment.ARGUMENT_EXTRA_UPDATE_AFTER_FETCH");
            arguments.putBoolean(ARGUMENT_EXTRA_FROM_CREATE, true);
        }

        // Handed to PostInfoCallbacks with each detail request.
        fromOffline = fromType == FromType.FROM_OFFLINE.getValue();
        if (feedLoaded) {
            loadPostDetail(postId);
        }

        // Must run after loadFeed, since its play list branches call getPost() to find the post's
        // index.
        parseArguments();
    }

    /**
     * Binds the views and wires their listeners; the returned view is the one inflated here, not
     * the one from the superclass.
     */
    @SuppressLint("InlinedApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With no feed and isFirstCreated() false, the activity is finished and the home screen
        // opened, but inflation still goes on.
        if (feedInfo == null && getActivity() != null && !isFirstCreated()) {
            getActivity().finish();
            HomeActivity.show(getActivity());
        }

        View view = inflater.inflate(getLayoutResource(), container, false);
        pageRoot = (ViewGroup) view.findViewById(R.id.page_root);
        titleView = (TextView) view.findViewById(R.id.title);
        playListButton = view.findViewById(R.id.play_list);
        photoLayout = (RelativeLayout) view.findViewById(R.id.photo_layout);
        photoPager = (PhotoPager) view.findViewById(R.id.pager);

        backView = (ViewGroup) view.findViewById(R.id.back);
        backView.setOnClickListener(this);

        bottomLayout = (ViewGroup) view.findViewById(R.id.bottom_layout);
        detailView = (TextView) view.findViewById(R.id.detail);
        detailView.setOnClickListener(this);
        commentView = (TextView) view.findViewById(R.id.comment_icon);
        favorView = (TextView) view.findViewById(R.id.favor_icon);
        shareView = (TextView) view.findViewById(R.id.share_icon);
        playModeView = (ImageView) view.findViewById(R.id.play_mode);
        downloadView = (ImageView) view.findViewById(R.id.download);
        playPreviousView = (ImageView) view.findViewById(R.id.play_previous);
        playPreviousView.setOnClickListener(this);
        audioPlayButton = (AudioPlayButton) view.findViewById(R.id.audio_play_button);
        audioPlayButton.setOnClickListener(this);
        playNextView = (ImageView) view.findViewById(R.id.play_next);
        playNextView.setOnClickListener(this);
        seekBar = (SeekBar) view.findViewById(R.id.play_seekbar);
        seekBar.setOnSeekBarChangeListener(this);
        // Dragging is allowed only while the controller plays this post's audio; onInit turns it
        // on once a post audio is initialized.
        seekBar.setEnabled(isPlayingCurrentPost());
        durationLayout = (ViewGroup) view.findViewById(R.id.duration_layout);
        pastTimeView = (TextView) view.findViewById(R.id.past_time);
        durationView = (TextView) view.findViewById(R.id.duration_time);
        guideStub = (ViewStub) view.findViewById(R.id.guide_player);

        // Has to follow the view lookups, because it sets the title, click listeners and comment
        // count on these views.
        setupListeners(view);

        super.onCreateView(inflater, container, savedInstanceState);

        return view;
    }

    /**
     * The offline listener is removed here so OfflineController no longer calls into this fragment
     * after it is destroyed.
     */
    @Override
    public void onDestroy() {
        cancelTasks();
        OfflineController.getInstance().removeStateChangeListener(offlineListener);
        super.onDestroy();
    }

    /**
     * Only a not-exist status is handled; any other failure leaves the screen as it is.
     */
    @Override
    public void onFetchFailed(int statusCode) {
        if (getActivity() != null) {
            if (statusCode == HttpResponseCode.STATUS_CODE_NOT_EXIST) {
                String id;
                if (feedInfo != null && getPost() != null) {
                    id = getPost().getId();
                } else {
                    id = postId;
                }

                // Server ids may carry a "post_" prefix; for example "post_123" becomes "123"
                // before the post is removed from the play list, the history and the remove flag.
                if (id.startsWith("post_")) {
                    id = id.substring("post_".length(), id.length());
                }

                PlayListController.getInstance().removeDeletedPost(id);

                // Reads the post field, not getPost(), so the offline copy is deleted only when a
                // post object is already held and its audio is available.
                if (post != null && post.isAudioAvailable()) {
                    OfflineController.getInstance().delete(getCurrentAudio().getId());
                }

                // Flags the removed id for other screens; onResume finishes any player that later
                // sees this flag.
                Variables.setNeedRemovePostId(id);
                Variables.setPostNeedRemove();

                MySqlLiteDataBase.getInstance().deletePlayHistoryByPostId(id);

                // Back navigation is posted so it runs after this callback has returned.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            getActivity().onBackPressed();
                        }
                    }
                });
            }
        }
    }

    /**
     * Replaces the shown post with the fetched one while keeping values only the local object had:
     * refer and type when non-empty, and distance when it isn't -1. For example, a local distance
     * of 250 is copied onto the fetched post, while -1 leaves the fetched value.
     */
    @Override
    public void onFetchSuccess(PostDetailInfo postDetail) {
        String audioRefer = null;
        String type = null;
        if (post != null) {
            audioRefer = post.getRefer();
            type = post.getType();
        }
        // Read before post is replaced, since the fetched post may not carry the distance.
        int distance = getPostDistance(post);
        post = postDetail.getPost();
        post.setFrom("player");
        if (!TextUtils.isEmpty(audioRefer)) {
            post.setRefer(audioRefer);
        }
        if (!TextUtils.isEmpty(type)) {
            post.setType(type);
        }
        isPlayingCurrentPost();
        // Re-checks playback against the new object so currentAudio follows it if the controller
        // is playing this post.
        if (distance != -1) {
            post.setDistance(distance);
        }
        feedInfo = FeedStore.getInstance().put(post);
        postId = post.getId();
        audioAvailable = isCurrentAudioAvailable();
        // The list slot is replaced only when the post at currentIndex has the same id, so a fetch
        // that ends after the user paged away leaves the list alone.
        if (!CollectionUtils.isEmpty(postList)) {
            PostInfo found = postList.get(currentIndex);
            if (found != null && StringUtils.equals(found.getId(), postId)) {
                postList.set(currentIndex, post);
            }
        }

        // Redraws text and buttons but keeps the seek bar and download state, since the audio
        // hasn't changed.
        refreshContent(false, false);
    }

    /**
     * Turns on seeking once the controller initializes a post audio, which may happen after
     * onCreateView disabled the bar.
     */
    @Override
    public void onInit(AudioInfo audioInfo) {
        super.onInit(audioInfo);

        if (audioInfo != null && audioInfo.isPostAudio()) {
            seekBar.setEnabled(true);
        }
    }

    /**
     * Builds the background mask only from the large image of the page shown now, and once per
     * URL.
     */
    @Override
    public void onLoad(Bitmap bitmap, String url) {
        if (bitmap != null && getActivity() != null && photoPager != null) {
            PostInfo currentPost = photoPager.getItem(photoPager.getCurrentItem());
            if (!StringUtils.equals(url, loadedImageUrl) && currentPost != null
                    && StringUtils.equals(currentPost.getImageLarge(), url)) {
                loadedImageUrl = url;

                applyMaskBitmap(bitmap);
            }
        }
    }

    /**
     * feedInfo is set even when exist is false, but the feed is applied only when it exists; the
     * detail request always follows, for the postId current at that time.
     */
    @Override
    public void onLocalFetched(FeedInfo feedInfo, boolean exist) {
        this.feedInfo = feedInfo;
        if (exist) {
            applyFeedInfo();
        }

        loadPostDetail(postId);
    }

    /**
     * Pending page messages are dropped, so a page change made within 500 ms of pausing isn't
     * acted on; watching is restarted here because handlePageMessage, which would restart it, no
     * longer runs.
     */
    @Override
    public void onPause() {
        super.onPause();

        AudioService.startWatching();
        handler.removeMessages(1001);
    }

    /**
     * The like dialog shows on every double tap, but the favor listener is called only when the
     * post isn't favored yet, so a double tap never takes a like back.
     */
    @Override
    public void onPhotoDoubleClick() {
        new LikeDialog(getActivity()).show();

        if (!getPost().isFavored()) {
            getFavorLinkClickListener().onClick(feedInfo, feedSnapshot, false);
        }
    }

    /**
     * Opens the full photo view for the current post and hides the keyboard.
     */
    @Override
    public void onPhotoSingleClick() {
        photoPager.showCurrentPhoto(this, getPost());
        hideKeyboard();
        AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_photo_detail");
    }

    @Override
    public void onProgress(AudioInfo audioInfo, int progress) {
        // Progress is dropped when it belongs to another audio or the audio is in state STOPPED. The
        // single progressUpdater instance is reused, so a run always applies the latest audio and
        // progress set on it.
        if (getCurrentAudio() != null && audioInfo != null && StringUtils.equals(audioInfo.getId(), getCurrentAudio().getId())
                && audioInfo.getState() != AudioInfo.STOPPED) {
            progressUpdater.setAudio(audioInfo);
            progressUpdater.setProgress(progress);
            handler.post(progressUpdater);
        }
    }

    /**
     * Called for user drags and for progress the code sets; the maximum is refreshed from the
     * controller only for drags, and the elapsed time text follows every change through
     * millisToSecondsFloor.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (mediaController.getAudioService() != null) {
            if (fromUser) {
                this.seekBar.setMax(mediaController.getActiveAudioDuration());
            }
            // Once the thumb reaches the drag's starting point again, seekProgress drops to 0 and
            // forward-only mode returns. For example, a drag that starts at 30000 and goes back to
            // 20000 stays out of forward-only mode until it reaches 30000 again.
            if (progress >= seekProgress) {
                seekProgress = 0;

                mediaController.getAudioService().setForwardOnly(true);
            }

            pastTimeView.setText(Utils.getAudioTimeStr(Utils.millisToSecondsFloor(progress), false));
        }
    }

    /**
     * Each resume redraws everything with progress and download state reset, then lines up the
     * pager with the play list controller when this post isn't the one playing.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (getPost() != null) {
            refreshContent(true, true);
        }

        // While this post's audio plays, the pager stays where it is; otherwise it jumps to the
        // controller's playing index.
        if (getPost() != null && !mediaController.isPlayingAudio(getCurrentAudio())) {
            int playingIndex = playListController.getIndex();
            if (currentIndex != playingIndex) {
                currentIndex = playingIndex;
                photoPager.setCurrentItem(currentIndex);
                onCurrentItemChanged();
            }
        }

        // Finishes when Variables.takePostNeedRemove() returns true, as set by onFetchFailed.
        if (Variables.takePostNeedRemove()) {
            getActivity().finish();
        }

        // Clears the flag first, so only the first resume after sharing hides the keyboard.
        if (sharing) {
            sharing = false;
            handler.sendEmptyMessageDelayed(1008, 500);
        }
    }

    /**
     * A new post audio can change the play list position, so previous and next are re-enabled from
     * the current index.
     */
    @Override
    public void onStartPlay(AudioInfo audioInfo, int transition) {
        super.onStartPlay(audioInfo, transition);

        if (audioInfo != null && audioInfo.isPostAudio()) {
            updateNavButtons();
        }
    }

    /**
     * When the play list starts an audio other than the shown one, the pager follows to that
     * index, but only if the controller's current item has available audio. The jump is not
     * animated and goes through the page message path.
     */
    @Override
    public void onStartPlayList(int index, PostInfo startPost) {
        PostInfo currentPost = getPost();
        if (currentPost != null && currentPost.getAudio() != null && !StringUtils.equals(startPost.getAudio().getId(), getCurrentAudio().getId())) {
            PostInfo postInfo = playListController.getCurrentPlayInfo();
            if (postInfo != null && postInfo.getAudio() != null && postInfo.getAudio().available()) {
                currentIndex = index;
                photoPager.setCurrentItem(index, false);
            }
        }
    }

    /**
     * Watching stops and forward-only mode is turned off for the drag; the start position is kept
     * for onProgressChanged.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        AudioService.stopWatching();

        mediaController.getAudioService().setForwardOnly(false);
        seekProgress = seekBar.getProgress();
    }

    /**
     * Leaving the screen counts as having seen the guide, so it is hidden and stored.
     */
    @Override
    public void onStop() {
        super.onStop();

        hideGuide(true);
    }

    /**
     * After a post audio plays to the end while this screen is resumed, the bar and elapsed time
     * go back to 0.
     */
    @Override
    public void onStopPlay(AudioInfo audioInfo, boolean isCompltete) {
        super.onStopPlay(audioInfo, isCompltete);

        if (audioInfo != null && audioInfo.isPostAudio() && isCompltete && isResumed() && getPost() != null
                && getCurrentAudio() != null) {
            seekBar.setProgress(0);
            pastTimeView.setText(Utils.getAudioTimeStr(0, false));
        }
    }

    /**
     * Applies the drag to the controller's active audio; nothing happens unless that audio is
     * available and the service exists, and only then is the drag logged.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        AudioService.startWatching();

        AudioService service = mediaController.getAudioService();
        AudioInfo audioInfo = mediaController.getActiveAudio();
        int progress = seekBar.getProgress();

        if (audioInfo != null && audioInfo.available()) {
            if (service != null) {
                // While playing, the button first shows the prepare state. When getBufferPercent()
                // is below the dragged value, playback restarts there through play; otherwise the
                // service seeks within what it has.
                if (service.getState() == AudioHelper.State.Playing) {
                    audioInfo.setState(AudioInfo.PREPARE);
                    audioPlayButton.update(audioInfo);

                    if (audioInfo.getBufferPercent() < progress) {
                        mediaController.play(progress);
                    } else {
                        service.seekTo(progress);
                    }
                } else {
                    // When not playing, the position is stored for later: above 0 it goes to
                    // AudioProgressStore, at 0 the stored entry is deleted. A service still
                    // preparing also starts playing from it.
                    audioInfo.setPosition(progress);
                    if (progress > 0) {
                        AudioProgressStore.getInstance().add(audioInfo);
                    } else {
                        AudioProgressStore.getInstance().delete(audioInfo.getId());
                    }
                    mediaController.setPlayingProgress(progress);
                    if (service.getState() == AudioHelper.State.Preparing) {
                        mediaController.play(progress);
                    }
                }

                AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_drag_seekbar");
            }
        }
    }

    /**
     * Re-checks whether the controller plays this post, which may replace currentAudio, before the
     * button redraws.
     */
    @Override
    public void refreshView(AudioInfo audioInfo) {
        isPlayingCurrentPost();
        audioPlayButton.update(audioInfo);
    }

    /**
     * The count is applied only when the given post has the shown post's id and the screen is
     * resumed.
     */
    @Override
    public void updatePlayCount(int playCount, PostInfo audioInfo) {
        if (getPost() != null && !TextUtils.isEmpty(getPost().getId()) &&
                StringUtils.equals(audioInfo.getId(), getPost().getId()) && isResumed()) {
            getPost().setPlayedCount(playCount);
        }
    }

    /**
     * Needs a connection; a missing offline record starts a new download, and a paused or missing
     * record resumes it. Either of these asks for confirmation first when not on WiFi; any other
     * state stops the download.
     */
    private void toggleOffline() {
        if (!NetworkUtil.hasConnection()) {
            Toaster.toastLong(R.string.error_network_unknown);
            return;
        }

        // The record is looked up by the current audio's id on the calling thread, unlike
        // refreshDownloadState, which uses OfflineStateLoader.
        final AudioOfflineInfo offlineInfo = MySqlLiteDataBase.getInstance().queryByAudioId(getCurrentAudio().getId());
        if (offlineInfo == null) {
            if (NetworkUtil.isWiFi()) {
                addToOffline();
            } else {
                showOfflineDialog(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addToOffline();
                    }
                });
            }
        } else if (offlineInfo.getState() == OfflineState.PAUSE.getValue() || offlineInfo.isMissing()) {
            if (NetworkUtil.isWiFi()) {
                startOfflineDownload(offlineInfo);
            } else {
                showOfflineDialog(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startOfflineDownload(offlineInfo);
                    }
                });
            }
        } else {
            // Stopping shows the new state at once, without waiting for the controller's state
            // listener.
            OfflineController.getInstance().stop(offlineInfo);
            refreshDownloadState();
        }
    }

    /**
     * Logged-out users see the plain icon, which leads to login when tapped; logged-in users with
     * available audio get the icon from the stored state once OfflineStateLoader finishes.
     */
    private void refreshDownloadState() {
        if (!AuthHelper.getInstance().isLogined()) {
            downloadView.setEnabled(true);
            updateDownloadIcon(0);
        } else {
            // Without available audio no lookup is made and updateDownloadIcon(-1) sets the
            // default icon.
            if (isCurrentAudioAvailable()) {
                downloadView.setEnabled(true);
                new OfflineStateLoader().execute(getCurrentAudio().getId());
            } else {
                downloadView.setEnabled(false);
                updateDownloadIcon(-1);
            }
        }
    }

    private void registerOfflineListener() {
        // The listener registered for the previous post is replaced, so one listener follows the
        // shown post.
        OfflineController.getInstance().removeStateChangeListener(offlineListener);
        offlineListener = new OfflineController.OnStateChangeListener() {
            @Override
            public void onChange(final AudioOfflineInfo offlineInfo) {
                // Events for other posts are ignored; the redraw is posted to the handler instead
                // of running inside onChange.
                if (feedInfo != null && feedInfo.getPost() != null &&
                        StringUtils.equals(offlineInfo.getPostId(), feedInfo.getPost().getId())) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshDownloadState();
                        }
                    });
                }
            }
        };
        OfflineController.getInstance().addStateChangeListener(offlineListener);
    }

    /**
     * Compares the stored name of the previous fragment with FeedDetailFragment's simple name.
     */
    private boolean isFromFeedDetail() {
        return StringUtils.equals(previousFragmentName, FeedDetailFragment.class.getSimpleName());
    }

    /**
     * Used after the detail activity is started, so this one closes 1000 ms later instead of at
     * once.
     */
    private void finishActivityDelayed() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        }, 1000);
    }

    /**
     * Puts the last mask bitmap under a fixed cache key just before the play list opens; without a
     * finished mask nothing is cached.
     */
    private void cacheBackgroundBitmap() {
        if (maskTask != null && maskTask.getBitmap() != null) {
            PaImageCache.getInstance().addBitmapToCache("play_list_background_uri", maskTask.getBitmap());
        }
    }

    private void openPlayList() {
        if (getActivity() != null) {
            cacheBackgroundBitmap();

            AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_play_list");
            // 108 is the code onActivityResult checks to take the chosen index back.
            FragmentUtils.navigateToInNewActivityForResult(this, new PlayListFragment(), null,
                    108);
        }
    }

    /**
     * Both neighbour getters return null at the list edges or for an empty list. With 5 posts,
     * index 4 has a previous post but no next one.
     */
    private PostInfo getPreviousPost() {
        return hasPreviousPost() ? postList.get(currentIndex - 1) : null;
    }

    private PostInfo getNextPost() {
        return hasNextPost() ? postList.get(currentIndex + 1) : null;
    }

    /**
     * Needs at least two posts and an index before the last; a single post has no next post.
     */
    private boolean hasNextPost() {
        return CollectionUtils.isEmpty(postList) ? false : (currentIndex < postList.size() - 1 && postList.size() > 1);
    }

    /**
     * Also rejects an index past the end of the list, so a stale index never reaches postList.get.
     */
    private boolean hasPreviousPost() {
        if (CollectionUtils.isEmpty(postList)) {
            return false;
        }
        if (currentIndex <= 0 || currentIndex > postList.size() - 1 || postList.size() <= 1) {
            return false;
        }

        return true;
    }

    /**
     * Shown only while the stored guide preference is 1; it is hidden first without storing, then
     * inflated on first use or just made visible again.
     */
    private void showPlayerGuide() {
        hideGuide(false);

        // The stub is inflated once and guideInflated set; later calls only change visibility.
        if (Preferences.getInstance().getGuidePlayer() == 1) {
            if (guideInflated) {
                guideStub.setVisibility(View.VISIBLE);
            } else {
                guideInflated = true;

                View inflated = guideStub.inflate();

                TextView detail = (TextView) inflated.findViewById(R.id.detail);
                detail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideGuide(true);
                        openDetail(false);
                    }
                });

                // Places the detail hint below the square photo: both margins start at
                // normal_margin, and the top one also gets the action bar height plus the screen
                // width.
                if (detail.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) detail.getLayoutParams();
                    params.leftMargin = params.topMargin = ViewUtils.getDimenPx(R.dimen.normal_margin);
                    params.topMargin += ViewUtils.getActionbarHeight() + PapaApplication.getScreenWidth();

                    detail.setLayoutParams(params);
                }
                // The change-post area is as tall as the square photo plus one normal margin.
                ViewGroup guideChangePost = (ViewGroup) inflated.findViewById(R.id.guide_change_post);
                guideChangePost.getLayoutParams().height = PapaApplication.getScreenWidth() + ViewUtils.getDimenPx(R.dimen.normal_margin);

                // A tap anywhere on the guide, or on OK, hides it and stores it as seen, so it
                // doesn't come back.
                inflated.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideGuide(true);
                    }
                });

                inflated.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideGuide(true);
                    }
                });
            }
        }
    }

    /**
     * While this post plays, the mode is toggled, and switching to single cycle while the audio
     * isn't playing also starts the play list. If this post isn't playing, single cycle is forced
     * and the play list started.
     */
    private void changePlayMode() {
        if (isPlayingCurrentPost()) {
            mediaController.switchPlayMode();
            if (mediaController.isOrderPlay()) {
                playModeView.setImageResource(R.drawable.detail_play_list);
                Toaster.toastShort(R.string.play_list);
                AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_cancel_cycle");
            } else {
                if (!getCurrentAudio().isPlaying()) {
                    playListController.play();
                }
                playModeView.setImageResource(R.drawable.detail_single_cycle);
                Toaster.toastShort(R.string.single_cycle);
                AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_cycle");
            }
        } else {
            mediaController.setPlayMode(PlayMode.MODE_SIGLE_CYCLE);
            playListController.play();
            playModeView.setImageResource(R.drawable.detail_single_cycle);
            Toaster.toastShort(R.string.single_cycle);
            AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_cycle");
        }
    }

    //是否为虾米音乐地址
    private void fetchXiamiAndPlay() {
        // For this kind of audio a XiamiSongTask runs first and playback starts from its
        // onPostExecute; an unfinished earlier task is cancelled so only the last click plays.
        if (post.isXiamiAudio()) {
            if (xiamiSongTask != null && xiamiSongTask.getStatus() != AsyncTask.Status.FINISHED) {
                xiamiSongTask.cancel(true);
            }

            xiamiSongTask = new XiamiSongTask() {
                @Override
                protected void onPostExecute(Void result) {
                    playAudio();
                }
            };
            xiamiSongTask.originalExecute(post);
        } else {
            playAudio();
        }
    }

    /**
     * Marks the post as played from this screen, then hands currentAudio and the post to the
     * shared audio click listener.
     */
    private void playAudio() {
        post.setFrom("player");
        getAudioClickListener().onClick(currentAudio, post, true);
    }

    /**
     * Returns -1 for a null post as well as for a post without distance; onFetchSuccess copies
     * only other values.
     */
    private int getPostDistance(PostInfo postInfo) {
        if (postInfo != null && postInfo.getDistance() != -1) {
            return postInfo.getDistance();
        }

        return -1;
    }

    // state: 0 none, 1 downloading, 2 waiting, 3 paused, 4 done, other values not downloadable
    private void updateDownloadIcon(int state) {
        switch (state) {
            case 0:
                downloadView.setEnabled(true);
                downloadView.setImageResource(R.drawable.player_download);
                break;
            case 3:
                downloadView.setEnabled(true);
                downloadView.setImageResource(R.drawable.player_download_pause);
                break;
            case 1:
            case 2:
                downloadView.setEnabled(true);
                // Each call makes and starts a fresh animation drawable, so states 1 and 2 look
                // the same.
                AnimationDrawable downloadingAnimation = (AnimationDrawable) AppContext
                        .getDrawable(R.drawable.player_download_anim);
                downloadView.setImageDrawable(downloadingAnimation);
                downloadingAnimation.start();
                break;
            case 4:
                downloadView.setEnabled(false);
                downloadView.setImageResource(R.drawable.player_download_finish);
                break;
            default:
                downloadView.setEnabled(true);
                downloadView.setImageResource(R.drawable.player_download);
                break;
        }
    }

    /**
     * Confirms a download over a non-WiFi connection; cancel just closes the dialog.
     */
    private void showOfflineDialog(DialogInterface.OnClickListener onClickListener) {
        new PapaDialogBuilder(getActivity()).setTitle(R.string.prompt).setMessage(R.string.prompt_offline_continue)
                .setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.download, onClickListener)
                .create().show();
    }

    /**
     * Only the newest bitmap drives the mask; an unfinished task is cancelled so an older image
     * can't finish after it.
     */
    private void applyMaskBitmap(Bitmap bitmap) {
        if (maskTask != null && maskTask.getStatus() != AsyncTask.Status.FINISHED) {
            maskTask.cancel(true);
            maskTask = null;
        }
        maskTask = new FullMaskTask(pageRoot);
        maskTask.originalExecute(bitmap);
    }

    /**
     * Runs 500 ms after a page is selected and acts only if the pager still shows that page.
     * Swiping from 2 to 3 to 4 quickly sends messages for 3 and 4, but only the one for 4 matches.
     */
    private void handlePageMessage(Message msg) {
        if (photoPager.getCurrentItem() == msg.arg1) {
            // The first selection after the pager's index is set is taken as setup and skipped
            // once, so opening the screen doesn't count as a page change.
            if (photoPager.isFirstSetIndex()) {
                photoPager.setFirstSetIndex(false);
            } else {
                mediaController.resetPlayMode();
                currentIndex = photoPager.getCurrentItem();
                getArguments().putInt(ARGUMENT_EXTRA_PREVIEW_INDEX, currentIndex);
                // While the user is still dragging, only the index and arguments are updated; the
                // post switch waits.
                if (pageScrollState != ViewPager.SCROLL_STATE_DRAGGING) {
                    onCurrentItemChanged();
                }
            }
        }

        // Watching restarts here in every case, pairing the stopWatching call in onPageSelected.
        AudioService.startWatching();
    }

    /**
     * Called from onCreateView once all views are bound; it also registers the first offline
     * listener.
     */
    private void setupListeners(View view) {
        photoPager.setFragment(this);
        photoPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                pageScrollState = state;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The guide is hidden and stored once a swipe has moved 30% of a page.
                if (positionOffset >= 0.3) {
                    hideGuide(true);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Watching pauses until handlePageMessage or onPause restarts it; the real change
                // is delayed by the 1001 message so fast swipes don't load every page passed.
                AudioService.stopWatching();

                Message message = new Message();
                message.what = 1001;
                message.arg1 = position;
                handler.sendMessageDelayed(message, 500);
            }
        });

        titleView.setText(buildTitle());
        playListButton.setOnClickListener(this);

        favorView.setOnClickListener(this);
        commentView.setOnClickListener(this);
        shareView.setOnClickListener(this);
        downloadView.setOnClickListener(this);
        playModeView.setOnClickListener(this);

        updateCommentCount();
        registerOfflineListener();
    }

    /**
     * The record is written as in progress before the controller is notified, so the icon refresh
     * reads the new state.
     */
    private void startOfflineDownload(AudioOfflineInfo audioOfflineInfo) {
        audioOfflineInfo.setState(OfflineState.PROGRESSING.getValue());
        MySqlLiteDataBase.getInstance().update(audioOfflineInfo);
        OfflineController.getInstance().notifyDataChanged();
        refreshDownloadState();
    }

    /**
     * Without a reset, and when the controller's current audio is this one, the bar takes the
     * controller's duration and pause progress (a progress of 0 leaves the bar where it was).
     * Otherwise the bar goes to 0, while the elapsed time text stays as updatePlayButton set it.
     */
    private void updateProgressBar(boolean resetProgress) {
        if (!resetProgress && getPost() != null && mediaController.isSameAsCurrentAudio(getCurrentAudio())) {
            seekBar.setMax(mediaController.getActiveAudioDuration());
            int progress = mediaController.getPauseProgress();
            if (progress > 0) {
                seekBar.setProgress(progress);
            }
            pastTimeView.setText(Utils.getAudioTimeStr(Utils.millisToSeconds(progress), false));
        } else {
            seekBar.setProgress(0);
        }
    }

    /**
     * Skipped until activity, post and author are all present. onResume passes (true, true), a
     * page switch (false, true) and a finished fetch (false, false), so only the first two touch
     * progress and download state.
     */
    private void refreshContent(boolean resetProgress, boolean resetAudio) {
        if (getActivity() != null && getPost() != null && getCurrentAuthor() != null) {
            updatePhotoAdapter();
            titleView.setText(buildTitle());
            updatePlayButton();
            updatePlayModeIcon();
            updateFavorIcon();
            updateNavButtons();
            updateCommentCount();

            // Runs after updatePlayButton, which sets the elapsed time to 0, so a kept progress
            // written here wins.
            if (resetAudio) {
                updateProgressBar(resetProgress);
                refreshDownloadState();
            }
        }
    }

    /**
     * Returns false and leaves everything as it is when detached; otherwise the result carries
     * currentIndex and whether comments should open.
     */
    private boolean finishWithResult(int result, boolean openComment) {
        boolean finishedWithResult = false;
        if (getActivity() != null) {
            Bundle bundle = new Bundle();
            bundle.putInt(ARGUMENT_EXTRA_PREVIEW_INDEX, currentIndex);
            bundle.putBoolean("me.papa.fragment.ARGUMENT_EXTRA_COMMENT", openComment);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            getActivity().setResult(result, intent);
            getActivity().finish();

            finishedWithResult = true;
        }

        return finishedWithResult;
    }

    /**
     * A FeedStore hit is applied at once and returns true; a miss starts FetchLocalPostTask, and
     * onLocalFetched goes on from there.
     */
    private boolean loadFeed(String postId) {
        boolean feedLoaded = false;
        feedInfo = FeedStore.getInstance().get(postId);
        if (feedInfo == null) {
            FetchLocalPostTask task = new FetchLocalPostTask(this, true);
            task.originalExecute(postId);
        } else {
            feedLoaded = true;
            applyFeedInfo();
        }

        return feedLoaded;
    }

    /**
     * Sets pid, currentIndex and postList from fromType; when no branch applies, postList stays
     * null and the pager holds only the current post.
     */
    private void parseArguments() {
        pid = getArguments().getString(ARGUMENT_EXTRA_PID);
        // Likes start at index 0 by default, while the timeline and offline branch keeps the
        // current index when the argument is absent.
        if (fromType == FromType.FROM_LIKE.getValue()) {
            currentIndex = getArguments().getInt(ARGUMENT_EXTRA_PREVIEW_INDEX, 0);
            postList = previewController.getCurrentPreviewList();
        } else if (fromType == FromType.FROM_TIMELINE.getValue() || fromType == FromType.FROM_OFFLINE.getValue()) {
            currentIndex = getArguments().getInt(ARGUMENT_EXTRA_PREVIEW_INDEX, currentIndex);
            postList = previewController.getCurrentPreviewList();
        } else if (fromType == FromType.FROM_PLAYLIST.getValue() || (fromNotification && playListController.contain(postId))) {
            // Later reads of the arguments then see the play list origin.
            getArguments().putInt(ARGUMENT_EXTRA_FROM, FromType.FROM_PLAYLIST.getValue());
            currentIndex = fromNotification ? playListController.getIndex() : getArguments().getInt(ARGUMENT_EXTRA_PREVIEW_INDEX, 0);
            if (TextUtils.isEmpty(pid)) {
                pid = getSimpleName();
            }
            previewController.setPid(pid);
            previewController.setPreviewList(playListController.getPlayList());

            // When the shown post isn't the playing one, playback stops and the list restarts at
            // the post; with index 2 playing and the post at index 5, the list restarts at 5.
            int postIndex = playListController.getIndex(getPost());
            if (postIndex != playListController.getIndex()) {
                mediaController.stop();
                playListController.setStartPlayPosition(postIndex);
                mediaController.playPlayList(false);
            }
            postList = previewController.getCurrentPreviewList();
        } else if (fromType > 0 && playListController.contain(postId)) {
            // A pid from the arguments goes to the preview controller; without one, the
            // controller's pid is used.
            if (TextUtils.isEmpty(pid)) {
                pid = previewController.getPid();
            } else {
                previewController.setPid(pid);
            }
            currentIndex = playListController.getIndex(getPost());
            if (currentIndex < 0) {
                currentIndex = 0;
            }

            if (fromType != FromType.FROM_NAV_PLAYER.getValue()) {
                getArguments().putInt(ARGUMENT_EXTRA_FROM, FromType.FROM_PLAYLIST.getValue());
            }

            // This branch uses the play list itself and clamps a missing post's index of -1 to 0.
            postList = playListController.getPlayList();
        }
    }

    /**
     * Results come back to onFetchSuccess or onFetchFailed through PostInfoCallbacks with this
     * fragment as listener.
     */
    private void loadPostDetail(String postId) {
        if (!TextUtils.isEmpty(postId) && getActivity() != null) {
            // Only the local copy of the id is stripped of "post_"; the postId field keeps its
            // prefix.
            if (postId.startsWith("post_")) {
                postId = postId.substring("post_".length(), postId.length());
            }
            PostDetailRequest postDetailRequest = new PostDetailRequest(getActivity(),
                    getLoaderManager(), new PostInfoCallbacks(postId, fromOffline, this));
            postDetailRequest.perform(postId);
        }
    }

    /**
     * Returns at once when detached.
     */
    private void openDetail(boolean showComment) {
        if (getActivity() == null) {
            return;
        }

        // Opened from the navigation player and not from a detail screen, the fragment becomes a
        // play list player and opens the detail in a new activity with the playing index, title
        // and comment flag. Otherwise it returns to the caller with RESULT_OK.
        if (fromType == FromType.FROM_NAV_PLAYER.getValue() && !isFromFeedDetail()) {
            fromType = FromType.FROM_PLAYLIST.getValue();
            getArguments().putInt(ARGUMENT_EXTRA_FROM, fromType);
            Bundle bundle = new Bundle();
            bundle.putInt(ARGUMENT_EXTRA_FROM, fromType);
            bundle.putString(ARGUMENT_EXTRA_PID, pid);
            bundle.putString(ARGUMENT_EXTRA_POST_ID, postId);
            bundle.putInt(ARGUMENT_EXTRA_PREVIEW_INDEX, playListController.getIndex());
            bundle.putString("me.papa.fragment.ARGUMENT_EXTRA_TITLE", buildTitle());
            bundle.putBoolean("me.papa.fragment.ARGUMENT_EXTRA_COMMENT", showComment);

            FragmentUtils.navigateToInnerPostActivity(getActivity(), new FeedDetailFragment(), bundle);
            finishActivityDelayed();
        } else {
            // The comment flag goes back in the result Intent under ARGUMENT_EXTRA_COMMENT.
            finishWithResult(Activity.RESULT_OK, showComment);
        }
    }

    private void adjustPhotoLayout() {
        // Keeps polling every 50 ms while the root has no height yet.
        if (pageRoot.getHeight() == 0) {
            handler.sendEmptyMessageDelayed(1002, 50);
        } else {
            handler.removeMessages(1002);
            if (!layoutAdjusted) {
                layoutAdjusted = true;
                int screenWidth = PapaApplication.getScreenWidth();
                int actionbarHeight = ViewUtils.getActionbarHeight();
                int playerBottomHeight = ViewUtils.getDimenPx(R.dimen.player_bottom_height);
                // The bottom bar gets whatever height is left under a screen-wide square photo and
                // the action bar, but at least player_bottom_height. With a root of 1800, width
                // 1080, action bar 168 and a minimum of 300, it gets max(300, 552) = 552.
                int bottomHeight = Math.max(playerBottomHeight, pageRoot.getHeight() - screenWidth - actionbarHeight);
                bottomLayout.getLayoutParams().height = bottomHeight;

                // The photo area stays square and is shrunk when the bottom bar took its minimum:
                // with a root of 1400 the bottom is 300 and the photo min(932, 1080) = 932.
                photoLayout.getLayoutParams().height = photoLayout.getLayoutParams().width = Math.min(pageRoot.getHeight() - bottomHeight - actionbarHeight,
                        screenWidth);
                photoLayout.requestLayout();
            }
        }
    }

    /**
     * Does nothing before the guide is inflated; with store true the preference becomes 0 and the
     * guide isn't shown again.
     */
    private void hideGuide(boolean store) {
        if (guideInflated) {
            if (Preferences.getInstance().getGuidePlayer() == 1 && store) {
                Preferences.getInstance().saveGuidePlayer(0);
            }
            guideStub.setVisibility(View.GONE);
        }
    }

    private void updateCommentCount() {
        if (commentView != null && getPost() != null) {
            commentView.setText(NumberUtils.formatThousand(getPost().getCommentCount()));
        }
    }

    /**
     * feedSnapshot follows the applied entry, and audio availability is recomputed for it.
     */
    private void applyFeedInfo() {
        feedSnapshot = feedInfo;

        if (feedInfo != null && feedInfo.getPost() != null) {
            // A refer from the arguments is kept; the post's refer fills it only when empty.
            if (TextUtils.isEmpty(refer) && !TextUtils.isEmpty(feedInfo.getPost().getRefer())) {
                refer = feedInfo.getPost().getRefer();
            }
        }

        audioAvailable = isCurrentAudioAvailable();

        if (getPost() != null) {
            getPost().setFrom("player");
        }
    }

    /**
     * After updateCurrentPost swaps the post, a bitmap the pager already holds becomes the mask;
     * without one, onLoad builds it when the image arrives.
     */
    private void onCurrentItemChanged() {
        updateCurrentPost();
        Bitmap currentBitmap = photoPager.getCurrentImage(currentIndex);
        if (currentBitmap != null) {
            applyMaskBitmap(currentBitmap);
        }

        // Autoplay happens only for a post in the list whose audio is available and isn't already
        // the controller's current audio.
        if (!CollectionUtils.isEmpty(postList) && postList.contains(post) && post.isAudioAvailable() && !mediaController.isSameAsCurrentAudio(currentAudio)) {
            playListController.setIndex(currentIndex);
            mediaController.pause();
            // The controller pauses and the list index moves first; the new audio starts 150 ms
            // later through the same listener as the play button.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    post.setFrom("player");
                    getAudioClickListener().onClick(currentAudio, post, true);
                }
            }, 150);
        }
        scheduleSidebarReset();
    }

    /**
     * Asks a SidebarFragmentActivity host to reset its view 800 ms after a page change; other
     * hosts are left alone.
     */
    private void scheduleSidebarReset() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && getActivity() instanceof SidebarFragmentActivity) {
                    ((SidebarFragmentActivity) getActivity()).resetView();
                }
            }
        }, 800);
    }

    /**
     * Takes the pager's item at currentIndex as the shown post and refreshes around it.
     */
    private void updateCurrentPost() {
        PostInfo lastPost = getPost();
        post = photoPager.getItem(currentIndex);

        // With no item at that index, the previous post stays and nothing else changes.
        if (post == null) {
            post = lastPost;
        } else {
            currentAudio = post.getAudio();
            author = post.getAuthor();
            audioAvailable = isCurrentAudioAvailable();
            // Fetching, argument updates and listener swaps run only when the id changed, so
            // reselecting the same post costs nothing.
            if (lastPost == null || !StringUtils.equals(lastPost.getId(), post.getId())) {
                postId = post.getId();
                FeedInfo localFeedInfo = FeedStore.getInstance().get(postId);
                // For a post not in FeedStore, the local task's onLocalFetched asks for the
                // detail; a cached post is requested below right away.
                if (localFeedInfo == null) {
                    FetchLocalPostTask fetchLocalPostTask = new FetchLocalPostTask(this, false);
                    fetchLocalPostTask.originalExecute(postId);
                } else {
                    feedInfo = localFeedInfo;
                    feedSnapshot = localFeedInfo;
                }

                // Redraws from the pager's post before any fetch returns, with progress kept only
                // when this audio is playing.
                refreshContent(false, true);

                if (localFeedInfo != null) {
                    loadPostDetail(postId);
                }

                if (getArguments() != null) {
                    if (fromType == FromType.FROM_PLAYLIST.getValue()) {
                        getArguments().putInt(ARGUMENT_EXTRA_FROM, fromType);
                    }

                    getArguments().putInt(ARGUMENT_EXTRA_PREVIEW_INDEX, currentIndex);
                }

                // Moves the offline listener to the new post.
                registerOfflineListener();
            }
        }
    }

    /**
     * One post or the whole list with the current index goes to the pager.
     */
    private void updatePhotoAdapter() {
        photoPager.setNeedResetAdapter(updateAfterFetch);

        if (CollectionUtils.isEmpty(postList)) {
            photoPager.setDataItem(getPost());
        } else {
            photoPager.setDataItems(postList, currentIndex);
        }
    }

    private boolean isCurrentAudioAvailable() {
        return getCurrentAudio() != null && getCurrentAudio().available();
    }

    /**
     * Uses the display audio so the button and total length reflect the controller's live audio
     * when it is this one.
     */
    private void updatePlayButton() {
        if (audioAvailable) {
            AudioInfo audioInfo = getDisplayAudio();
            audioPlayButton.update(audioInfo);
            audioPlayButton.setEnabled(true);
            playModeView.setEnabled(true);
            durationLayout.setVisibility(View.VISIBLE);
            // The elapsed time starts at 0 here; updateProgressBar may overwrite it later in
            // refreshContent.
            pastTimeView.setText(Utils.getAudioTimeStr(0, false));
            durationView.setText(Utils.getAudioTimeStr(audioInfo.getLength(), false));
        } else {
            audioPlayButton.setButtonPaused();
            audioPlayButton.setEnabled(false);
            playModeView.setEnabled(false);
            durationLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Taken lazily from the post and kept until updateCurrentPost or isPlayingCurrentPost replaces
     * it.
     */
    private AudioInfo getCurrentAudio() {
        if (currentAudio == null && getPost() != null) {
            currentAudio = getPost().getAudio();
        }

        return currentAudio;
    }

    /**
     * For the audio the controller holds, its live object is returned so state and position are
     * current.
     */
    private AudioInfo getDisplayAudio() {
        AudioInfo audioInfo = getCurrentAudio();

        return mediaController.isSameAsCurrentAudio(audioInfo) ? mediaController.getActiveAudio() : audioInfo;
    }

    private UserInfo getCurrentAuthor() {
        if (author == null && getPost() != null) {
            author = getPost().getAuthor();
        }

        return author;
    }

    /**
     * When the controller plays the post, currentAudio takes the post's audio after the call, so
     * later lookups use the post's object.
     */
    private boolean isPlayingCurrentPost() {
        boolean isPlaying = mediaController.isPlayingPostAndReplace(getPost());

        if (isPlaying) {
            currentAudio = getPost().getAudio();
        }

        return isPlaying;
    }

    /**
     * The guide appears only when a next post exists, that is when swiping has somewhere to go.
     */
    private void updateNavButtons() {
        playPreviousView.setEnabled(hasPreviousPost());
        playNextView.setEnabled(hasNextPost());
        if (hasNextPost()) {
            showPlayerGuide();
        }
    }

    /**
     * Ignored unless checkClickThrottle() returns true; the button is updated before playback is
     * asked to change.
     */
    private void onAudioPlayClick() {
        if (checkClickThrottle()) {
            AudioInfo audio = getDisplayAudio();
            audioPlayButton.process(audio);

            // A playing audio goes straight to the listener, while a stopped one may first need
            // fetchXiamiAndPlay.
            if (audio.isPlaying()) {
                playAudio();
            } else {
                fetchXiamiAndPlay();
            }

            playListController.getIndex(getPost());
        }
    }

    /**
     * Likes show a position such as "1 of 12" from index 0 and list size 12; other origins show
     * the author's name, or null with no author.
     */
    private String buildTitle() {
        String title = null;

        if (fromType == FromType.FROM_LIKE.getValue() && !CollectionUtils.isEmpty(postList)) {
            title = AppContext.getString(R.string.like_detail_title, currentIndex + 1, postList.size());
        } else if (getCurrentAuthor() != null) {
            title = getCurrentAuthor().getName();
        }

        return title;
    }

    /**
     * The icon shows the controller's mode, not the last one chosen here.
     */
    private void updatePlayModeIcon() {
        if (mediaController.isOrderPlay()) {
            playModeView.setImageResource(R.drawable.detail_play_list);
        } else {
            playModeView.setImageResource(R.drawable.detail_single_cycle);
        }
    }

    /**
     * Every other download is set to wait and its task cancelled before this post is inserted.
     */
    private void addToOffline() {
        OfflineController.getInstance().updateAllToWait();
        OfflineController.getInstance().cancelAllTasks();
        // Falls back to the list entry when no feed entry is loaded.
        PostInfo post = feedInfo == null ? postList.get(currentIndex) : feedInfo.getPost();
        if (MySqlLiteDataBase.getInstance().insertDownload(post)) {
            OfflineController.getInstance().notifyDataChanged();
            refreshDownloadState();
        } else {
            Toaster.toastLong(R.string.failed_to_add_offline);
        }
    }

    /**
     * Carries the latest progress from onProgress onto the handler.
     */
    private class ProgressUpdater implements Runnable {
        private AudioInfo audio;
        private int progress;

        @Override
        public void run() {
            // Applies only for a post audio while the controller plays the shown post's audio, so
            // progress posted before a page change doesn't move the new page's bar.
            if (audio.isPostAudio() && mediaController.isPlayingAudio(getCurrentAudio())) {
                seekBar.setMax(mediaController.getActiveAudioDuration());
                seekBar.setProgress(progress);
            }
        }

        public void setAudio(AudioInfo audio) {
            this.audio = audio;
        }

        public void setProgress(int progress) {
            this.progress = progress;
        }
    }

    /**
     * Reads the offline record off the main thread and turns its state into an updateDownloadIcon
     * code.
     */
    private class OfflineStateLoader extends PaAsyncTask<String, Void, AudioOfflineInfo> {
        @Override
        protected AudioOfflineInfo doInBackground(String... params) {
            AudioOfflineInfo offlineInfoAudio = MySqlLiteDataBase.getInstance().queryByAudioId(params[0]);

            return offlineInfoAudio;
        }

        @Override
        protected void onPostExecute(AudioOfflineInfo audioOfflineInfo) {
            // No record or a ready record shows the plain icon (0); in progress shows 1, waiting 2
            // and paused 3.
            if (audioOfflineInfo != null && audioOfflineInfo.getState() != OfflineState.READY.getValue()) {
                if (audioOfflineInfo.getState() == OfflineState.PROGRESSING.getValue()) {
                    updateDownloadIcon(1);
                } else if (audioOfflineInfo.getState() == OfflineState.WAIT.getValue()) {
                    updateDownloadIcon(2);
                } else if (audioOfflineInfo.getState() == OfflineState.PAUSE.getValue()) {
                    updateDownloadIcon(3);
                } else if (audioOfflineInfo.getState() == OfflineState.DONE.getValue() && !audioOfflineInfo.isMissing()) {
                    // A finished download counts as done only if its file isn't missing; otherwise
                    // the default icon (-1) is shown.
                    updateDownloadIcon(4);
                } else {
                    updateDownloadIcon(-1);
                }
            } else {
                updateDownloadIcon(0);
            }
        }
    }
}
