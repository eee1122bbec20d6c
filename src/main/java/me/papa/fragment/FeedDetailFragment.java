/*
 * Shows one post in full: a square photo pager, the author row, an audio panel with seek bar,
 * press-and-hold forward and rewind buttons and a play timer, the liked-by avatars, the caption
 * and a paged comment list, with a bottom bar for text or recorded replies. onCreate loads the
 * feed from FeedStore and requests the post detail. The list header and footer hooks bind the
 * header and fetch the first comment page. Selecting a pager page reruns the full bind after 500
 * ms. Reply targets live in atGroups, kept in step with adapter positions and the names text, and
 * are sent as a JSON list of ids.
 */
package me.papa.fragment;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.papa.model.PostDetailInfo;
import me.papa.http.ResponseMessage;
import me.papa.api.AbstractApiCallbacks;
import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.Preferences;
import me.papa.R;
import me.papa.activity.MainFragmentActivity;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.CommentListAdapter;
import me.papa.adapter.PhotoViewPagerAdapter;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.request.CommentRequest;
import me.papa.api.request.DeleteCommentRequest;
import me.papa.api.request.FetchCommentListRequest;
import me.papa.api.request.LikeRequest;
import me.papa.api.request.PostDetailRequest;
import me.papa.api.request.ReportCommentRequest;
import me.papa.audio.AudioOfflineDownTask;
import me.papa.audio.AudioProgressStore;
import me.papa.database.MySqlLiteDataBase;
import me.papa.listener.LikeLinkClickListener;
import me.papa.listener.PlayTimerListener;
import me.papa.listener.RecordButtonTouchCallback;
import me.papa.listener.RecordUploadListener;
import me.papa.model.AudioInfo;
import me.papa.model.AudioOfflineInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.model.CommentInfo;
import me.papa.model.FavorInfo;
import me.papa.model.FeedInfo;
import me.papa.model.response.LooseListResponse;
import me.papa.model.PostInfo;
import me.papa.model.RecordInfo;
import me.papa.model.UserInfo;
import me.papa.service.ActionBarService;
import me.papa.service.AudioPlayControler;
import me.papa.utils.AudioHelper;
import me.papa.service.AuthHelper;
import me.papa.store.FeedStore;
import me.papa.store.UserStore;
import me.papa.utils.CaptionUtil;
import me.papa.utils.CollectionUtils;
import me.papa.utils.DetailMoreUtils;
import me.papa.utils.FragmentUtils;
import me.papa.utils.Log;
import me.papa.utils.NetworkUtil;
import me.papa.utils.RecordUtil;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;
import me.papa.utils.ViewUtils;
import me.papa.widget.AudioPlayerButton;
import me.papa.widget.AudioRecordButton;
import me.papa.widget.DetailLikeAvatar;
import me.papa.widget.LikeButton;
import me.papa.widget.LikeDialog;
import me.papa.widget.image.PaImageView;
import me.papa.widget.PapaDialogBuilder;
import me.papa.widget.PullToRefreshBase;
import me.papa.widget.PullToRefreshListView;

/**
 * The photo adapter's scroll listener is served by getScrollY. The record button's touch and
 * upload callbacks are served by checkSlide, checkLock and the on-record methods further down.
 * This fragment is passed as all three callbacks of the record button in onCreateView.
 */
public class FeedDetailFragment extends BaseListFragment implements PhotoViewPagerAdapter.ScrollYListener, RecordButtonTouchCallback, RecordUploadListener {
    /**
     * This screen's list, of the older pull-to-refresh widget (the one the base class names
     * listView is of the newer one).
     */
    protected PullToRefreshListView listView;

    /**
     * The player of the older screens, taken in onCreate.
     */
    AudioPlayControler playController;

    /**
     * Loader id that is destroyed on every pager page change, so a loader still registered under
     * it for the previous post is torn down.
     */
    private static final int LOADER_ID_MORE_USERS = 2131230751;

    /**
     * Kept from onCreateView so bindViews can inflate one pager page view per large image.
     */
    protected LayoutInflater inflater;
    /**
     * Source of the shown post. getPost, the image lists, the author, the create time and the
     * title all read through it, and they return null or 0 while it is null. It is filled from
     * FeedStore in onCreate, and its post is replaced by setPost when the detail arrives.
     */
    protected FeedInfo feedInfo;

    /**
     * When true, constructAndPerformRequest returns without sending. This is a separate flag from
     * the one inside StreamingRequestCallbacks.
     */
    protected boolean loading = false;
    /**
     * Pager page last selected. It is put in the bundles for the share and favor-list screens and
     * restored to the pager in onResume.
     */
    protected int postPosition;
    /**
     * Feed id from the arguments. It is used to look up feedInfo and as the fallback id for the
     * detail request.
     */
    protected String feedId;

    protected ImageView moreButton;

    protected ViewGroup headerView;

    protected LinearLayout bottomBar;
    protected TextView durationText;
    protected TextView playCountText;

    protected ImageView shareButton;

    protected ViewStub emptyViewStub;

    private ViewStub guideStub;

    /**
     * Parent passed to onCreateView. It is used only for layout params when pager pages are
     * inflated, and the pages are not attached to it.
     */
    private ViewGroup photoParent;

    private ViewPager photoPager;

    private PhotoViewPagerAdapter photoAdapter;

    /**
     * User id from the arguments to pre-fill as a reply target. It is cleared in onPause, after
     * which neither onCreateView nor the handler seeds it again.
     */
    String extraUserId;

    /**
     * Footer spinner for post and comment loading. It is assigned in onInflateFooter, so
     * setLoadingVisible needs the footer inflated first.
     */
    protected ProgressBar loadingBar;

    protected TextView timeText;

    protected TextView nameText;

    protected TextView commentCountText;

    private ImageView clearAtButton;

    TextView currentTimeText;

    ImageView playTimerButton;

    private ImageView nextButton;

    TextView remainingTimeText;

    private ImageView previousButton;

    protected ViewGroup footerView;

    private ViewGroup audioPanelTop;

    ViewGroup audioPanel;

    private ViewGroup audioTimeContainer;

    private ViewGroup audioControlsContainer;

    private ImageView playModeButton;

    private ImageView offlineButton;

    private RelativeLayout captionLayout;

    SeekBar progressBar;

    /**
     * Progress captured when a seek drag starts. onProgressChanged resets it to 0 once the bar
     * reaches or passes it.
     */
    int seekProgress;

    private TextView captionText;

    LooseListResponse looseListResponse;

    ImageView sendButton;

    protected LikeButton likeButton;

    protected AudioPlayerButton audioPlayerButton;

    private FrameLayout scrollAnchor;

    protected ViewGroup favorAvatarsContainer;

    /**
     * Screen width in pixels, taken in onCreate. The photo pager is this size on both sides, and
     * the panel and play-button offsets are computed from it.
     */
    protected int screenWidth;

    /**
     * Subtracted from the screen width to place the audio panel's top, so the panel overlaps the
     * bottom of the square photo.
     */
    private int panelMargin;

    /**
     * Like count copied from the post by bindFavors and compared with the avatar limit to decide
     * whether the more button shows.
     */
    private int likesCount;

    protected FrameLayout footerContainer;

    /**
     * Created on the first request and reused. Its post parameter is read from getPost at each
     * perform, so it always names the post shown at that moment.
     */
    protected FetchCommentListRequest commentListRequest;

    protected ImageView verifiedIcon;

    protected PaImageView authorAvatar;

    AudioRecordButton recordButton;

    ViewGroup recordContainer;

    private CommentListAdapter commentAdapter;

    protected ImageView moreFavorsButton;

    EditText commentInput;

    private TextWatcher commentWatcher;

    protected DetailMoreUtils moreUtils;

    TextView postCommentButton;

    protected LinearLayout likesLayout;

    ImageView recordSwitchButton;

    RelativeLayout atPanel;

    TextView atNamesText;

    /**
     * Reply targets as AtUserGroup items, in the order their names appear in atNamesText. The
     * positions inside are comment-adapter indexes, and removeAtUser shifts them when a comment is
     * deleted.
     */
    List atGroups;

    /**
     * Created once alongside the request. Its loading flag tells onSuccess whether to clear the
     * list before adding.
     */
    private StreamingRequestCallbacks streamingCallbacks;

    /**
     * 52 dp converted to pixels. bindFavors divides the usable width by this to get the number of
     * avatar slots.
     */
    private Float density;

    /**
     * Set by showCommentOptions to 1001, 1002 or 1003 before the dialog shows. The dialog's click
     * handler reads it to map the tapped row to delete or report.
     */
    int ownershipAction;

    /**
     * Callbacks from the timer button's dialog. onShutDown puts back the plain timer icon.
     * onSetting shows the set-timer icon and registers playTimerCallback, so the icon can reset
     * when the timer fires.
     */
    private PlayTimerListener.PlayTimerResultListener playTimerListener = new PlayTimerListener.PlayTimerResultListener() {
        @Override
        public final void onShutDown() {
            FeedDetailFragment.this.playTimerButton.setImageResource(R.drawable.selector_btn_test_audio_detail);
        }

        @Override
        public final void onSetting() {
            FeedDetailFragment.this.playTimerButton.setImageResource(R.drawable.selector_btn_test_close_audio_detail);
            refreshPlayTimer();
        }
    };

    /**
     * Runs when the controller's timer fires. The icon goes back only if the play time has
     * returned to its first enum value, the same test bindViews uses when choosing the icon.
     */
    private AudioPlayControler.PlayTimerCallBack playTimerCallback = new AudioPlayControler.PlayTimerCallBack() {
        @Override
        public final void onPlayTimerTriggered() {
            if (playController.getPlayTime().ordinal() == 0) {
                FeedDetailFragment.this.playTimerButton.setImageResource(R.drawable.selector_btn_test_audio_detail);
            }
        }
    };

    /**
     * Rebinds the whole screen for the post at the current pager page. It is posted 500 ms after
     * onPageSelected and skipped once the fragment is detached. The title and play widgets come
     * first, then the menu and header sections. bindComments clears and refetches the list,
     * clearAtUsers then drops reply marks left from before, and the post detail request comes last
     * so the fresh counts arrive afterwards.
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public final void run() {
            if (FeedDetailFragment.this.getActivity() != null) {
                ActionBarService.getInstance(FeedDetailFragment.this.getActivity()).setTitle(FeedDetailFragment.this.getTitleText());
                FeedDetailFragment.this.resetPlaybackUi();
                FeedDetailFragment.this.restorePlaybackProgress();
                FeedDetailFragment.this.moreUtils.setPost(FeedDetailFragment.this.getPost());
                FeedDetailFragment.this.moreUtils.refresh();
                FeedDetailFragment.this.bindHeader();
                FeedDetailFragment.this.bindFavors();
                FeedDetailFragment.this.bindCaption();
                FeedDetailFragment.this.bindComments();
                FeedDetailFragment.this.clearAtUsers();
                FeedDetailFragment.this.loadPost(FeedDetailFragment.this.getPost().getId());
            }
        }
    };

    /**
     * Callbacks for the comment list request. loading is set by constructAndPerformRequest: true for a first page,
     * false for a next page.
     */
    public class StreamingRequestCallbacks extends AbstractStreamingApiCallbacks {
        /**
         * True for a first-page request, so the next success clears the list before adding. It is
         * reset to false after one success, so later pages append.
         */
        boolean loading;

        protected StreamingRequestCallbacks() {
        }

        @Override
        protected final void onSuccess(Object data) {
            BaseListResponse baseListResponse = (BaseListResponse) data;
            // The adapter is cleared only when a page arrives, not when the request is sent, so
            // the old comments stay on screen until the new first page replaces them.
            if (this.loading) {
                FeedDetailFragment.this.getCommentAdapter().clearItem();
            }
            this.loading = false;
            LooseListResponse looseListResponse = baseListResponse.getLooseListResponse();
            if (looseListResponse != null) {
                List list = looseListResponse.getList();
                if (!CollectionUtils.isEmpty(list)) {
                    FeedDetailFragment.this.getCommentAdapter().addItem(list);
                }
                // The cursor and has-more flag drive the next-page request. When the response
                // carries no list object, neither is updated and the previous values stay.
                FeedDetailFragment.this.setNextCursorId(looseListResponse.getNextCursorId());
                FeedDetailFragment.this.setNeedLoadMore(looseListResponse.getHasMore());
            }
            // The shown count only grows here. If the post says 3 and the adapter now holds 5, the
            // label shows 5 and the post is set to 5. If the adapter holds 3 and the post says 5,
            // the label is left alone. When both are zero, the no-comment text shows.
            int commentCount = FeedDetailFragment.this.getPost().getCommentCount();
            int count = FeedDetailFragment.this.getCommentAdapter().getCount();
            if (count > commentCount) {
                FeedDetailFragment.this.commentCountText.setText(String.format(FeedDetailFragment.this.getString(R.string.comment_count), Integer.valueOf(count)));
                FeedDetailFragment.this.getPost().setCommentCount(count);
            } else if (count == 0 && commentCount == 0) {
                FeedDetailFragment.this.commentCountText.setText(FeedDetailFragment.this.getString(R.string.nocomment));
            }
            // The footer spinner stays visible while more pages remain.
            FeedDetailFragment.this.setLoadingVisible(FeedDetailFragment.this.isNeedLoadMore());
            FeedDetailFragment.this.listView.setRefreshing(false);
            FeedDetailFragment.this.getCommentAdapter().notifyDataSetChanged();
        }

        @Override
        protected final void onResponse(ApiResponse apiResponse) {
            Toaster.showMessage(FeedDetailFragment.this.getActivity(), R.string.post_comment_failed);
            FeedDetailFragment.this.getCommentAdapter().notifyDataSetChanged();
            super.onResponse(apiResponse);
        }

        @Override
        public final void onRequestStart() {
            // Start and finish each call toggleLoading once, so the two must arrive as a pair.
            // Finish also ends any refresh state of the list.
            FeedDetailFragment.this.toggleLoading();
        }

        @Override
        public final void onRequestFinished() {
            FeedDetailFragment.this.toggleLoading();
            FeedDetailFragment.this.listView.onRefreshComplete();
        }
    }

    /**
     * Turns reply targets into a JSON array of their user ids using Jackson. For example, groups
     * for users 12 and 34 give ["12","34"], and an empty list gives []. Any serialization error is
     * printed, and the empty string is returned instead.
     */
    private static String toUserIdsJson(List list) {
        ArrayList arrayList = new ArrayList();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            arrayList.add(((AtUserGroup) it.next()).user.getId());
        }
        String fallback = "";
        try {
            return new ObjectMapper().writeValueAsString(arrayList);
        } catch (JsonGenerationException e) {
            e.printStackTrace();
            return fallback;
        } catch (JsonMappingException e2) {
            e2.printStackTrace();
            return fallback;
        } catch (IOException e3) {
            e3.printStackTrace();
            return fallback;
        }
    }

    /**
     * Binds every header view once the header is inflated. The post's audio is swapped for the
     * controller's before any time label or play button reads it. The photo pager is set up only
     * while the fragment is attached.
     */
    void bindViews(View view) {
        this.audioPanelTop = (ViewGroup) view.findViewById(R.id.audio_zone);
        this.audioPanel = (ViewGroup) view.findViewById(R.id.detail_audio_zone);
        this.audioPanel.setClickable(true);
        // Places the panel's top panelMargin pixels above the photo's bottom edge. For example, a
        // width of 1080 and a margin of 100 give a top margin of 980.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.audioPanel.getLayoutParams();
        layoutParams.topMargin = PapaApplication.getScreenWidth() - this.panelMargin;
        this.audioPanel.setLayoutParams(layoutParams);
        // When the controller is already playing this post, the post takes the controller's
        // AudioInfo, so the button and panel reflect the live play state.
        if (isPlayingThisPost(getPost())) {
            getPost().setAudio(playController.getCurrPlayInfo().getAudioInfo());
        }
        this.audioTimeContainer = (ViewGroup) view.findViewById(R.id.audio_time_container);
        this.audioControlsContainer = (ViewGroup) view.findViewById(R.id.audio_controls_container);
        this.currentTimeText = (TextView) view.findViewById(R.id.audio_current_time);
        this.remainingTimeText = (TextView) view.findViewById(R.id.audio_remaining_time);
        // The audio length is multiplied by 1000 for the millisecond formatter. A length of 90
        // shows 0 elapsed and 90000 ms remaining. Missing or non-positive lengths leave the labels
        // as laid out.
        if (!(getPost() == null || getPost().getAudio() == null || getPost().getAudio().getLength() <= 0)) {
            this.currentTimeText.setText(Utils.getAudioTimeStr(Utils.millisToTime(0), false));
            this.remainingTimeText.setText(Utils.getAudioTimeStr(Utils.millisToTime(((long) getPost().getAudio().getLength()) * 1000), false));
        }
        this.authorAvatar = (PaImageView) view.findViewById(R.id.iv_staff_avatar);
        this.verifiedIcon = (ImageView) view.findViewById(R.id.post_verified_icon);
        bindVerified();
        this.timeText = (TextView) view.findViewById(R.id.tv_staff_name_recording_timing);
        this.nameText = (TextView) view.findViewById(R.id.tv_staff_name);
        this.playCountText = (TextView) view.findViewById(R.id.tv_recording_play_number);
        this.audioPlayerButton = (AudioPlayerButton) view.findViewById(R.id.top_post_play_button);
        RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) this.audioPlayerButton.getLayoutParams();
        // Centres the play button on the photo's bottom edge. A width of 1080 and a 120 px button
        // give 1080 - 60 = 1020.
        layoutParams2.topMargin = PapaApplication.getScreenWidth() - (getResources().getDimensionPixelSize(R.dimen.audio_control_btn_width) / 2);
        this.audioPlayerButton.setLayoutParams(layoutParams2);
        this.commentCountText = (TextView) view.findViewById(R.id.tv_total_comments);
        this.emptyViewStub = (ViewStub) view.findViewById(R.id.loading_footer);
        this.likesLayout = (LinearLayout) view.findViewById(R.id.likes_layout);
        this.playModeButton = (ImageView) view.findViewById(R.id.audio_controls_mode_icon);
        this.playTimerButton = (ImageView) view.findViewById(R.id.audio_post_timer_icon);
        this.nextButton = (ImageView) view.findViewById(R.id.audio_post_next);
        this.previousButton = (ImageView) view.findViewById(R.id.audio_post_previous);
        // The timer icon shows its set state whenever the controller's play time is not its first
        // enum value.
        if (playController.getPlayTime().ordinal() != 0) {
            this.playTimerButton.setImageResource(R.drawable.selector_btn_test_close_audio_detail);
        }
        this.playModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // togglePlayMode returns the new mode, and that value picks the icon.
                FeedDetailFragment.this.updatePlayModeIcon(playController.togglePlayMode());
            }
        });
        this.nextButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent event) {
                if (FeedDetailFragment.this.getPost() != null) {
                    // ACTION_DOWN and ACTION_MOVE keep fast forward
                    // running. Up, cancel and any other action stop it. Returning true keeps later
                    // events coming to this view.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_MOVE:
                            playController.startForward(FeedDetailFragment.this.getPost().getId());
                            if (playController.getAudioPlayService() != null) {
                                playController.getAudioPlayService().getAudioPlayer().setForwardOnly(false);
                            }
                            break;
                        default:
                            playController.stopForward(FeedDetailFragment.this.getPost().getId());
                            break;
                    }
                }
                return true;
            }
        });
        // Uses the same press-and-hold scheme as the next button, but for rewind. Unlike next, it
        // leaves the player's forward-only flag untouched.
        this.previousButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent event) {
                if (FeedDetailFragment.this.getPost() != null) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_MOVE:
                            playController.startRewind(FeedDetailFragment.this.getPost().getId());
                            break;
                        default:
                            playController.stopRewind(FeedDetailFragment.this.getPost().getId());
                            break;
                    }
                }
                return true;
            }
        });
        this.playTimerButton.setOnClickListener(new PlayTimerListener(getActivity(), this.playTimerListener));
        this.captionLayout = (RelativeLayout) view.findViewById(R.id.rl_caption);
        this.captionText = (TextView) view.findViewById(R.id.tv_audio_caption);
        this.favorAvatarsContainer = (ViewGroup) view.findViewById(R.id.scroll_anchor_view);
        this.likeButton = (LikeButton) view.findViewById(R.id.post_like_button);
        this.moreFavorsButton = (ImageView) view.findViewById(R.id.more_favors_button);
        this.progressBar = (SeekBar) view.findViewById(R.id.audio_progress_bar);
        this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (playController.getAudioPlayService() != null) {
                    // The first update at or past the drag's start point turns forward-only on and
                    // zeroes seekProgress. With seekProgress at 0, every later update repeats
                    // this. The listener also fires for setProgress calls made by onProgress, so
                    // the time labels follow playback as well.
                    if (progress >= FeedDetailFragment.this.seekProgress) {
                        FeedDetailFragment.this.seekProgress = 0;
                        playController.getAudioPlayService().getAudioPlayer().setForwardOnly(true);
                    }
                    // Progress is in milliseconds. Example: with max 90000 and progress 30000, elapsed
                    // shows 30000 ms and remaining 60000 ms.
                    FeedDetailFragment.this.currentTimeText.setText(Utils.getAudioTimeStr(Utils.millisToTime(progress), false));
                    FeedDetailFragment.this.remainingTimeText.setText(Utils.getAudioTimeStr(Utils.millisToTime(seekBar.getMax() - progress), false));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
                // Pauses the player's progress updates for the duration of the drag, turns
                // forward-only off and remembers where the drag began.
                if (playController.getAudioPlayService() != null) {
                    playController.getAudioPlayService().getAudioPlayer().pauseProgress();
                    playController.getAudioPlayService().getAudioPlayer().setForwardOnly(false);
                    FeedDetailFragment.this.seekProgress = seekBar.getProgress();
                }
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
                if (playController.getAudioPlayService() == null) {
                    return;
                }
                playController.getAudioPlayService().getAudioPlayer().resumeProgress();
                // When the audio is not playing, the new position is also stored on the active
                // AudioInfo and saved to AudioProgressStore. If the player is still preparing,
                // playback is restarted from that saved position.
                if (playController.getAudioPlayService().getAudioPlayer().getState() != AudioHelper.State.Playing) {
                    playController.getAudioPlayService().getAudioPlayer().seekTo(seekBar.getProgress());
                    AudioInfo activeAudioInfo = playController.getActiveAudioInfo();
                    activeAudioInfo.setCurrPositon(seekBar.getProgress());
                    AudioProgressStore.getInstance().save(activeAudioInfo);
                    if (playController.getAudioPlayService().getAudioPlayer().getState() == AudioHelper.State.Preparing) {
                        playController.playWithSavedProgress(activeAudioInfo);
                    }
                } else {
                    // Audio that is playing just jumps to the new position.
                    playController.getAudioPlayService().getAudioPlayer().seekTo(seekBar.getProgress());
                }
            }
        });
        if (getActivity() != null) {
            // The panel shows only when this post's audio has its panel flag set, and then it is
            // placed at the same offset as above.
            if (getPost() == null || getPost().getAudio() == null || !getPost().getAudio().isPanelVisible()) {
                this.audioPanel.setVisibility(View.GONE);
            } else {
                RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams) this.audioPanel.getLayoutParams();
                layoutParams3.topMargin = PapaApplication.getScreenWidth() - this.panelMargin;
                this.audioPanel.setLayoutParams(layoutParams3);
                this.audioPanel.setVisibility(View.VISIBLE);
            }
            this.photoPager = (ViewPager) view.findViewById(R.id.detail_pager);
            RelativeLayout.LayoutParams layoutParams4 = (RelativeLayout.LayoutParams) this.photoPager.getLayoutParams();
            // The pager is square, with screenWidth on both sides, which is what the panel and
            // button offsets assume.
            layoutParams4.width = this.screenWidth;
            layoutParams4.height = this.screenWidth;
            this.photoPager.setLayoutParams(layoutParams4);
            this.photoPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // positionOffset is the fraction of a page dragged. This fires on every scroll
                    // frame once a swipe passes 30% of a page, so onPhotoSwipe can run many times
                    // in one swipe.
                    if (((double) positionOffset) >= 0.3d) {
                        FeedDetailFragment.this.onPhotoSwipe();
                    }
                }

                @Override
                public final void onPageScrollStateChanged(int i) {
                }

                @Override
                public final void onPageSelected(int i) {
                    // On a new page, the more-users loader is destroyed, the position is stored,
                    // any pending rebind is cancelled and a new one is scheduled 500 ms out. Quick
                    // swipes therefore rebind only the page they stop on. The offline icon is
                    // refreshed right away.
                    FeedDetailFragment.this.getLoaderManager().destroyLoader(FeedDetailFragment.LOADER_ID_MORE_USERS);
                    FeedDetailFragment.this.postPosition = i;
                    FeedDetailFragment.this.handler.removeCallbacks(FeedDetailFragment.this.refreshRunnable);
                    FeedDetailFragment.this.handler.postDelayed(FeedDetailFragment.this.refreshRunnable, 500);
                    FeedDetailFragment.this.updateOfflineState(0);
                }
            });
            this.photoPager.setAdapter(getPhotoAdapter());
            // One page view is inflated per large image, with photoParent used for layout params
            // only. When there are no images, the adapter is given no pages.
            List arrayList = new ArrayList();
            if (!CollectionUtils.isEmpty(getLargeImages())) {
                int size = getLargeImages().size();
                for (int i = 0; i < size; i++) {
                    arrayList.add(inflater.inflate(R.layout.detail_image_view, this.photoParent, false));
                }
                // The last flag is true when the feed's type equals the likes feed type.
                getPhotoAdapter().setImages(arrayList, getLargeImages(), getMidImages(), getSmallImages(), getMiniImages(), StringUtils.equals(FeedInfo.FeedType.FeedTypeLikes.getValue(), this.feedInfo.getType()));
                getPhotoAdapter().setScrollYListener(this);
                getPhotoAdapter().notifyDataSetChanged();
            }
        }
        this.durationText = (TextView) view.findViewById(R.id.duration);
        this.offlineButton = (ImageView) view.findViewById(R.id.audio_offline_icon);
        this.offlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (FeedDetailFragment.this.getFeedInfo() != null && FeedDetailFragment.this.getPost() != null) {
                    // Reads this audio's download record from the local database to choose what
                    // the click does.
                    AudioOfflineInfo findByAudioId = MySqlLiteDataBase.getInstance(FeedDetailFragment.this.getActivity()).findByAudioId(FeedDetailFragment.this.getPost().getAudio().getId());
                    if (findByAudioId == null) {
                        ApiHttpClient.getInstance(AppContext.getContext());
                        if (!ApiHttpClient.isLoggedIn()) {
                            Toaster.showMessage(AppContext.getContext(), R.string.need_login);
                        } else if (MySqlLiteDataBase.getInstance(FeedDetailFragment.this.getActivity()).insertDownload(FeedDetailFragment.this.getFeedInfo())) {
                            // Off Wi-Fi, the user confirms first through the resume dialog. Both
                            // of its callbacks update the icon, and confirming also queues the
                            // animation tick 200 ms later.
                            if (!NetworkUtil.isWiFi()) {
                                AudioOfflineDownTask.getInstance(FeedDetailFragment.this.getActivity()).showResumeDialog(FeedDetailFragment.this.getActivity(), FeedDetailFragment.this.getPost().getAudio().getId(), new AudioOfflineDownTask.CallBack() {
                                    @Override
                                    public final void onConfirm(AudioOfflineInfo audioOfflineInfo) {
                                        Message obtain = Message.obtain();
                                        obtain.what = 101;
                                        FeedDetailFragment.this.updateOfflineIcon(audioOfflineInfo, 0);
                                        FeedDetailFragment.this.handler.sendMessageDelayed(obtain, 200);
                                    }

                                    @Override
                                    public final void onRetry(AudioOfflineInfo audioOfflineInfo) {
                                        FeedDetailFragment.this.updateOfflineIcon(audioOfflineInfo, 0);
                                    }
                                });
                            } else {
                                // On Wi-Fi the download starts now. The record fetched above is
                                // still null here, so the icon first shows the idle drawable. The
                                // 101 message 200 ms later re-reads the new record and starts the
                                // animation.
                                AudioOfflineDownTask.getInstance(FeedDetailFragment.this.getActivity()).startDownloads();
                                Message obtain = Message.obtain();
                                obtain.what = 101;
                                FeedDetailFragment.this.updateOfflineIcon(findByAudioId, 0);
                                FeedDetailFragment.this.handler.sendMessageDelayed(obtain, 200);
                            }
                        } else {
                            Toaster.showMessage(FeedDetailFragment.this.getActivity(), R.string.exist_download_file);
                        }
                    } else if (findByAudioId.getState() == -1 || findByAudioId.getState() == 0) {
                        AudioOfflineDownTask.getInstance(FeedDetailFragment.this.getActivity()).stopTask(findByAudioId);
                        FeedDetailFragment.this.updateOfflineIcon(findByAudioId, 0);
                    } else if (findByAudioId.getState() == 2) {
                        findByAudioId.setState(0);
                        MySqlLiteDataBase.getInstance(FeedDetailFragment.this.getActivity()).updateDownloadInfo(findByAudioId);
                        AudioOfflineDownTask.getInstance(FeedDetailFragment.this.getActivity()).startDownloads();
                        FeedDetailFragment.this.updateOfflineIcon(findByAudioId, 0);
                    }
                }
            }
        });
        // Sets the offline icon for the current post and starts the frame loop if its record is in
        // state -1 or 0.
        updateOfflineState(0);
        // Without a feed, the header sections are skipped and the likes row is hidden.
        if (this.feedInfo != null) {
            bindHeader();
            bindFavors();
            bindCaption();
        } else {
            this.likesLayout.setVisibility(View.GONE);
        }
        // A post with no audio object hides every audio view. bindHeader hides them as well when
        // the length is zero.
        if (getPost() != null && getPost().getAudio() == null) {
            hideAudioViews();
        }
        // Hook for subclasses, run once all header views exist.
        onHeaderViewsBound();
        updatePlayModeIcon(playController.getPlayMode());
    }

    /**
     * On click, hands the given user to the base class's user link listener.
     */
    private void bindAvatarClick(View view, final UserInfo userInfo) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                FeedDetailFragment.this.getUserLinkClickListener().onClick(userInfo);
            }
        });
    }

    // Drops the comment at the given list position from the @-mentions and shifts the later positions up.
    void removeAtUser(UserInfo userInfo, int position) {
        // Positions greater than the deleted one move down by one, and the one equal to it is
        // removed. For example, group positions [1, 4] with position 2 deleted become [1, 3].
        int removeIndex = -1;
        for (int i = 0; i < this.atGroups.size(); i++) {
            List positions = ((AtUserGroup) this.atGroups.get(i)).positions;
            int found = -1;
            for (int j = 0; j < positions.size(); j++) {
                int value = (Integer) positions.get(j);
                if (((Integer) positions.get(j)).intValue() > position) {
                    positions.set(j, value - 1);
                } else if (value == position) {
                    found = j;
                }
            }
            if (found != -1) {
                positions.remove(found);
                // Once a group has no positions left, its name is cut from the names text. With
                // text "A, B", a trailing separator gives "A, B, ". Removing "A, " leaves "B, ",
                // and the last separator is trimmed to "B". A lone name leaves empty text and
                // hides the panel.
                if (positions.isEmpty()) {
                    String charSequence = this.atNamesText.getText().toString();
                    String name = userInfo.getName();
                    String nameEntry = name + ", ";
                    if (this.atGroups.size() != 0) {
                        charSequence = charSequence + ", ";
                    }
                    int indexOf = charSequence.indexOf(nameEntry);
                    int length = nameEntry.length() + indexOf;
                    String substring = charSequence.substring(0, indexOf);
                    String substring2 = charSequence.substring(length);
                    String remaining = substring + substring2;
                    if (remaining.indexOf(", ") == -1) {
                        this.atPanel.setVisibility(View.GONE);
                        this.atNamesText.setText(remaining);
                        removeIndex = i;
                    } else {
                        String trimmed = remaining.substring(0, remaining.lastIndexOf(", "));
                        this.atPanel.setVisibility(View.VISIBLE);
                        this.atNamesText.setText(trimmed);
                        removeIndex = i;
                    }
                }
            }
        }
        // The emptied group is removed after the loop, because removing it inside the loop would
        // shift the indexes being walked.
        if (removeIndex != -1) {
            this.atGroups.remove(removeIndex);
        }
    }

    private void updatePlayModeIcon(AudioPlayControler.PlayMode playMode) {
        if (playMode == AudioPlayControler.PlayMode.MODE_DEFAULT) {
            this.playModeButton.setImageResource(R.drawable.selector_btn_audio_mode_detail);
        } else {
            this.playModeButton.setImageResource(R.drawable.selector_btn_audio_mode_single_detail);
        }
    }

    /**
     * The seek bar follows the controller only for this post's audio, and any other post starts at
     * 0. Max is set before progress because SeekBar clamps progress to its current max.
     */
    final void restorePlaybackProgress() {
        if (getPost() == null || !playController.isCurrentAudio(getPost().getAudio())) {
            this.progressBar.setProgress(0);
            return;
        }
        this.progressBar.setMax(playController.getActivePostMaxLength());
        this.progressBar.setProgress(playController.getPausePostProgress());
    }

    /**
     * Cancels any recording under way and rebinds the play button and duration to the current
     * post's audio. It runs on each page rebind and on pause.
     */
    final void resetPlaybackUi() {
        if (this.recordButton != null) {
            this.recordButton.cancelRecording();
        }
        if (getPost() != null) {
            this.audioPlayerButton.bindAudio(getPost().getAudio());
            if (getPost().getAudio() != null) {
                this.durationText.setText(Utils.formatLength(getPost().getAudio().getLength()));
            }
        }
    }

    /**
     * The caption row shows only when the extended caption is non-empty. Logged-out users are then
     * shown the plain caption. The offline button shows only for audio with a positive length.
     */
    final void bindCaption() {
        if (!TextUtils.isEmpty(getPost().getCaptionEx())) {
            this.captionLayout.setVisibility(View.VISIBLE);
            this.captionLayout.setVisibility(View.VISIBLE);
            ApiHttpClient.getInstance(AppContext.getContext());
            // Logged-out users get the plain caption. Logged-in users get the extended caption,
            // with at-users and external mentions linked by CaptionUtil.
            if (!ApiHttpClient.isLoggedIn()) {
                this.captionText.setText(getPost().getCaption());
            } else {
                this.captionText.setText(StringUtils.toSpannable((CharSequence) getPost().getCaptionEx()));
                CaptionUtil captionUtil = new CaptionUtil(getActivity());
                captionUtil.filterAts(this.captionText, getPost().getCaptionEx(), getPost().getAtList(), getPost().getExternalAt());
            }
        } else {
            this.captionLayout.setVisibility(View.GONE);
        }
        if (this.offlineButton != null) {
            if (getPost() == null || getPost().getAudio() == null || getPost().getAudio().getLength() <= 0) {
                this.offlineButton.setVisibility(View.GONE);
            } else {
                this.offlineButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hides every audio view, including the panel.
     */
    private void hideAudioViews() {
        this.audioPlayerButton.setVisibility(View.GONE);
        this.durationText.setVisibility(View.GONE);
        this.playCountText.setVisibility(View.GONE);
        this.progressBar.setVisibility(View.GONE);
        this.audioPanel.setVisibility(View.GONE);
    }

    /**
     * Shows the play views with the post's play count. The panel opens only when the controller's
     * current audio is this post's and its panel flag is set. The post must have audio here.
     */
    private void showAudioViews() {
        this.audioPlayerButton.setVisibility(View.VISIBLE);
        this.durationText.setVisibility(View.VISIBLE);
        this.playCountText.setVisibility(View.VISIBLE);
        this.playCountText.setText(String.format(getActivity().getString(R.string.tv_recording_play_number), Integer.valueOf(getPost().getPlayedCount())));
        this.progressBar.setVisibility(View.VISIBLE);
        this.audioPlayerButton.bindAudio(getPost().getAudio());
        if (playController.isCurrentAudio(getPost().getAudio()) && getPost().getAudio().isPanelVisible()) {
            this.audioPanel.setVisibility(View.VISIBLE);
        } else {
            this.audioPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Built lazily on first use. A double tap on a photo always shows the like dialog, but it only
     * likes a post that is not yet favored, so it never unlikes.
     */
    private PhotoViewPagerAdapter getPhotoAdapter() {
        if (this.photoAdapter == null) {
            this.photoAdapter = new PhotoViewPagerAdapter(getActivity());
            this.photoAdapter.setOnDetailImageDoubleClickListener(new PhotoViewPagerAdapter.OnDetailImageDoubleClickListener() {
                @Override
                public final void onDoubleClick() {
                    new LikeDialog(FeedDetailFragment.this.getActivity()).show();
                    if (!FeedDetailFragment.this.getPost().isFavored()) {
                        FeedDetailFragment.this.getLikeLinkClickListener().onClick(FeedDetailFragment.this.feedInfo);
                    }
                }
            });
        }
        return this.photoAdapter;
    }

    /**
     * Binds the author, like and play controls for the current feed. getAuthor2 is used without a
     * check, so a feed must be present. Each call sets a fresh click listener on the play button.
     */
    final void bindHeader() {
        UserInfo author2 = getAuthor2();
        this.likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                FeedDetailFragment.this.getLikeLinkClickListener().onClick(FeedDetailFragment.this.feedInfo);
            }
        });
        bindAvatarClick(this.authorAvatar, author2);
        if (!TextUtils.isEmpty(author2.avatarSmall())) {
            this.authorAvatar.load(author2.avatarSmall(), false);
        }
        this.nameText.setText(author2.getName());
        // A missing or zero length hides all audio views. Otherwise the button, duration and play
        // count are shown and the click handler is attached.
        if (getPost() == null || getPost().getAudio() == null || getPost().getAudio().getLength() <= 0) {
            hideAudioViews();
        } else {
            this.audioPlayerButton.bindAudio(getPost().getAudio());
            this.durationText.setText(Utils.formatLength(getPost().getAudio().getLength()));
            showAudioViews();
            this.audioPlayerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // The play state is read before the click handler runs. If it was STOPPED, the panel
                    // opens and the button shows playing.
                    boolean wasStopped = getPost().getAudio().getPlayState() == AudioInfo.STOPPED;
                    getAudioClickListener().onClick(getPost().getAudio(), getPost(), true);
                    if (wasStopped) {
                        showAudioPanel();
                        audioPlayerButton.showPlaying();
                    }
                    updatePlayModeIcon(playController.getPlayMode());
                }
            });
        }
        this.timeText.setText(Utils.formatCreateTime(getCreateTime2(), getActivity()));
    }

    /**
     * Shows the like count as plain text and sets the button style from the favored flag.
     */
    private void bindLikeCount() {
        this.likeButton.setText(new StringBuilder().append(getPost().getLikesCount()).toString());
        this.likeButton.setLikeButtonStyle(getPost().isFavored());
    }

    /**
     * Shows the comments embedded in the post at once, then requests the first page with
     * clear=true. That page replaces these comments when it arrives.
     */
    final void bindComments() {
        getCommentAdapter().clearItem();
        int commentCount = getPost().getCommentCount();
        if (commentCount > 0) {
            List comments = getPost().getComments();
            this.commentCountText.setText(String.format(getString(R.string.comment_count), Integer.valueOf(commentCount)));
            getCommentAdapter().addItem(comments);
        } else {
            this.commentCountText.setText(getString(R.string.nocomment));
        }
        getCommentAdapter().notifyDataSetChanged();
        setLoadingVisible(true);
        constructAndPerformRequest(true);
    }

    final void bindVerified() {
        if (getPost() == null || !getPost().getAuthor().getVerified()) {
            this.verifiedIcon.setVisibility(View.GONE);
        } else {
            this.verifiedIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebinds the parts that change with the post detail: footer, favors, caption, like count and
     * audio views. A null post changes nothing.
     */
    final void refreshView() {
        if (getPost() != null) {
            updateFooterState(getPost());
            bindFavors();
            bindCaption();
            bindLikeCount();
            if (getPost().getAudio() == null || getPost().getAudio().getLength() <= 0) {
                hideAudioViews();
            } else {
                showAudioViews();
            }
        }
    }

    /**
     * Returns the post's distance, or -1 for a null post. A stored -1 also comes back as -1.
     */
    static int getPostDistance(PostInfo postInfo) {
        return postInfo != null && postInfo.getDistance() != -1 ? postInfo.getDistance() : -1;
    }

    /**
     * The post's author gets delete and report (1003). The comment's author gets delete (1001).
     * Anyone else gets report (1002). The post-author check comes first, so a post author on their
     * own comment gets both rows.
     */
    private void showCommentOptions(final int position) {
        CommentInfo comment = getCommentAdapter().getComment(position);
        String id = getAuthor2().getId();
        String id2 = comment.getAuthor().getId();
        String id3 = AuthHelper.getInstance().getCurrentUser().getId();
        if (id.equals(id3)) {
            this.ownershipAction = 1003;
        } else if (id2.equals(id3)) {
            this.ownershipAction = 1001;
        } else {
            this.ownershipAction = 1002;
        }
        PapaDialogBuilder papaDialogBuilder = new PapaDialogBuilder(getActivity());
        String[] strArr;
        if (this.ownershipAction == 1002) {
            strArr = new String[]{AppContext.getContext().getResources().getString(R.string.detail_report)};
        } else if (this.ownershipAction == 1001) {
            strArr = new String[]{AppContext.getContext().getResources().getString(R.string.detail_delete_comment)};
        } else if (this.ownershipAction == 1003) {
            strArr = new String[]{AppContext.getContext().getResources().getString(R.string.detail_delete_comment), AppContext.getContext().getResources().getString(R.string.detail_report)};
        } else {
            strArr = new String[]{AppContext.getContext().getResources().getString(R.string.detail_delete_comment)};
        }
        papaDialogBuilder.setItems(strArr, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                // In the two-row menu, row 0 deletes and row 1 reports. Single-row menus ignore
                // which row was tapped.
                switch (FeedDetailFragment.this.ownershipAction) {
                    case 1001:
                        FeedDetailFragment.this.confirmDeleteComment(position);
                        break;
                    case 1002:
                        FeedDetailFragment.this.reportComment(position);
                        break;
                    case 1003:
                        if (which == 0) {
                            FeedDetailFragment.this.confirmDeleteComment(position);
                            break;
                        }
                        if (which == 1) {
                            FeedDetailFragment.this.reportComment(position);
                        }
                        break;
                    default:
                        break;
                }
            }
        }).getDialog().show();
    }

    /**
     * Asks for confirmation first. At confirm time the position is checked against the adapter
     * size again, since the list can change while the dialog is open.
     */
    private void confirmDeleteComment(final int position) {
        DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                if (position < FeedDetailFragment.this.getCommentAdapter().getCount()) {
                    new DeleteCommentRequest(FeedDetailFragment.this.getActivity(), FeedDetailFragment.this.getLoaderManager(), new DeleteCommentCallback(FeedDetailFragment.this, position, FeedDetailFragment.this.getCommentAdapter().getComment(position))).perform(((CommentInfo) FeedDetailFragment.this.getCommentAdapter().getList().get(position)).getId());
                }
            }
        };
        if (getActivity() != null) {
            new PapaDialogBuilder(getActivity()).setTitle(R.string.detail_delete_comment).setMessage(R.string.dialog_ask_delete_comment_message).setPositiveButton(R.string.str_ok, deleteListener).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();
                }
            }).getDialog().show();
        }
    }

    /**
     * Reports the comment at that adapter position by its id. The callback only toasts on success
     * or shows the error.
     */
    private void reportComment(int position) {
        new ReportCommentRequest(getActivity(), getLoaderManager(), new ReportCommentCallback(this)).submitCommentId(((CommentInfo) getCommentAdapter().getList().get(position)).getId());
    }

    /**
     * Hiding uses INVISIBLE, so the spinner keeps its space in the footer.
     */
    void setLoadingVisible(boolean visible) {
        if (visible) {
            this.loadingBar.setVisibility(View.VISIBLE);
        } else {
            this.loadingBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * True only when the controller has a current audio whose post id equals this post's id.
     */
    boolean isPlayingThisPost(PostInfo postInfo) {
        return (postInfo == null || playController.getCurrPlayInfo() == null || playController.getCurrPlayInfo().getAudioInfo() == null || !StringUtils.equals(playController.getCurrPlayInfo().getPostId(), postInfo.getId())) ? false : true;
    }

    /**
     * Codes passed to setFooterVisibility: 1 for tags and favors, 2 for favors only, 3 for tags
     * only, 4 for neither or no post. A detached fragment counts as having no favors. Only favors
     * decide the result: 1 and 2 show the likes row, 3 and 4 hide it.
     */
    void updateFooterState(PostInfo postInfo) {
        if (postInfo == null) {
            setFooterVisibility(4);
            return;
        }
        List tags = postInfo.getTags();
        boolean hasFavors = !CollectionUtils.isEmpty(postInfo.getFavors());
        if (CollectionUtils.isEmpty(tags)) {
            if (!hasFavors || getActivity() == null) {
                setFooterVisibility(4);
            } else {
                setFooterVisibility(2);
            }
        } else if (!hasFavors || getActivity() == null) {
            setFooterVisibility(3);
        } else {
            setFooterVisibility(1);
        }
    }

    /**
     * Unmarks every adapter row of every group, empties the groups, hides the panel and restores
     * the reply prompt text. With no groups it does nothing at all.
     */
    void clearAtUsers() {
        if (!CollectionUtils.isEmpty(this.atGroups)) {
            for (Object item : this.atGroups) {
                AtUserGroup atUserGroup = (AtUserGroup) item;
                if (!CollectionUtils.isEmpty(atUserGroup.positions)) {
                    for (Object position : atUserGroup.positions) {
                        getCommentAdapter().setItemAtState(((Integer) position).intValue(), false);
                    }
                    atUserGroup.positions.clear();
                }
            }
            this.atGroups.clear();
            this.atNamesText.setText(R.string.create_recording_post_reply_alert);
            this.atPanel.setVisibility(View.GONE);
            getCommentAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Cancels any pending animation tick first, so at most one 101 message is queued. The frame
     * index i is passed through to updateOfflineIcon.
     */
    final void updateOfflineState(int i) {
        this.handler.removeMessages(101);
        if (getPost() == null || getPost().getAudio() == null || getPost().getAudio().getLength() <= 0) {
            this.offlineButton.setVisibility(View.GONE);
        } else {
            updateOfflineIcon(MySqlLiteDataBase.getInstance(getActivity()).findByAudioId(getPost().getAudio().getId()), i);
        }
    }

    private void updateOfflineIcon(AudioOfflineInfo audioOfflineInfo, int i) {
        if (audioOfflineInfo == null) {
            this.offlineButton.setImageResource(R.drawable.selector_btn_audio_offline_detail);
        } else if (audioOfflineInfo.getState() == -1 || audioOfflineInfo.getState() == 0) {
            // Cycles through the three "downloading" frames every 200 ms.
            Message obtain = Message.obtain();
            obtain.what = 101;
            // The frame index advances modulo 3, and the tick re-enters through the handler's 101
            // case. i = 0 shows ready2 and queues 1, then ready queues 2, then ready1 queues 0,
            // and so on. The loop stops once the record leaves states -1 and 0 or the post has no
            // audio.
            obtain.arg1 = (i + 1) % 3;
            this.handler.sendMessageDelayed(obtain, 200);
            if (obtain.arg1 == 0) {
                this.offlineButton.setImageResource(R.drawable.selector_btn_audio_offline_detail_ready1);
            } else if (obtain.arg1 == 1) {
                this.offlineButton.setImageResource(R.drawable.selector_btn_audio_offline_detail_ready2);
            } else {
                this.offlineButton.setImageResource(R.drawable.selector_btn_audio_offline_detail_ready);
            }
        } else if (audioOfflineInfo.getState() == 2) {
            this.offlineButton.setImageResource(R.drawable.selector_btn_audio_offline_detail_pause);
        } else if (audioOfflineInfo.getState() == 3) {
            this.offlineButton.setImageResource(R.drawable.selector_btn_audio_offline_detail_cancel);
        }
    }

    private void setFooterVisibility(int i) {
        switch (i) {
            case 1:
            case 2:
                this.likesLayout.setVisibility(View.VISIBLE);
                return;
            case 3:
            case 4:
                this.likesLayout.setVisibility(View.GONE);
                return;
            default:
                return;
        }
    }

    /**
     * Fades the like button in over 500 ms. Fill-after keeps it opaque until the end listener
     * clears the animation.
     */
    void startLikeButtonAnimation() {
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(500);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public final void onAnimationStart(Animation animation) {
                FeedDetailFragment.this.likeButton.setVisibility(View.VISIBLE);
            }

            @Override
            public final void onAnimationRepeat(Animation animation) {
            }

            @Override
            public final void onAnimationEnd(Animation animation) {
                FeedDetailFragment.this.likeButton.clearAnimation();
            }
        });
        this.likeButton.startAnimation(animation);
    }

    private void scrollToCommentTop() {
        if (getView() != null && this.listView != null) {
            // After 200 ms, places the header row half a screen width above the list top, for
            // example -540 px at a width of 1080. This scrolls the top half of the square photo
            // out of view.
            this.handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    ((PullToRefreshListView.InternalListView) FeedDetailFragment.this.listView.getRefreshableView()).setSelectionFromTop(0, -FeedDetailFragment.this.screenWidth / 2);
                }
            }, 200);
        }
    }

    @Override
    protected final void setupListListeners() {
        if (this.listView != null) {
            ((PullToRefreshListView.InternalListView) this.listView.getRefreshableView()).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public final boolean onItemLongClick(AdapterView adapterView, View view, int position, long id) {
                    // The list position counts header rows, and comments start after them.
                    // Example: with one header, position = 3 is comment 2. Positions past the comments,
                    // such as the footer, are rejected.
                    int listHeaderViewsCount = getListHeaderViewsCount();
                    if (position < 0 || position >= FeedDetailFragment.this.getCommentAdapter().getCount() + listHeaderViewsCount) {
                        return false;
                    }
                    int commentIndex = position - listHeaderViewsCount;
                    if (commentIndex < 0) {
                        return false;
                    }
                    FeedDetailFragment.this.showCommentOptions(commentIndex);
                    return true;
                }
            });
        }
    }

    @Override
    protected final void setupAdapter() {
        if (this.listView != null) {
            ((PullToRefreshListView.InternalListView) this.listView.getRefreshableView()).setAdapter(getCommentAdapter());
        }
        // The guide shows only when the list already has comments and the guide switch is on.
        if (getCommentAdapter().getCount() > 0 && MainFragmentActivity.isGuideEnabled()) {
            showGuide();
        }
    }

    @Override
    protected final AbstractAdapter getAdapter() {
        return getCommentAdapter();
    }

    /**
     * Hook called while the pager is dragged past 30% of a page. It is empty here.
     */
    protected void onPhotoSwipe() {
    }

    /**
     * Each image getter returns a one-element list holding the post's image at that size, or null
     * without a feed. bindViews makes one pager page per entry in the large list.
     */
    protected List getLargeImages() {
        if (this.feedInfo == null) {
            return null;
        }
        List arrayList = new ArrayList(1);
        arrayList.add(this.feedInfo.getPost().getImageLarge());
        return arrayList;
    }

    protected List getMidImages() {
        if (this.feedInfo == null) {
            return null;
        }
        List arrayList = new ArrayList(1);
        arrayList.add(this.feedInfo.getPost().getImageMid());
        return arrayList;
    }

    protected List getSmallImages() {
        if (this.feedInfo == null) {
            return null;
        }
        List arrayList = new ArrayList(1);
        arrayList.add(this.feedInfo.getPost().getImageSmall());
        return arrayList;
    }

    protected List getMiniImages() {
        if (this.feedInfo == null) {
            return null;
        }
        List arrayList = new ArrayList(1);
        arrayList.add(this.feedInfo.getPost().getImageMini());
        return arrayList;
    }

    /**
     * The author and create time come from the feed, as null and 0 when there is none. Subclasses
     * can override these getters.
     */
    protected UserInfo getAuthor2() {
        if (this.feedInfo != null) {
            return this.feedInfo.getAuthor();
        }
        return null;
    }

    protected long getCreateTime2() {
        if (this.feedInfo != null) {
            return this.feedInfo.getCreateTime();
        }
        return 0;
    }

    /**
     * Runs from createRightView once the action bar buttons exist. Share opens the overlay with
     * the feed id and page position. More opens the post menu.
     */
    protected final void bindActionBarButtons() {
        if (getActivity() != null) {
            this.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putString("me.papa.fragment.ARGUMENTS_KEY_EXTRA_FEED_ID", FeedDetailFragment.this.feedId);
                    bundle.putInt("me.papa.fragment.ARGUMENTS_KEY_EXTRA_POST_POSITION", FeedDetailFragment.this.postPosition);
                    FragmentUtils.addOverlayFragment(FeedDetailFragment.this.getActivity(), new ShareTranslucentFragment(), bundle);
                }
            });
            this.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    FeedDetailFragment.this.moreUtils.showMenu();
                }
            });
        }
    }

    /**
     * If the panel was hidden, it is reset to zero elapsed and the full length remaining (length
     * times 1000 ms) and slides up. Either way the active audio is flagged panel-visible, which
     * showAudioViews reads later.
     */
    public final void showAudioPanel() {
        if (this.audioPanel.getVisibility() != View.VISIBLE) {
            this.progressBar.setProgress(0);
            this.currentTimeText.setText(Utils.getAudioTimeStr(Utils.millisToTime(0), false));
            this.remainingTimeText.setText(Utils.getAudioTimeStr(Utils.millisToTime(((long) getPost().getAudio().getLength()) * 1000), false));
            this.audioPanel.setVisibility(View.VISIBLE);
            this.audioPanel.startAnimation(AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.push_up_in));
        }
        playController.getActiveAudioInfo().setPanelVisible(true);
    }

    /**
     * Avatar slots are (screen width - 40 dp) divided by 52 dp. At 1080 px and 3 px per dp, that
     * is (1080 - 120) / 156 = 6. The more button shows when likes exceed the smaller of that
     * number and 7.
     */
    protected final void bindFavors() {
        boolean hasFavors;
        List favors = getPost().getFavors();
        this.likesCount = getPost().getLikesCount();
        int avatarCount = (int) ((this.screenWidth - ViewUtils.dpToPx(AppContext.getContext(), 40)) / this.density);
        if (CollectionUtils.isEmpty(favors)) {
            hasFavors = false;
        } else {
            hasFavors = true;
        }
        // With no favors, or when detached, the footer state decides, and it hides the likes row.
        if (!hasFavors || getActivity() == null) {
            updateFooterState(getPost());
            return;
        }
        this.likesLayout.setVisibility(View.VISIBLE);
        int shownLimit = avatarCount <= 7 ? avatarCount : 7;
        if (this.likesCount > shownLimit) {
            this.moreFavorsButton.setVisibility(View.VISIBLE);
            this.moreFavorsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putString("me.papa.fragment.ARGUMENTS_KEY_EXTRA_FEED_ID", FeedDetailFragment.this.feedId);
                    bundle.putInt("me.papa.fragment.ARGUMENTS_KEY_EXTRA_POST_POSITION", FeedDetailFragment.this.postPosition);
                    FragmentUtils.replaceFragment(FeedDetailFragment.this.getFragmentManager(), new FavorlistFragment(), bundle);
                }
            });
        } else {
            this.moreFavorsButton.setVisibility(View.GONE);
        }
        this.favorAvatarsContainer.removeAllViews();
        // Up to avatarCount avatars are drawn in favor order. Null entries and entries without a
        // user are skipped, and each avatar opens that user.
        if (avatarCount - 1 >= 0 && !CollectionUtils.isEmpty(favors)) {
            int min = Math.min(favors.size(), avatarCount);
            for (int i = 0; i < min; i++) {
                if (favors.get(i) != null) {
                    UserInfo user = ((FavorInfo) favors.get(i)).getUser();
                    if (user != null) {
                        DetailLikeAvatar detailLikeAvatar = new DetailLikeAvatar(getActivity());
                        detailLikeAvatar.setMaskStyle(true);
                        bindAvatarClick(detailLikeAvatar, user);
                        detailLikeAvatar.setAvatar(user.avatarMid());
                        this.favorAvatarsContainer.addView(detailLikeAvatar);
                    }
                }
            }
        }
    }

    protected final void updatePlayCount(int playCount) {
        this.playCountText.setVisibility(View.VISIBLE);
        this.playCountText.setText(String.format(getString(R.string.tv_recording_play_number), Integer.valueOf(playCount)));
    }

    /**
     * Marks or unmarks the comment at the given list position as a reply target, keeping atGroups, the
     * adapter marks and the names text in step. Comments written by the current user are ignored.
     */
    public final void toggleAtComment(int position, CommentInfo commentInfo) {
        if (!commentInfo.getAuthor().getId().equals(AuthHelper.getInstance().getCurrentUser().getId())) {
            UserInfo author = commentInfo.getAuthor();
            // The names text is the prompt or nothing, followed by names joined by ", ". A
            // separator is appended when groups exist, so each name can be matched as "name, ".
            // For example, text "A" plus B becomes "A, B, ", which is trimmed to "A, B" at the
            // end.
            String charSequence = this.atNamesText.getText().toString();
            String name = author.getName();
            // The flag is flipped first, and the branches below read the new value.
            commentInfo.setAtOrNot(!commentInfo.isAtOrNot());
            String nameEntry = name + ", ";
            if (this.atGroups.size() != 0) {
                charSequence = charSequence + ", ";
            }
            // Unmarking any one comment drops the whole author. Every position of that author is
            // cleared, not just this position.
            if (!commentInfo.isAtOrNot()) {
                int indexOf = charSequence.indexOf(nameEntry);
                int length = indexOf + nameEntry.length();
                String substring = charSequence.substring(0, indexOf);
                String substring2 = charSequence.substring(length);
                charSequence = substring + substring2;
                Iterator it = this.atGroups.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    AtUserGroup atUserGroup = (AtUserGroup) it.next();
                    if (atUserGroup.user.getId().equals(author.getId())) {
                        Iterator it2 = atUserGroup.positions.iterator();
                        while (it2.hasNext()) {
                            getCommentAdapter().setItemAtState(((Integer) it2.next()).intValue(), false);
                        }
                        atUserGroup.positions.clear();
                        this.atGroups.remove(atUserGroup);
                        break;
                    }
                }
            } else {
                getCommentAdapter().setItemAtState(position, true);
                // If the author is already listed, this row's position joins their group and the
                // text gains nothing.
                if (charSequence.contains(nameEntry)) {
                    Iterator it3 = this.atGroups.iterator();
                    while (true) {
                        if (!it3.hasNext()) {
                            break;
                        }
                        AtUserGroup atUserGroup2 = (AtUserGroup) it3.next();
                        if (atUserGroup2.user.getId().equals(author.getId())) {
                            atUserGroup2.positions.add(Integer.valueOf(position));
                            break;
                        }
                    }
                } else {
                    charSequence = charSequence + nameEntry;
                    AtUserGroup atUserGroup3 = new AtUserGroup();
                    atUserGroup3.user = author;
                    atUserGroup3.positions = new ArrayList();
                    atUserGroup3.positions.add(Integer.valueOf(position));
                    this.atGroups.add(atUserGroup3);
                }
            }
            // The last separator is trimmed only while groups remain. When the last group goes,
            // the panel hides.
            if (this.atGroups.isEmpty()) {
                this.atPanel.setVisibility(View.GONE);
            } else {
                charSequence = charSequence.substring(0, charSequence.lastIndexOf(", "));
                this.atPanel.setVisibility(View.VISIBLE);
            }
            this.atNamesText.setText(charSequence);
            getCommentAdapter().notifyDataSetChanged();
        }
    }

    @Override
    protected final void onInflateHeader(LayoutInflater layoutInflater) {
        // Inflates detail_header, adds it as a non-selectable list header and binds it. Without
        // listView nothing happens.
        if (this.listView != null) {
            this.headerView = (ViewGroup) layoutInflater.inflate(R.layout.detail_header, null, false);
            ((PullToRefreshListView.InternalListView) this.listView.getRefreshableView()).addHeaderView(this.headerView, null, false);
            bindViews(this.headerView);
        }
    }

    @Override
    public final void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
        super.onBufferingUpdate(mediaPlayer, i);
    }

    @Override
    public final void onRecordDiscarded(RecordInfo recordInfo) {
    }

    @Override
    public final void onRecordSaved(RecordInfo recordInfo) {
    }

    @Override
    public final void onRecordPrepared(final RecordInfo recordInfo) {
        // Record callbacks post to the handler, so their view changes run on the handler's thread
        // rather than the caller's.
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                RecordUtil.updateRecordPanel(FeedDetailFragment.this.recordContainer, recordInfo);
            }
        });
    }

    /**
     * Fetches comments for the current post. clear=true resets the cursor and marks more pages as
     * available, for a first page. clear=false continues from the stored cursor.
     */
    @Override
    protected final void constructAndPerformRequest(boolean clear) {
        if (getActivity() == null || getPost() == null) {
            Log.d("FeedDetailFragment", "Fragment not attached to Activity || getPost() == null ");
            return;
        }
        if (this.loading) {
            Log.d("FeedDetailFragment", "Is loading already set, not performing request");
            return;
        }
        if (this.streamingCallbacks == null) {
            this.streamingCallbacks = new StreamingRequestCallbacks();
        }
        if (this.commentListRequest == null) {
            // Built once. The query extra is read at each perform, so after a page change it names
            // the new post, for example &post=123.
            this.commentListRequest = new FetchCommentListRequest(this, this.streamingCallbacks) {
                @Override
                protected final String getPath() {
                    return "comments";
                }

                @Override
                protected final String getExtraParams() {
                    return String.format("&%s=%s", new Object[]{"post", getPost().getId()});
                }
            };
        }
        if (clear) {
            setNextCursorId(null);
            setNeedLoadMore(true);
        }
        // Passed on so onSuccess knows whether to replace the list or append to it.
        this.streamingCallbacks.loading = clear;
        this.commentListRequest.perform();
    }

    @Override
    public final boolean checkSlide(int x, int y) {
        // True when the touch point lies inside the record container.
        return ViewUtils.isPointInView(x, y, this.recordContainer);
    }

    @Override
    public final boolean checkLock(final int action, final int x, final int y) {
        // Shows the slide tip at the touch point on moves. It never reports a lock.
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                switch (action) {
                    case MotionEvent.ACTION_MOVE:
                        RecordUtil.showSlideTip(false, FeedDetailFragment.this.recordContainer, x, y);
                        return;
                    default:
                        return;
                }
            }
        });
        return false;
    }

    protected final void refreshLikes() {
        bindLikeCount();
        bindFavors();
    }

    /**
     * The title is the feed author's name, or null without a feed.
     */
    protected String getTitleText() {
        if (this.feedInfo != null) {
            return this.feedInfo.getAuthor().getName();
        }
        return null;
    }

    /**
     * Created on first use and kept for the fragment's life, with this fragment passed to it.
     */
    protected final CommentListAdapter getCommentAdapter() {
        if (this.commentAdapter == null) {
            this.commentAdapter = new CommentListAdapter(getActivity(), this);
        }
        return this.commentAdapter;
    }

    @Override
    public final void onRecordStarted() {
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                // Any playback is stopped before the recording panel shows.
                playController.stopPlayback(false);
                RecordUtil.showRecordingPanel(FeedDetailFragment.this.recordContainer);
            }
        });
    }

    @Override
    public final void onRecordCancelled() {
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                RecordUtil.hideRecordingPanel(FeedDetailFragment.this.recordContainer);
            }
        });
    }

    @Override
    public final void onRecordStopped() {
        // The record button is enabled again after 400 ms.
        this.handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                FeedDetailFragment.this.recordButton.setEnabled(true);
            }
        }, 400);
    }

    /**
     * Hook run in onCreate after the feed lookup and before the detail request. It is empty here.
     */
    protected void prepareData() {
    }

    @Override
    protected final void onInflateFooter(LayoutInflater layoutInflater) {
        this.listView.setRefreshing(false);
        if (this.listView != null) {
            this.footerView = (ViewGroup) layoutInflater.inflate(R.layout.footer, null, false);
            ((PullToRefreshListView.InternalListView) this.listView.getRefreshableView()).addFooterView(this.footerView, null, false);
            this.footerContainer = (FrameLayout) this.footerView.findViewById(R.id.footer_container);
            this.loadingBar = (ProgressBar) this.footerView.findViewById(R.id.loading);
            // With a feed, comments are bound here, so the first comment page is requested as soon
            // as the footer and its spinner exist.
            if (this.feedInfo != null) {
                bindComments();
            }
        }
    }

    @Override
    public final void onPausePlay(AudioInfo audioInfo, int progress) {
        super.onPausePlay(audioInfo, progress);
    }

    /**
     * Replaces the feed's post. feedInfo must not be null.
     */
    protected void setPost(PostInfo postInfo) {
        this.feedInfo.setPost(postInfo);
    }

    /**
     * Prefers the post id from the cached feed and falls back to the argument feed id.
     */
    protected void loadPostOrFeed() {
        if (this.feedInfo != null && getPost() != null) {
            loadPost(getPost().getId());
        } else {
            loadPost(this.feedId);
        }
    }

    protected final void loadPost(String postId) {
        if (!TextUtils.isEmpty(postId)) {
            // Ids with the "post_" prefix are cut to the part after it, so "post_123" becomes
            // "123". An empty id sends nothing.
            if (postId.startsWith("post_")) {
                postId = postId.substring(5, postId.length());
            }
            new PostDetailRequest(getActivity(), getLoaderManager(), new PostDetailCallback(this, postId)).submitPostId(postId);
        }
    }

    @Override
    public final void onVolumeChanged(final int i) {
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                // Updates the volume meter only while attached, since getString needs the
                // activity.
                if (FeedDetailFragment.this.getActivity() != null) {
                    RecordUtil.updateVolume(FeedDetailFragment.this.recordContainer, i, FeedDetailFragment.this.getString(R.string.cancel_recording_alert));
                }
            }
        });
    }

    @Override
    public final void onStopPlay(AudioInfo audioInfo, boolean completed) {
        super.onStopPlay(audioInfo, completed);
        // Closes the panel only for this page's active post audio, and not while the user holds
        // the seek bar. The bar is filled to max after the slide-down ends, and the panel flag is
        // cleared at once.
        if (audioInfo != null && audioInfo.isPost() && StringUtils.equals(audioInfo.getId(), playController.getActiveAudioInfo().getId()) && !this.progressBar.isPressed()) {
            if (this.audioPanel.getVisibility() == View.VISIBLE) {
                Animation loadAnimation = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.push_down_out);
                loadAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public final void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public final void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public final void onAnimationEnd(Animation animation) {
                        FeedDetailFragment.this.audioPanel.setVisibility(View.GONE);
                        FeedDetailFragment.this.audioPanel.clearAnimation();
                        FeedDetailFragment.this.progressBar.setProgress(FeedDetailFragment.this.progressBar.getMax());
                    }
                });
                this.audioPanel.startAnimation(loadAnimation);
            }
            playController.getActiveAudioInfo().setPanelVisible(false);
        }
    }

    @Override
    public final void onProgress(AudioInfo audioInfo, int progress) {
        super.onProgress(audioInfo, progress);
        // Only post audio that is the active one for this page moves the bar, and play state STOPPED is
        // skipped.
        if (audioInfo != null && audioInfo.getPlayState() != AudioInfo.STOPPED && audioInfo.isPost() && getPost() != null && playController.isCurrentAudio(getPost().getAudio())) {
            // Setting progress also triggers onProgressChanged, which updates the elapsed and
            // remaining labels.
            this.progressBar.setMax(playController.getActivePostMaxLength());
            this.progressBar.setProgress(progress);
        }
    }

    @Override
    public final void onRecordUpdated(RecordInfo recordInfo) {
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                // Hides the recording panel and resets the record button.
                RecordUtil.hideRecordingPanel(FeedDetailFragment.this.recordContainer);
                FeedDetailFragment.this.recordButton.reset();
            }
        });
    }

    @Override
    public final void onCountdown(final int i) {
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                // Shows countdown number i with the release and slide hints, only while attached.
                if (FeedDetailFragment.this.getActivity() != null) {
                    RecordUtil.showCountdown(FeedDetailFragment.this.recordContainer, FeedDetailFragment.this.getString(R.string.let_go_to_cancel_recording), FeedDetailFragment.this.getString(R.string.slide_to_cancel_recording), i);
                }
            }
        });
    }

    @Override
    public final void onRecordFinished(final RecordInfo recordInfo) {
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                // Checks run in order: error code 1, then no processed file, then a duration under
                // 1100. Only a record that passes all three is uploaded as an audio comment with
                // the reply targets' ids, after the comments are scrolled to the top.
                if (FeedDetailFragment.this.getActivity() != null && recordInfo != null) {
                    if (recordInfo.getErrorCode() == 1) {
                        Toaster.showToast(FeedDetailFragment.this.getActivity(), R.string.record_length_too_short);
                    } else if (recordInfo.getProcessedFilePath() == null) {
                        Toaster.showToast(FeedDetailFragment.this.getActivity(), R.string.record_system_error);
                    } else if (recordInfo.getDuration() < 1100L) {
                        Toaster.showToast(FeedDetailFragment.this.getActivity(), R.string.recording_length_too_short);
                    } else {
                        FeedDetailFragment.this.scrollToCommentTop();
                        CommentRequest commentRequest = new CommentRequest(FeedDetailFragment.this.getActivity(), FeedDetailFragment.this.getLoaderManager(), new CommentPostCallback(FeedDetailFragment.this));
                        String id = FeedDetailFragment.this.getPost().getId();
                        String processedFilePath = recordInfo.getProcessedFilePath();
                        String processedFileName = recordInfo.getProcessedFileName();
                        commentRequest.performWithAudio(id, processedFilePath, processedFileName, FeedDetailFragment.toUserIdsJson(FeedDetailFragment.this.atGroups));
                    }
                }
            }
        });
    }

    public final void onMenuKey(int keyCode) {
        switch (keyCode) {
            // The menu key opens the post menu, and other keys are ignored.
            case KeyEvent.KEYCODE_MENU:
                this.moreUtils.showMenu();
                return;
            default:
                return;
        }
    }

    protected FeedInfo getFeedInfo() {
        return this.feedInfo;
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        // Shows a back button. The right view is inflated here, and its share and more buttons are
        // bound at that moment. The title comes from getTitleText.
        return new StandardActionBar(this) {
            @Override
            public final boolean isShowBackButton() {
                return true;
            }

            @Override
            public final View createRightView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
                View inflate = layoutInflater.inflate(R.layout.actionbar_item_profile_detail, viewGroup);
                FeedDetailFragment.this.shareButton = (ImageView) inflate.findViewById(R.id.back_button);
                FeedDetailFragment.this.moreButton = (ImageView) inflate.findViewById(R.id.more_button);
                FeedDetailFragment.this.bindActionBarButtons();
                return inflate;
            }

            @Override
            public final boolean isShowRightButton() {
                return false;
            }

            @Override
            public final String getTitle() {
                return FeedDetailFragment.this.getTitleText();
            }
        };
    }

    /**
     * Applies the like or unlike to the post locally, then sends it. Unlike sets the count to
     * count - 1, not below 0, and drops the current user's first favor entry. Like adds 1 and puts
     * a favor for the current user at the front. Each call returns a new listener.
     */
    public LikeLinkClickListener getLikeLinkClickListener() {
        return new LikeLinkClickListener() {
            @Override
            public final void onClick(FeedInfo feedInfo) {
                if (feedInfo != null && feedInfo.getPost() != null) {
                    int i;
                    PostInfo post = feedInfo.getPost();
                    boolean isFavored = post.isFavored();
                    int likesCount = post.getLikesCount();
                    UserInfo currentUser = AuthHelper.getInstance().getCurrentUser();
                    List favors = post.getFavors();
                    if (isFavored) {
                        post.setFavored(false);
                        if (likesCount > 0) {
                            i = likesCount - 1;
                        } else {
                            i = 0;
                        }
                        post.setLikesCount(i);
                        Iterator it = favors.iterator();
                        while (true) {
                            if (!it.hasNext()) {
                                break;
                            }
                            FavorInfo favorInfo = (FavorInfo) it.next();
                            if (favorInfo.getUser().getId().equals(currentUser.getId())) {
                                favors.remove(favorInfo);
                                break;
                            }
                        }
                    } else {
                        post.setFavored(true);
                        post.setLikesCount(likesCount + 1);
                        FavorInfo favorInfo2 = new FavorInfo();
                        favorInfo2.setUser(currentUser);
                        post.getFavors().add(0, favorInfo2);
                        // The first-like dialog shows once, when both preferences hold, and then
                        // the first-like preference is turned off.
                        if (Preferences.getInstance(getActivity()).getFristLike() && Preferences.getInstance(getActivity()).getSyncLike()) {
                            FeedDetailFragment.this.showFirstLikeDialog();
                            Preferences.getInstance(getActivity()).saveFirstLike(false);
                        }
                    }
                    if (getActivity() != null) {
                        // The request carries the already-updated post, and refreshLikes then
                        // redraws the count and avatars. Both happen only while attached.
                        LikeRequest likeRequest = new LikeRequest(getActivity(), getLoaderManager(), post);
                        likeRequest.perform();
                        FeedDetailFragment.this.refreshLikes();
                    }
                }
            }
        };
    }

    public PostInfo getPost() {
        return this.feedInfo != null ? this.feedInfo.getPost() : null;
    }

    @Override
    public int getScrollY() {
        // Returns the pager's on-screen top minus the scroll anchor's on-screen top, in pixels.
        // The value is negative once the pager sits above the anchor.
        int[] iArr = new int[2];
        this.scrollAnchor.getLocationOnScreen(iArr);
        int[] iArr2 = new int[2];
        this.photoPager.getLocationOnScreen(iArr2);
        return iArr2[1] - iArr[1];
    }

    protected void onHeaderViewsBound() {
    }

    @Override
    protected final void createHandler() {
        // Message 101 is the offline icon tick, with arg1 carrying the frame index. Any other
        // message seeds the reply target from extraUserId, as sent empty by onCreateView.
        this.handler = new Handler() {
            @Override
            public final void handleMessage(Message message) {
                switch (message.what) {
                    case 101:
                        removeMessages(101);
                        FeedDetailFragment.this.updateOfflineState(message.arg1);
                        return;
                    default:
                        if (!TextUtils.isEmpty(FeedDetailFragment.this.extraUserId)) {
                            AtUserGroup atUserGroup = new AtUserGroup();
                            // atGroups is replaced, so earlier targets are dropped. The seeded
                            // group has no list positions, and the text becomes the prompt
                            // followed by the name. A user missing from the store leaves the list
                            // empty and the panel unchanged.
                            FeedDetailFragment.this.atGroups = new ArrayList();
                            atUserGroup.user = (UserInfo) UserStore.getInstance(AppContext.getContext()).get(FeedDetailFragment.this.extraUserId);
                            if (atUserGroup.user != null) {
                                atUserGroup.positions = new ArrayList();
                                FeedDetailFragment.this.atGroups.add(atUserGroup);
                                FeedDetailFragment.this.atPanel.setVisibility(View.VISIBLE);
                                FeedDetailFragment.this.atNamesText.setText(FeedDetailFragment.this.getString(R.string.create_recording_post_reply_alert) + atUserGroup.user.getName());
                                return;
                            }
                            return;
                        }
                        return;
                }
            }
        };
    }

    /**
     * Once a sleep timer is set, the controller calls this screen back when it fires, so the timer
     * icon comes back.
     */
    private void refreshPlayTimer() {
        playController.setPlayTimerCallBack(this.playTimerCallback);
    }

    /**
     * The swipe guide covers the screen, its top part as tall as the screen width over the photo,
     * until it or ok is tapped, which marks it seen for good.
     */
    private void showGuide() {
        // A ViewStub can be inflated only once, so this must run at most once per view.
        final View guide = this.guideStub.inflate();
        guide.findViewById(R.id.guide_change_post).getLayoutParams().height = PapaApplication.getScreenWidth();
        View.OnClickListener dismiss = new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Preferences.getInstance().saveGuideChangePost(0);
                guide.setVisibility(View.GONE);
            }
        };
        guide.setOnClickListener(dismiss);
        guide.findViewById(R.id.ok).setOnClickListener(dismiss);
    }

    protected final void refreshPlayState() {
        if (getPost() != null) {
            // Rebinds the play button and duration to the current audio and redraws the comment
            // rows.
            this.audioPlayerButton.bindAudio(getPost().getAudio());
            if (getPost().getAudio() != null) {
                this.durationText.setText(Utils.formatLength(getPost().getAudio().getLength()));
            }
            getCommentAdapter().notifyDataSetChanged();
        }
    }

    protected final boolean isDetailPage() {
        return true;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Rebinds the post-dependent views once the activity exists.
        refreshView();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The controller is taken first, because the views bound later read it.
        playController = AudioPlayControler.fromContext(getActivity());
        if (getArguments() != null) {
            this.feedId = getArguments().getString("me.papa.fragment.ARGUMENTS_KEY_EXTRA_FEED_ID");
            this.extraUserId = getArguments().getString("me.papa.fragment.ARGUMENTS_KEY_EXTRA_USER");
            if (!TextUtils.isEmpty(this.feedId) && getActivity() != null) {
                try {
                    // Any store error is printed and leaves feedInfo null. onCreateView then sends
                    // the user to the main screen unless this is the first creation.
                    this.feedInfo = FeedStore.getInstance(AppContext.getContext()).get(this.feedId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        prepareData();
        loadPostOrFeed();
        // Sizes are taken only while attached. bindViews and bindFavors depend on them, and
        // atGroups starts empty here.
        if (getActivity() != null) {
            this.atGroups = new ArrayList();
            this.screenWidth = PapaApplication.getScreenWidth();
            this.density = ViewUtils.dpToPx(getActivity(), 52);
            this.panelMargin = ViewUtils.getDimension(AppContext.getContext(), R.dimen.panel_margin);
        }
        // Sets the recorder's length cap for comment recordings.
        RecordUtil.setMaxDuration(90000);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // With no cached feed on a re-creation, the activity is finished and the main screen is
        // launched. The rest of this method still runs with a null feed.
        if (this.feedInfo == null && getActivity() != null && !isFirstCreated()) {
            getActivity().finish();
            MainFragmentActivity.launchDefault(getActivity());
        }
        this.moreUtils = new DetailMoreUtils(getActivity(), getLoaderManager(), getPost());
        this.moreUtils.refresh();
        this.inflater = layoutInflater;
        this.photoParent = viewGroup;
        View inflate = layoutInflater.inflate(R.layout.detail, viewGroup, false);
        this.scrollAnchor = (FrameLayout) inflate.findViewById(R.id.scroll_anchor_view_parent);
        this.listView = (PullToRefreshListView) inflate.findViewById(R.id.list);
        // Pull to refresh is off, so the list refreshes only from code.
        this.listView.setPullToRefreshEnabled(false);
        this.listView.setEffectMode(PullToRefreshBase.EffectMode.NoEffect);
        if (Utils.hasGingerbread()) {
            ((PullToRefreshListView.InternalListView) this.listView.getRefreshableView()).setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        this.atPanel = (RelativeLayout) inflate.findViewById(R.id.at_panel);
        this.guideStub = (ViewStub) inflate.findViewById(R.id.guide_change_post);
        this.atNamesText = (TextView) inflate.findViewById(R.id.at_names);
        this.clearAtButton = (ImageView) inflate.findViewById(R.id.clear_at_button);
        this.clearAtButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                FeedDetailFragment.this.clearAtUsers();
            }
        });
        this.bottomBar = (LinearLayout) inflate.findViewById(R.id.bottom_bar);
        this.sendButton = (ImageView) inflate.findViewById(R.id.send_btn);
        this.commentInput = (EditText) inflate.findViewById(R.id.comment_input_et);
        this.postCommentButton = (TextView) inflate.findViewById(R.id.comment_publish_btn);
        this.recordSwitchButton = (ImageView) inflate.findViewById(R.id.record_switch_btn);
        this.recordButton = (AudioRecordButton) inflate.findViewById(R.id.record_btn);
        this.recordButton.setCallbacks(this, this, this);
        this.recordContainer = (ViewGroup) inflate.findViewById(R.id.record_container);
        this.recordSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                FeedDetailFragment.this.showTextInput();
            }
        });
        this.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // This button switches back to record mode and hides the keyboard. It sends
                // nothing.
                FeedDetailFragment.this.hideKeyboard();
                FeedDetailFragment.this.recordSwitchButton.setVisibility(View.VISIBLE);
                FeedDetailFragment.this.recordButton.setVisibility(View.VISIBLE);
                FeedDetailFragment.this.sendButton.setVisibility(View.GONE);
                FeedDetailFragment.this.commentInput.setVisibility(View.GONE);
                FeedDetailFragment.this.postCommentButton.setVisibility(View.GONE);
            }
        });
        this.postCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                String text = FeedDetailFragment.this.commentInput.getText().toString();
                // Text that is blank after trimming sends nothing. Otherwise the untrimmed text is
                // posted with the reply ids, the list is scrolled to the top and the keyboard is
                // hidden 300 ms later.
                if (!TextUtils.isEmpty(text.trim())) {
                    FeedDetailFragment.this.scrollToCommentTop();
                    FeedDetailFragment.this.handler.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            FeedDetailFragment.this.hideKeyboard();
                        }
                    }, 300);
                    if (FeedDetailFragment.this.getActivity() != null) {
                        CommentRequest commentRequest = new CommentRequest(FeedDetailFragment.this.getActivity(), FeedDetailFragment.this.getLoaderManager(), new CommentPostCallback(FeedDetailFragment.this, text));
                        String id = FeedDetailFragment.this.getPost().getId();
                        commentRequest.perform(id, text, FeedDetailFragment.toUserIdsJson(FeedDetailFragment.this.atGroups));
                    }
                }
            }
        });
        if (!TextUtils.isEmpty(this.extraUserId)) {
            // An empty message makes the handler's default case seed the reply target.
            Message.obtain(this.handler).sendToTarget();
        }
        // The base view setup runs last, after listView and the bottom bar are assigned.
        super.onCreateView(layoutInflater, viewGroup, bundle);
        return inflate;
    }

    private void showTextInput() {
        // Switches the bar to text mode. The previous watcher is removed before the new one is
        // added, so repeated switches never stack listeners.
        showKeyboard();
        this.recordSwitchButton.setVisibility(View.GONE);
        this.recordButton.setVisibility(View.GONE);
        this.sendButton.setVisibility(View.VISIBLE);
        this.commentInput.setVisibility(View.VISIBLE);
        this.postCommentButton.setVisibility(View.VISIBLE);
        this.commentInput.requestFocus();
        this.commentInput.removeTextChangedListener(this.commentWatcher);
        this.commentWatcher = new TextWatcher() {
            @Override
            public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public final void afterTextChanged(Editable editable) {
                // Non-blank text lights the post button. Over 1000 characters triggers a warning
                // toast whether or not the text is blank. Blank text within the limit restores the
                // normal colour.
                if (!TextUtils.isEmpty(editable.toString().trim())) {
                    FeedDetailFragment.this.postCommentButton.setTextColor(FeedDetailFragment.this.getResources().getColor(R.color.audio_wave_color));
                    if (editable.toString().length() > 1000 && FeedDetailFragment.this.getActivity() != null) {
                        Toaster.showToast(FeedDetailFragment.this.getActivity(), R.string.comment_length_max);
                    }
                } else if (editable.toString().length() > 1000) {
                    if (FeedDetailFragment.this.getActivity() != null) {
                        Toaster.showToast(FeedDetailFragment.this.getActivity(), R.string.comment_length_max);
                    }
                } else if (TextUtils.isEmpty(editable.toString().trim())) {
                    FeedDetailFragment.this.postCommentButton.setTextColor(FeedDetailFragment.this.getResources().getColor(R.color.btn_post_comment_color));
                }
            }
        };
        this.commentInput.addTextChangedListener(this.commentWatcher);
    }

    @Override
    public void onPause() {
        // Leaving the screen cancels any recording, clears the reply seed and detaches the timer
        // callback, which onResume puts back.
        super.onPause();
        hideKeyboard();
        resetPlaybackUi();
        this.extraUserId = null;
        playController.setPlayTimerCallBack(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the seek bar for the current audio and reselects the stored page.
        restorePlaybackProgress();
        this.photoPager.setCurrentItem(this.postPosition);
        playController.setPlayTimerCallBack(this.playTimerCallback);
    }

    /**
     * A user being replied to, with the list positions of the comments of theirs that are marked.
     */
    static final class AtUserGroup {
        UserInfo user;
        /**
         * Adapter indexes of this user's marked comments. The list is empty for a target seeded
         * from the arguments.
         */
        List positions;
    }

    /**
     * The post's detail came: it becomes the shown post and the views follow it.
     */
    static final class PostDetailCallback extends AbstractStreamingApiCallbacks<PostDetailInfo> {
        final FeedDetailFragment fragment;
        final String postId;

        PostDetailCallback(FeedDetailFragment fragment, String postId) {
            this.fragment = fragment;
            this.postId = postId;
        }

        @Override
        public void onRequestStart() {
            fragment.setLoadingVisible(true);
        }

        @Override
        public void onRequestFinished() {
            fragment.setLoadingVisible(false);
        }

        @Override
        protected void onSuccess(PostDetailInfo detail) {
            // An empty result, or a fragment that is no longer attached, is ignored. Otherwise the
            // post is replaced and the footer and post views are rebound.
            if (detail == null || detail.getPost() == null || fragment.getActivity() == null) {
                return;
            }
            fragment.setPost(detail.getPost());
            fragment.updateFooterState(detail.getPost());
            fragment.refreshView();
        }

        @Override
        protected void onFail(ApiResponse<PostDetailInfo> response) {
            ResponseMessage.show(response);
        }
    }

    /**
     * A comment was posted: it goes to the top of the list, the count goes up and the reply
     * targets are cleared. The text form also empties the input.
     */
    static final class CommentPostCallback extends AbstractApiCallbacks<CommentInfo> {
        final FeedDetailFragment fragment;
        final String text;

        CommentPostCallback(FeedDetailFragment fragment) {
            this(fragment, null);
        }

        CommentPostCallback(FeedDetailFragment fragment, String text) {
            this.fragment = fragment;
            this.text = text;
        }

        @Override
        protected void onSuccess(CommentInfo comment) {
            // An empty result, or a fragment that is no longer attached, is ignored. Only the text
            // form has non-null text, and only that form empties the input.
            if (comment == null || fragment.getActivity() == null) {
                return;
            }
            fragment.getCommentAdapter().addFirst(comment);
            fragment.getCommentAdapter().notifyDataSetChanged();
            fragment.getPost().setCommentCount(fragment.getPost().getCommentCount() + 1);
            fragment.commentCountText.setText(String.format(fragment.getString(R.string.comment_count),
                    fragment.getPost().getCommentCount()));
            if (this.text != null) {
                fragment.commentInput.setText("");
            }
            fragment.clearAtUsers();
        }

        @Override
        protected void onFail(ApiResponse<CommentInfo> response) {
            ResponseMessage.show(response);
        }
    }

    /**
     * A comment was deleted: it leaves the list and the reply targets, and the count goes down.
     */
    static final class DeleteCommentCallback extends AbstractApiCallbacks<String> {
        final FeedDetailFragment fragment;
        final int position;
        final CommentInfo comment;

        DeleteCommentCallback(FeedDetailFragment fragment, int position, CommentInfo comment) {
            this.fragment = fragment;
            this.position = position;
            this.comment = comment;
        }

        @Override
        protected void onSuccess(String response) {
            if (fragment.getActivity() == null) {
                return;
            }
            // The item is removed only if the stored position is still in range. removeAtUser then
            // shifts the reply positions the same way. The count drops by one, not below 0, and 0
            // shows the no-comment text.
            if (position < fragment.getCommentAdapter().getCount()) {
                fragment.getCommentAdapter().removeItem(position);
                fragment.getCommentAdapter().notifyDataSetChanged();
            }
            if (comment != null) {
                fragment.removeAtUser(comment.getAuthor(), position);
            }
            int count = fragment.getPost().getCommentCount();
            fragment.getPost().setCommentCount(count > 0 ? count - 1 : 0);
            int newCount = fragment.getPost().getCommentCount();
            fragment.commentCountText.setText(newCount > 0 ? String.format(fragment.getString(R.string.comment_count), newCount) : fragment.getString(R.string.nocomment));
        }

        @Override
        protected void onFail(ApiResponse<String> response) {
            ResponseMessage.show(response);
        }
    }

    /**
     * A comment was reported.
     */
    static final class ReportCommentCallback extends AbstractApiCallbacks<String> {
        final FeedDetailFragment fragment;

        ReportCommentCallback(FeedDetailFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected void onSuccess(String response) {
            // The success toast uses the application context, so it does not need the fragment to
            // be attached.
            Toaster.showToast(AppContext.getContext(), R.string.report_ok);
        }

        @Override
        protected void onFail(ApiResponse<String> response) {
            ResponseMessage.show(response);
        }
    }
}
