/*
 * Shows the detail screen for one audio post. The header holds a swipeable photo pager, author,
 * caption, tags, favor and follow controls; below it is a paged comment list, and at the bottom is
 * a text or voice comment bar. onCreate reads the arguments, looks for the post in FeedStore, and
 * requests full details through PostInfoCallbacks. onFetchSuccess merges the fetched post into
 * currentPost, FeedStore, origFeed and previewList, then redraws the header through refreshDetail.
 * Swiping the pager changes previewIndex, and a delayed handler message then rebuilds the header
 * and may start that post's audio. The play-state listener and the unread-count receiver are
 * registered in onResume and removed in onPause, and one Handler runs all delayed work by message
 * code.
 */
package me.papa.detail.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.Preferences;
import me.papa.R;
import me.papa.Variables;
import me.papa.activity.LoginRegisterActivity;
import me.papa.activity.PublishActivity;
import me.papa.activity.SidebarFragmentActivity;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.FeedCommentAdapter;
import me.papa.analytics.AnalyticsManager;
import me.papa.animation.PausableAnimationSet;
import me.papa.api.ApiResponse;
import me.papa.api.HttpResponseCode;
import me.papa.api.RequestParams;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.BlackListRequest;
import me.papa.api.request.ChannelSimpleInfoRequest;
import me.papa.api.request.CommentRequest;
import me.papa.api.request.DeleteCommentRequest;
import me.papa.api.request.FetchCommentListRequest;
import me.papa.api.request.FollowRequest;
import me.papa.api.request.NoResultRequest;
import me.papa.api.request.ReportCommentRequest;
import me.papa.controller.MediaController;
import me.papa.controller.OfflineController;
import me.papa.controller.PlayListController;
import me.papa.database.MySqlLiteDataBase;
import me.papa.detail.callbacks.CommentDeleteCallbacks;
import me.papa.detail.callbacks.CommentPublishCallbacks;
import me.papa.detail.callbacks.PostInfoCallbacks;
import me.papa.detail.callbacks.ReportUserCallbacks;
import me.papa.detail.enums.FromType;
import me.papa.api.request.PostDetailRequest;
import me.papa.enumeration.ActionbarType;
import me.papa.enumeration.FeedType;
import me.papa.enumeration.OfflineState;
import me.papa.fragment.BaseListFragment;
import me.papa.http.ResponseMessage;
import me.papa.listener.CommentPublishListener;
import me.papa.listener.OnInterceptKeyListener;
import me.papa.listener.PostUpdateListener;
import me.papa.listener.RecordCallbacks;
import me.papa.listener.RecordUploadListener;
import me.papa.model.ApiConstants;
import me.papa.model.AudioInfo;
import me.papa.model.AudioOfflineInfo;
import me.papa.model.ChannelSimpleInfo;
import me.papa.model.CommentInfo;
import me.papa.model.FeedInfo;
import me.papa.model.Meta;
import me.papa.model.PostDetailInfo;
import me.papa.model.PostInfo;
import me.papa.model.PostList;
import me.papa.model.RecordInfo;
import me.papa.model.TagInfo;
import me.papa.model.UserInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.model.response.LooseListResponse;
import me.papa.service.AuthHelper;
import me.papa.store.FeedStore;
import me.papa.store.UserStore;
import me.papa.task.BaseAsyncTask;
import me.papa.task.FetchLocalPostTask;
import me.papa.task.FullMaskTask;
import me.papa.task.XiamiSongTask;
import me.papa.utils.AudioHelper;
import me.papa.utils.CaptionUtil;
import me.papa.utils.CollectionUtils;
import me.papa.utils.FragmentUtils;
import me.papa.utils.Log;
import me.papa.utils.RecordUtil;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.utils.UnreadUtils;
import me.papa.utils.Utils;
import me.papa.utils.ViewUtils;
import me.papa.widget.AudioRecordButton;
import me.papa.widget.CustomLinkMovementMethod;
import me.papa.widget.FavorLayout;
import me.papa.widget.FlowLayout;
import me.papa.widget.dialog.MoreDialogBuilder;
import me.papa.widget.dialog.PapaDialogBuilder;
import me.papa.widget.image.PaImageView;
import me.papa.widget.pager.CirclePhotoPager;
import me.papa.widget.player.AudioPlayButton;
import me.papa.widget.pulltorefresh.PullToRefreshBase;
import me.papa.widget.pulltorefresh.PullToRefreshListView;
import me.papa.xiami.XiamiWebViewFragment;

/**
 * Implements the listener interfaces so that request callbacks (comment delete and publish, post
 * fetch), the record button, FetchLocalPostTask, MediaController and image loading all report back
 * into this fragment on its own fields.
 */
public class FeedDetailFragment extends BaseListFragment implements MediaController.PlayStateChangeListener,
        CommentDeleteCallbacks.CommentDeleteListener, PostInfoCallbacks.PostFetchListener, CommentPublishListener,
        OnInterceptKeyListener, PostUpdateListener, RecordCallbacks, RecordUploadListener, FetchLocalPostTask.FetchLocalPostListener,
        PaImageView.OnLoadListener {
    /**
     * Argument key for a refer title; onCreate uses it only when neither the post's fromRefer, nor
     * its refer or the channel name for a "tag" post, supplies one.
     */
    public static final String ARGUMENT_EXTRA_FROM_TITLE = "me.papa.fragment.ARGUMENT_EXTRA_FROM_TITLE";
    /**
     * Argument key; when true, the text comment bar opens on creation and the comment list scrolls
     * to the top after loads and index changes; the player result bundle can set it again.
     */
    public static final String ARGUMENT_EXTRA_COMMENT = "me.papa.fragment.ARGUMENT_EXTRA_COMMENT";
    /**
     * Argument key for a user id to reply to; initReplyUser turns it into the single entry of
     * atMap once the views exist.
     */
    public static final String ARGUMENT_EXTRA_REPLY_USER_ID = "me.papa.fragment.ARGUMENT_EXTRA_REPLY_USER_ID";
    /**
     * Web page that openXiamiWebView opens in a new activity when xiamiLayout is tapped.
     */
    public static final String FROM_XIAMI_URL = "http://app.example/xm";
    /**
     * Argument key; when true, bindListeners does not fill the pager and onFetchSuccess fills it
     * with updatePreviewData instead.
     */
    public static final String ARGUMENT_EXTRA_UPDATE_ON_FETCH = "me.papa.fragment.ARGUMENT_EXTRA_UPDATE_AFTER_FETCH";
    /**
     * Argument key; when set, readArguments skips creating a play list for offline and timeline
     * entries.
     */
    public static final String ARGUMENT_EXTRA_PLAY_LIST_CREATED = "me.papa.fragment.ARGUMENT_EXTRA_PLAY_LIST_CREATED";
    public static final String ARGUMENT_EXTRA_TITLE = "me.papa.fragment.ARGUMENT_EXTRA_TITLE";

    /**
     * Codes kept in commentItemAction; each selects both the menu items from getCommentMenuItems
     * and what a tap on them does in showCommentMenu.
     */
    public static final int COMMENT_ITEM_DELETE = 1001;
    public static final int COMMENT_ITEM_REPORT = 1002;
    public static final int COMMENT_ITEM_DELETE_REPORT = 1003;
    /**
     * True from onCreate until the first auto-start is scheduled in refreshDetail, so the post's
     * audio is auto-started at most once per creation.
     */
    private boolean autoPlayPending;

    private ViewGroup pageRoot;
    private boolean isSharing;
    private boolean hideKeyboardOnResume;
    private boolean fromNotification;
    private boolean playingCurrent;
    /**
     * Which action bar is currently shown; onScroll only animates when the scroll crosses the
     * threshold in the direction that changes this value.
     */
    private ActionbarType actionbarType = ActionbarType.Transparent;
    private ViewGroup photoLayout;
    private boolean fromOffline;
    private ViewGroup xiamiLayout;
    private TextView titleView;
    private ImageView backButton;
    private ImageView fakeBackButton;
    private ViewGroup operationLayoutFake;
    private ImageView fakeShareIcon;
    private ImageView fakeCommentIcon;
    private ImageView fakeAlbumIcon;
    private ImageView fakeMoreIcon;
    private AudioPlayButton audioPlayButton;
    private ViewGroup operationLayout;
    private ImageView shareIcon;
    private ImageView favorIcon;
    private ViewGroup favorLayout;
    private TextView favorCountText;
    private TextView favorCountLabel;
    private ImageView commentIcon;
    private ImageView albumIcon;
    private ImageView moreIcon;
    private TextView referView;
    private ViewGroup referLayout;
    /**
     * A ViewStub can be inflated only once; after the first inflate showGuide and hideGuide only
     * toggle its visibility.
     */
    private boolean guideInflated;
    private boolean showComment;
    private boolean updateOnFetch;
    private boolean playListCreated;
    private CirclePhotoPager photoPager;
    private FlowLayout tagLayout;
    private TextView commentCountView;
    private TextView cancelButton;
    private ImageView changeRecordButton;
    private EditText publishEdit;
    private ImageView changeTextButton;
    private AudioRecordButton recordButton;
    /**
     * The first successful post fetch only clears this flag; later fetches (after a swipe to
     * another post) also reload the comment list from scratch.
     */
    private boolean firstFetch = true;
    private ViewGroup recordInputLayout;
    private ViewGroup textInputLayout;
    private ViewGroup recordLayout;
    private ViewGroup commentPublishLayout;
    private ViewGroup naviLayout;
    private RelativeLayout atBodiesLayout;
    private TextView atBodiesView;
    /**
     * Set in onResume when this post's audio is playing, so onFetchSuccess can resume the photo
     * rotation again after the pager is refilled.
     */
    private boolean resumeAnimationOnFetch;
    private ImageView atCancelButton;
    private ImageView followButton;
    private TextView followerCountView;
    private ViewGroup headerView;

    private FavorLayout favorListLayout;
    private ViewGroup commentLayout;
    private View textCommentButton;
    private View audioCommentButton;
    private ViewStub guideStub;
    private ImageView discoveryTipView;
    private ViewGroup numberTipLayout;
    private TextView profileCountView;
    private int channelType;
    /**
     * FromType value read from the arguments (FROM_NONE when absent); readArguments uses it to
     * decide where previewList and previewIndex come from.
     */
    private int fromType;
    /**
     * Index of the shown post in previewList and the pager; hasPrevious, hasNext and the pager
     * listener all read it.
     */
    private int previewIndex;

    private ImageView profileTipView;
    private ViewGroup discoveryTab;
    private ViewGroup publishTab;
    private ViewGroup selfTab;
    private ViewGroup playerLayout;
    private ViewGroup animationLayout;
    private ViewGroup animationLayoutFake;
    /**
     * Ensures the mini player's layout animation is started only on the first playing state seen,
     * by onPlayStateChange or updateAnimationState.
     */
    private boolean playerAnimationStarted;
    private PausableAnimationSet scaleAnimationSet;
    private LayoutAnimationController layoutAnimationController;

    private FeedInfo feed;
    private ViewGroup actionbar;
    private TextView usernameView;
    private TextView createTimeView;
    private TextView playCountView;
    private PaImageView avatarView;
    private TextView captionView;

    private ViewGroup actionbarFake;
    private View recordMask;
    /**
     * Report category from 1 to 4, reset to 1 each time the report dialog opens and sent with
     * ReportCommentRequest on OK.
     */
    private int reportType;
    /**
     * Menu mode chosen when the comment menu opens; the click listener reads this field instead of
     * a local so it sees the mode of the menu being shown.
     */
    private int commentItemAction;
    /**
     * Id of the list source; it is handed to previewController and playListController so playback
     * and preview use the same list.
     */
    private String pid;
    /**
     * Large image URL whose bitmap was last masked, so repeated onLoad calls for the same URL do
     * not start another mask task.
     */
    private String loadedImageUrl;
    private String replyUserId;
    private String postId;
    private FeedDetailFragment.ChannelInfoCallbacks channelInfoCallbacks;
    private String referTitle;
    private String channelName;
    /**
     * Set when the login screen is opened from this fragment; the next onResume then refetches the
     * post instead of only redrawing it.
     */
    private boolean needReloadOnResume;
    private ChannelSimpleInfoRequest channelInfoRequest;
    /**
     * Feed found locally at start; after fetches and comment changes its post receives the same
     * favor, play and comment counts as the fetched post.
     */
    private FeedInfo origFeed;
    private FetchCommentListRequest commentListRequest;
    /**
     * Post now displayed; getPost falls back to feed's post lazily, and swipes and fetches replace
     * it.
     */
    private PostInfo currentPost;
    private NoResultRequest onlineBeatRequest;
    private AudioInfo currentAudio;
    private CommentListCallbacks commentListCallbacks;
    private FeedCommentAdapter commentAdapter;
    private FullMaskTask fullMaskTask;
    /**
     * Cached hasAvailableAudio() result; it decides whether the play button shows and whether
     * audio may auto-start.
     */
    private boolean audioAvailable = true;
    /**
     * Posts the pager swipes through; when empty, the pager shows only getPost() and
     * onFetchSuccess builds a one-item list.
     */
    private PostList previewList;
    private MoreDialogBuilder moreDialogBuilder;
    private UnreadUtils unreadUtils;

    private ApiConstants apiConstants;
    /**
     * User id to display name of everyone the next comment replies to; insertion order decides the
     * order of names in the reply line and in the JSON sent with the comment.
     */
    private LinkedHashMap<String, String> atMap = new LinkedHashMap<>();

    /**
     * Registered for ACTION_UPDATE_COUNT in onResume and unregistered in onPause; each broadcast
     * refetches the unread counts shown on the tab bar.
     */
    private BroadcastReceiver updateCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshUnread();
        }
    };


    /**
     * Fills the pager for the first time: a single post when there is no preview list, otherwise
     * the whole list positioned at previewIndex.
     */
    private void setPreviewData() {
        if (CollectionUtils.isEmpty(previewList)) {
            photoPager.setDataItem(getPost());
        } else {
            photoPager.setDataItem(previewList, previewIndex);
        }
    }

    /**
     * Same choice as setPreviewData, but refreshes pager data that is already set; onFetchSuccess
     * calls it when updateOnFetch is true.
     */
    private void updatePreviewData() {
        if (CollectionUtils.isEmpty(previewList)) {
            photoPager.updateDataItem(getPost());
        } else {
            photoPager.updateDataItem(previewList, previewIndex);
        }
    }

    /**
     * Runs after the pager index changes. It switches the header to the post at previewIndex,
     * re-masks the background from the already loaded image, and drops the comment draft and the
     * reply targets.
     */
    private void refreshCurrentPost() {
        updateCurrentPost();
        Bitmap currentImage = photoPager.getCurrentImage(previewIndex);
        if (currentImage != null) {
            applyMask(currentImage);
        }
        publishEdit.setText("");
        // When the comment bar was requested, the list scrolls after a delay; otherwise message
        // 1009 runs the base class scrollToTop, and switchCommentMode can cancel it.
        if (showComment) {
            scrollListToTop();
        } else {
            requestScrollToTop();
        }

        clearAtUsers();

        hideKeyboardDelayed();
        resetSidebarView();
    }

    /**
     * Acts only when the pager item differs by id from the previous post; it resets refer title,
     * audio and postId, redraws from local data, and requests full details. It writes the new id
     * into the arguments so a recreated fragment opens the same post.
     */
    private void updateCurrentPost() {
        // Read before currentPost is replaced, so the comparison below is against the post shown
        // until now.
        PostInfo origPost = getPost();
        currentPost = photoPager.getItem(previewIndex);
        if (currentPost != null && (origPost == null || !StringUtils.equals(origPost.getId(), currentPost.getId()))) {
            // Refer priority for the new post: fromRefer, then refer, else none, which hides the
            // refer row in updatePostViews.
            if (!TextUtils.isEmpty(currentPost.getFromRefer())) {
                referTitle = currentPost.getFromRefer();
            } else if (!TextUtils.isEmpty(currentPost.getRefer())) {
                referTitle = currentPost.getRefer();
            } else {
                referTitle = null;
            }

            currentAudio = currentPost.getAudio();
            audioAvailable = hasAvailableAudio();
            postId = currentPost.getId();

            refreshDetail(false);
            loadPost(postId);

            if (fromType == FromType.FROM_PLAYLIST.getValue()) {
                getArguments().putInt("me.papa.fragment.ARGUMENT_EXTRA_FROM", fromType);
            }
            getArguments().putString("me.papa.fragment.ARGUMENT_EXTRA_POST_ID", postId);
        }

    }

    /**
     * Returns true only when FeedStore already holds the feed, so origFeed is set synchronously.
     * Otherwise FetchLocalPostTask runs and onLocalFetched later requests the post. onCreate calls
     * loadCurrentPost only on a true result, so either path starts one detail request.
     */
    private boolean loadLocalPost(String postId) {
        boolean result = false;
        feed = FeedStore.getInstance().get(postId);
        if (feed == null) {
            new FetchLocalPostTask(this, true).originalExecute(postId);
        } else {
            applyLocalFeed();
            result = true;
        }
        return result;
    }

    /**
     * Returns -1 for a null post or a post whose distance is -1; callers treat -1 as "no distance"
     * and keep the fetched value then.
     */
    private int getPostDistance(PostInfo postInfo) {
        if (postInfo != null && postInfo.getDistance() != -1) {
            return postInfo.getDistance();
        }
        return -1;
    }

    /**
     * Chooses the menu from ownership. On your own comment the menu is Delete only. If you wrote
     * the post, another user's comment shows Delete (which 0) and Report (which 1). Anyone else
     * sees Report only.
     */
    private void showCommentMenu(final int position) {
        CommentInfo comment = getCommentAdapter().getItem(position);
        String postAuthorId = null;
        if (getAuthor() != null) {
            postAuthorId = getAuthor().getId();
        }
        // The comment's author is dereferenced directly, so every adapter item is expected to
        // carry an author.
        String commentAuthorId = comment.getAuthor().getId();
        String userId = AuthHelper.getInstance().getUserId();
        if (commentAuthorId.equals(userId)) {
            commentItemAction = COMMENT_ITEM_DELETE;
        } else if (StringUtils.equals(postAuthorId, userId)) {
            commentItemAction = COMMENT_ITEM_DELETE_REPORT;
        } else {
            commentItemAction = COMMENT_ITEM_REPORT;
        }
        new PapaDialogBuilder(getActivity()).setItems(getCommentMenuItems(position, commentItemAction),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (commentItemAction) {
                    case COMMENT_ITEM_DELETE:
                        confirmDeleteComment(position);
                        break;
                    case COMMENT_ITEM_REPORT:
                        reportComment(position);
                        break;
                    case COMMENT_ITEM_DELETE_REPORT:
                        if (which == 0) {
                            confirmDeleteComment(position);
                            break;
                        }
                        if (which == 1) {
                            reportComment(position);
                        }
                        break;
                    default:
                        break;
                }
            }
        }).create().show();
    }

    /**
     * The item order must match the which indexes tested in showCommentMenu's click handler;
     * unknown actions fall back to a Delete item.
     */
    private String[] getCommentMenuItems(int position, int action) {
        String[] items;
        switch (action) {
            case COMMENT_ITEM_DELETE:
                items = new String[]{AppContext.getString(R.string.delete)};
                break;
            case COMMENT_ITEM_REPORT:
                items = new String[]{AppContext.getString(R.string.more_report)};
                break;
            case COMMENT_ITEM_DELETE_REPORT:
                items = new String[]{AppContext.getString(R.string.delete),
                        AppContext.getString(R.string.more_report)};
                break;
            default:
                items = new String[]{AppContext.getString(R.string.delete)};
                break;
        }
        return items;
    }

    /**
     * Does nothing when the fragment is detached, because the dialog needs the activity; Cancel
     * only dismisses.
     */
    private void showConfirmDialog(int titleRes, int messageRes, DialogInterface.OnClickListener listener) {
        if (getActivity() != null) {
            new PapaDialogBuilder(getActivity()).setTitle(titleRes).setMessage(messageRes)
                    .setPositiveButton(R.string.ok, listener)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
        }
    }

    /**
     * The position is checked again when OK is tapped, because the list can shrink while the
     * dialog is open. The comment is handed to the callbacks so onDeleteSuccess can check its id
     * and drop its author from atMap.
     */
    private void confirmDeleteComment(final int position) {
        showConfirmDialog(R.string.delete, R.string.comment_delete_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (position < getCommentAdapter().getCount()) {
                    new DeleteCommentRequest(getActivity(), getLoaderManager(), new CommentDeleteCallbacks(position,
                            getCommentAdapter().getItem(position), FeedDetailFragment.this))
                            .perform(getCommentAdapter().getList().get(position).getId());
                }
            }
        });
    }

    /**
     * Strips a leading "post_" before requesting; for example "post_123" is requested as "123".
     * Nothing is sent when the id is empty or the fragment is detached.
     */
    private void loadPost(String postId) {
        if (!TextUtils.isEmpty(postId) && getActivity() != null) {
            if (postId.startsWith("post_")) {
                postId = postId.substring("post_".length(), postId.length());
            }
            new PostDetailRequest(getActivity(), getLoaderManager(), new PostInfoCallbacks(postId,
                    fromOffline, this)).perform(postId);
        }
    }

    /**
     * With saveState, a stored guide flag of 1 is set to 0, so swiping, tapping the guide or
     * stopping the screen consumes it; showGuide hides with false so the flag stays.
     */
    private void hideGuide(boolean saveState) {
        if (guideInflated) {
            Preferences prefs = Preferences.getInstance();
            if (prefs.getGuideChangePost() == 1 && saveState) {
                prefs.saveGuideChangePost(0);
            }
            guideStub.setVisibility(View.GONE);
        }
    }

    /**
     * reportType restarts at 1, so the first option is preselected (index reportType - 1 = 0).
     * Choosing option which stores which + 1, and OK sends the report for the comment at position.
     */
    private void reportComment(final int position) {
        reportType = 1;
        String[] items = new String[]{getString(R.string.report_type_1), getString(R.string
                .report_type_2), getString(R.string.report_type_3), getString(R.string.report_type_4)};
        new PapaDialogBuilder(getActivity()).setTitle(R.string.more_report).setSingleChoiceItems(items,
                (reportType - 1), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        reportType = 1;
                        break;
                    case 1:
                        reportType = 2;
                        break;
                    case 2:
                        reportType = 3;
                        break;
                    case 3:
                        reportType = 4;
                        break;
                }
            }
        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new ReportCommentRequest(getActivity(), getLoaderManager(), new ReportUserCallbacks())
                        .perform(getCommentAdapter().getList().get(position).getId(), reportType);
            }
        }).setNegativeButton(R.string.cancel, null).setCancelable(true).create().show();

    }

    /**
     * Builds the reply line from atMap. For example, {a: "Ann", b: "Bo"} gives the reply prefix
     * plus "Ann, Bo, ", and cutting at the last ", " leaves "Ann, Bo". With switchMode the text
     * input opens too.
     */
    private void refreshAtBodies(boolean switchMode) {
        if (CollectionUtils.isEmpty(atMap)) {
            atBodiesLayout.setVisibility(View.GONE);
        } else {
            String s = getString(R.string.reply);
            Iterator<Map.Entry<String, String>> iterator = atMap.entrySet().iterator();
            while (iterator.hasNext()) {
                s = s + iterator.next().getValue() + ", ";
            }
            s = s.substring(0, s.lastIndexOf(", "));
            atBodiesLayout.setVisibility(View.VISIBLE);
            atBodiesView.setText(s);
            if (switchMode) {
                switchCommentMode(CommentMode.Text);
            }
        }

    }

    /**
     * Runs from message 1004 after onActivityCreated, so the reply views exist. It acts only when
     * UserStore holds the user and replaces atMap with that single user; the name is
     * emoji-stripped and trimmed.
     */
    private void initReplyUser() {
        if (!TextUtils.isEmpty(replyUserId)) {
            UserInfo user = UserStore.getInstance().get(replyUserId);
            if (user != null) {
                String name = StringUtils.trim(StringUtils.stripEmoji(user.getName()).toString());
                atMap = new LinkedHashMap<>();
                atMap.put(user.getId(), name);
                if (atBodiesLayout != null) {
                    atBodiesLayout.setVisibility(View.VISIBLE);
                    atBodiesView.setText(getString(R.string.reply) + name);
                }
            }
        }
    }

    /**
     * Picks previewList, previewIndex and pid from fromType in three branches: FROM_LIKE; entries
     * other than offline and timeline (play list, notification or another source already in the
     * play list); and offline or timeline.
     */
    private void readArguments() {
        pid = getArguments().getString("me.papa.fragment.ARGUMENT_EXTRA_PID");
        if (fromType == FromType.FROM_LIKE.getValue()) {
            previewIndex = getArguments().getInt("me.papa.fragment.ARGUMENT_EXTRA_PREVIEW_INDEX", 0);
            int position = getArguments().getInt("me.papa.fragment.ARGUMENT_EXTRA_LIST_INDEX", 0);

            // A new play list is made only when nothing plays or this post is the one playing, so
            // another playback is not replaced.
            if (pid != null && (!mediaController.isPlaying() || mediaController.isPlayingPost(getPost()))) {
                playListController.addPlayList(pid, fromType, position);
            }

            previewList = previewController.getCurrentPreviewList();
        } else if (fromType != FromType.FROM_OFFLINE.getValue() && fromType != FromType.FROM_TIMELINE.getValue()) {
            // Play list entries, and notification entries whose post is in the play list, are
            // marked FROM_PLAYLIST; a notification takes the player's current index, other entries
            // the index argument.
            if (fromType == FromType.FROM_PLAYLIST.getValue() || (fromNotification && playListController.contain(postId))) {
                getArguments().putInt("me.papa.fragment.ARGUMENT_EXTRA_FROM", FromType.FROM_PLAYLIST.getValue());
                if (fromNotification) {
                    previewIndex = playListController.getIndex();
                } else {
                    previewIndex = getArguments().getInt("me.papa.fragment.ARGUMENT_EXTRA_PREVIEW_INDEX");
                }
                if (TextUtils.isEmpty(pid)) {
                    pid = getSimpleName();
                }
                previewController.setPid(pid);
                previewController.setPreviewList(playListController.getPlayList());

                // If the play list's current index is not this post's, playback restarts here; for
                // example current 2 and this post at 5 stops audio and starts the play list at 5.
                int index = playListController.getIndex(getPost());
                if (index != playListController.getIndex()) {
                    mediaController.stop();
                    playListController.setStartPlayPosition(index);
                    mediaController.playPlayList(false);
                }

                previewList = previewController.getCurrentPreviewList();
            } else if (fromType > 0 && playListController.contain(postId)) {
                if (TextUtils.isEmpty(pid)) {
                    pid = previewController.getPid();
                } else {
                    previewController.setPid(pid);
                }
                previewIndex = playListController.getIndex(getPost());
                if (previewIndex <= 0) {
                    previewIndex = 0;
                }

                // Entries from the mini player keep FROM_NAV_PLAYER; others are marked
                // FROM_PLAYLIST, and pid is written back so recreation keeps it.
                if (fromType != FromType.FROM_NAV_PLAYER.getValue()) {
                    getArguments().putInt("me.papa.fragment.ARGUMENT_EXTRA_FROM", FromType.FROM_PLAYLIST.getValue());
                }
                getArguments().putString("me.papa.fragment.ARGUMENT_EXTRA_PID", pid);

                previewList = playListController.getPlayList();
            }

        } else {
            // Offline and timeline entries: the play list is built only when none was created for
            // this entry, and only if nothing plays or this post plays under the same pid.
            previewIndex = getArguments().getInt("me.papa.fragment.ARGUMENT_EXTRA_PREVIEW_INDEX", 0);
            if (pid != null && !playListCreated && (!mediaController.isPlaying() || (mediaController.isPlayingPost(getPost()) &&
                    StringUtils.equals(mediaController.getCurrentPid(), pid)))) {
                playListController.addPlayList(pid, fromType, previewIndex);
            }
            previewList = previewController.getCurrentPreviewList();
        }
    }

    /**
     * Returns from the comment bar to the navigation bar; the keyboard and reply targets are
     * dropped, and the comment count gets top padding only.
     */
    private void showNaviLayout() {
        hideKeyboard();
        clearAtUsers();
        naviLayout.setVisibility(View.VISIBLE);
        commentPublishLayout.setVisibility(View.GONE);
        commentLayout.setVisibility(View.VISIBLE);
        int n = ViewUtils.getDimenPx(R.dimen.normal_margin);
        commentCountView.setPadding(0, n, 0, 0);
    }

    /**
     * Asks the hosting sidebar activity to reset its view 800 ms later, and only when the fragment
     * is still attached to such an activity.
     */
    private void resetSidebarView() {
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
     * replyUserId is cleared every time; the reply line and adapter are touched only when atMap
     * had entries, so the comment rows redraw after the reply set changes.
     */
    private void clearAtUsers() {
        replyUserId = null;
        if (!CollectionUtils.isEmpty(atMap)) {
            atMap.clear();
            atBodiesLayout.setVisibility(View.GONE);
            getCommentAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Cancels an unfinished earlier mask task first, so the background from an older bitmap cannot
     * finish after the newer one.
     */
    private void applyMask(Bitmap bmp) {
        if (fullMaskTask != null && fullMaskTask.getStatus() != AsyncTask.Status.FINISHED) {
            fullMaskTask.cancel(true);
            fullMaskTask = null;
        }
        fullMaskTask = new FullMaskTask(photoLayout);
        fullMaskTask.originalExecute(bmp);
    }

    /**
     * Message 1008 hides the keyboard after 300 ms.
     */
    private void hideKeyboardDelayed() {
        handler.sendEmptyMessageDelayed(1008, 300);
    }

    /**
     * True only with at least two posts and previewIndex between 1 and size - 1; for size 3, index
     * 0 gives false and indexes 1 and 2 give true.
     */
    private boolean hasPrevious() {
        boolean result = true;
        if (!CollectionUtils.isEmpty(previewList)) {
            if (previewIndex <= 0 || previewIndex > previewList.size() - 1 || previewList.size() <= 1) {
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * True only with at least two posts and previewIndex below size - 1; for size 3, indexes 0 and
     * 1 give true and index 2 gives false.
     */
    private boolean hasNext() {
        boolean result = true;
        if (!CollectionUtils.isEmpty(previewList)) {
            if (previewIndex >= previewList.size() - 1 || previewList.size() <= 1) {
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    private boolean hasAvailableAudio() {
        return getCurrentAudio() != null && getCurrentAudio().available();
    }

    /**
     * Does nothing without a view or list; after 300 ms the list scrolls smoothly on Honeycomb and
     * later, and jumps on older versions.
     */
    private void scrollListToTop() {
        if (getView() == null || listView == null) {
            return;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Utils.hasHoneycomb()) {
                    listView.smoothScrollToTop();
                } else {
                    listView.scrollToTop();
                }
            }
        }, 300);
    }

    /**
     * Message 1009 runs scrollToTop; switchCommentMode removes it, so a pending scroll cannot
     * follow an opened comment bar.
     */
    private void requestScrollToTop() {
        handler.sendEmptyMessage(1009);
    }

    /**
     * Redraws the header from getPost(). The swipe guide shows only when no comment view or reply
     * was requested and a neighbour exists. isNew is true from onResume. It swaps the author for
     * the UserStore copy and may schedule the single auto-start.
     */
    private void refreshDetail(boolean isNew) {
        if (!showComment && TextUtils.isEmpty(replyUserId) && (hasPrevious() || hasNext())) {
            showGuide();
        }

        updatePostViews();
        updateAudioButton();

        UserInfo author = getAuthor();
        if (isNew && author != null && !TextUtils.isEmpty(author.getId())) {
            UserInfo localAuthor = UserStore.getInstance().get(author.getId());
            if (localAuthor != null) {
                author = localAuthor;
                getPost().setAuthor(author);
            }
        }

        updateFollowButton(author);
        // Auto-start needs available audio, a pending flag and isNew; the flag is cleared even
        // when something is already playing, and AudioStartRunnable runs 500 ms later.
        if (audioAvailable && autoPlayPending && isNew) {
            autoPlayPending = false;
            if (isNew && !mediaController.isPlaying()) {
                handler.postDelayed(new AudioStartRunnable(getCurrentAudio()), 500);
            }
        }
    }

    /**
     * The current photo's animation is cleared 500 ms later; the view is captured now, so a later
     * swipe does not change which view is cleared.
     */
    private void clearPhotoAnimation() {
        final View imageView = photoPager.getCurrentImageView(previewIndex);
        if (imageView != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    imageView.clearAnimation();
                }
            }, 500);
        }
    }

    /**
     * Hidden for the user's own posts. Otherwise the icon goes by priority: blocked, then mutual
     * follow, then followed only, then not followed. author must be non-null.
     */
    private void updateFollowButton(UserInfo author) {
        if (AuthHelper.getInstance().isCurrentUser(author.getId())) {
            followButton.setVisibility(View.GONE);
        } else {
            if (author.getBlocking()) {
                followButton.setVisibility(View.VISIBLE);
                followButton.setImageResource(R.drawable.detail_remove_black_list);
            } else if (author.getFollowed() && author.getFollowedMe()) {
                followButton.setVisibility(View.VISIBLE);
                followButton.setImageResource(R.drawable.detail_follow_each_icon);
            } else if (author.getFollowed() && !author.getFollowedMe()) {
                followButton.setVisibility(View.VISIBLE);
                followButton.setImageResource(R.drawable.detail_followed_icon);
            } else {
                followButton.setVisibility(View.VISIBLE);
                followButton.setImageResource(R.drawable.detail_follow_icon);
            }
        }
    }

    /**
     * Logged-out users are sent to login and the post reloads on return. Own posts do nothing; a
     * blocked author is unblocked, a followed one unfollowed through "relation/delete", and others
     * followed through "relation". RelationCallbacks flips the follow flag when the request
     * starts.
     */
    private void toggleFollow() {
        if (!AuthHelper.getInstance().isLogined()) {
            needReloadOnResume = true;
            LoginRegisterActivity.showUp(getActivity());
            return;
        }

        UserInfo actor = getAuthor();
        if (actor == null || !StringUtils.equals(actor.getId(), AuthHelper.getInstance().getUserId())) {
            if (actor != null) {
                if (actor.getBlocking()) {
                    removeFromBlackList(actor);
                } else if (actor.getFollowed()) {
                    AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_detail_unfollow");
                    new FollowRequest(getActivity(), getLoaderManager(), new RelationCallbacks()) {
                        @Override
                        protected final String getRelationPath() {
                            return "relation/delete";
                        }
                    }.perform(actor.getId());
                    Variables.setTimelineNeedRefresh(true);
                } else {
                    AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_detail_follow");
                    new FollowRequest(getActivity(), getLoaderManager(), new RelationCallbacks()) {
                        @Override
                        protected final String getRelationPath() {
                            return "relation";
                        }
                    }.perform(actor.getId());
                    Variables.setTimelineNeedRefresh(true);
                }
            }
        }
    }

    /**
     * On success the user is unblocked with both follow flags cleared, stored back into UserStore,
     * and the button redrawn; the onResponse override shows the failure toast after the base class
     * handling.
     */
    private void removeFromBlackList(final UserInfo user) {
        if (user == null || TextUtils.isEmpty(user.getId())) {
            return;
        }

        new BlackListRequest(getActivity(), getLoaderManager(), new AbstractApiCallbacks<Meta>() {
            @Override
            protected void onSuccess(Meta meta) {
                user.setBlocking(false);
                user.setFollowed(false);
                user.setFollowedMe(false);
                updateFollowButton(user);
                UserStore.getInstance().put(user.getId(), user);
                Toaster.toastShort(R.string.remove_from_black_list_ok);
            }

            @Override
            protected void onResponse(ApiResponse<Meta> apiResponse) {
                super.onResponse(apiResponse);
                Toaster.toastShort(R.string.remove_from_black_list_fail);
            }
        }).perform(user.getId(), false);
    }

    /**
     * audioPlayButton.process runs first, and the state of the displayed audio afterwards picks
     * the branch: playing starts this post's audio, otherwise any playback is paused and
     * playPostAudio runs.
     */
    private void toggleAudioPlay() {
        if (hasAvailableAudio()) {
            AudioInfo displayAudio = getAudioAndReplace(getCurrentAudio());
            audioPlayButton.process(displayAudio);
            if (displayAudio.isPlaying()) {
                playCurrentAudio();
            } else {
                if (mediaController.isPlaying()) {
                    mediaController.pause();
                }
                playPostAudio();
            }
        }
    }

    /**
     * Opens the full player for whatever MediaController is playing, which may differ from the
     * shown post. The PREVIOUS key is set only when that post is in the preview list, and the
     * result comes back with request code 106.
     */
    private void openPlayer() {
        PostInfo postInfo = mediaController.getCurrentPlayPost();
        if (postInfo != null) {
            FeedStore.getInstance().putIfAbsent(postInfo);
            Bundle b = new Bundle();
            if (previewController.contain(postInfo.getId())) {
                b.putString("me.papa.fragment.ARGUMENT_EXTRA_PREVIOUS", getSimpleName());
            }
            b.putBoolean("me.papa.activity.ARGUMENT_EXTRA_ANIMATION_UP", true);
            b.putString("me.papa.fragment.ARGUMENT_EXTRA_POST_ID", postInfo.getId());
            b.putString("me.papa.fragment.ARGUMENT_EXTRA_FEED_TYPE", FeedType.Post.getValue());
            b.putInt("me.papa.fragment.ARGUMENT_EXTRA_FROM", FromType.FROM_NAV_PLAYER.getValue());
            b.putInt("me.papa.fragment.ARGUMENT_EXTRA_PREVIEW_INDEX", playListController.getIndex());

            String refer = playListController.getTag();
            if (!TextUtils.isEmpty(refer)) {
                b.putString("me.papa.fragment.ARGUMENT_EXTRA_REFER", refer);
            }
            FragmentUtils.navigateToInNewActivityForResult(this, new PlayerFragment(), b, 106);
        }
    }

    /**
     * Opens FROM_XIAMI_URL in a new activity with sharing enabled and reload on resume.
     */
    private void openXiamiWebView() {
        Bundle b = new Bundle();
        b.putString("web_url", FROM_XIAMI_URL);
        b.putBoolean("show_share_button", true);
        b.putBoolean("resume_reload", true);
        FragmentUtils.navigateToInNewActivity(getActivity(), new XiamiWebViewFragment(), b);
    }

    /**
     * The dialog builder is created once with channel data and this fragment as update listener;
     * later opens only swap in the current feed and origFeed. Nothing opens without a feed.
     */
    private void showMoreDialog() {
        if (getActivity() != null && feed != null) {
            if (moreDialogBuilder == null) {
                moreDialogBuilder = new MoreDialogBuilder(this, feed, origFeed);
                moreDialogBuilder.setChannel(channelName);
                moreDialogBuilder.setChannelType(channelType);
                moreDialogBuilder.setOnUpdateListener(this);
            } else {
                moreDialogBuilder.setFeed(feed);
                moreDialogBuilder.setOrigFeed(origFeed);
            }
            moreDialogBuilder.create().show();
            AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_more");
        }

    }

    /**
     * Cross-fades over 300 ms from the transparent bar to the solid copy; fillAfter keeps the end
     * alpha, and the real bar is hidden once its fade ends. The operation icons move to the fake
     * layout at once.
     */
    private void showSolidActionbar() {
        actionbarType = ActionbarType.Solid;
        Animation solid = new AlphaAnimation(0, 1);
        solid.setFillAfter(true);
        solid.setDuration(300);

        Animation trans = new AlphaAnimation(1, 0);
        trans.setFillAfter(true);
        trans.setDuration(300);
        trans.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                actionbar.setVisibility(View.GONE);
                actionbar.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        actionbarFake.setVisibility(View.VISIBLE);
        operationLayoutFake.setVisibility(View.VISIBLE);
        operationLayout.setVisibility(View.GONE);
        actionbar.startAnimation(trans);
        actionbarFake.startAnimation(solid);
    }

    /**
     * Reverse of showSolidActionbar: the real bar and its operation icons return and the solid
     * copy fades out and is hidden when its fade ends.
     */
    private void showTransparentActionbar() {
        actionbarType = ActionbarType.Transparent;
        Animation solid = new AlphaAnimation(0, 1);
        solid.setFillAfter(true);
        solid.setDuration(300);

        Animation trans = new AlphaAnimation(1, 0);
        trans.setFillAfter(true);
        trans.setDuration(300);
        trans.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                actionbarFake.setVisibility(View.GONE);
                actionbarFake.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        actionbar.setVisibility(View.VISIBLE);
        operationLayout.setVisibility(View.VISIBLE);
        operationLayoutFake.setVisibility(View.GONE);
        actionbarFake.startAnimation(trans);
        actionbar.startAnimation(solid);
    }

    /**
     * Removes the mask over the comment bar and re-enables the text and cancel buttons; called
     * when recording ends and when the pager settles.
     */
    private void enableCommentInput() {
        recordMask.setVisibility(View.GONE);
        changeTextButton.setEnabled(true);
        cancelButton.setEnabled(true);
    }

    /**
     * Covers the comment bar while recording or swiping, so text and cancel cannot be used then.
     */
    private void disableCommentInput() {
        recordMask.setVisibility(View.VISIBLE);
        changeTextButton.setEnabled(false);
        cancelButton.setEnabled(false);
    }

    /**
     * Handles clicks from every registered view; the real and fake action bars share view ids, so
     * both copies land in the same cases.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.album_icon:
                getAlbumAddLinkListener().onClick(postId);
                break;
            case R.id.refer_layout:
                if (!TextUtils.isEmpty(referTitle)) {
                    getChannelLinkClickListener().onClick(new TagInfo(referTitle), -1);
                    AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_refer");
                }
                break;
            case R.id.player_layout:
                openPlayer();
                break;
            case R.id.audio_play_button:
                toggleAudioPlay();
                break;
            case R.id.back:
                AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_back");
                hideKeyboard();
                getActivity().onBackPressed();
                break;
            case R.id.share_icon:
                isSharing = true;
                hideKeyboardOnResume = true;
                getFeedShareClickListener().onClick(feed);
                AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_share");
                break;
            case R.id.more_icon:
                showMoreDialog();
                break;
            case R.id.user_avatar:
                AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_detail_avatar");
                getUserLinkClickListener().onClick(getAuthor());
                break;
            case R.id.page_root:
                hideKeyboard();
                break;
            case R.id.comment_publish_change_text:
                showTextPublish();
                break;
            case R.id.text_comment:
            case R.id.comment_icon:
                // If the comment bar is already open, only the input switches to text; otherwise
                // the bar opens in text mode.
                if (commentPublishLayout.getVisibility() == View.VISIBLE) {
                    showTextPublish();
                } else {
                    switchCommentMode(CommentMode.Text);
                }
                break;
            case R.id.comment_publish_change_record:
                hideRecordPublish();
                break;
            case R.id.audio_comment:
                if (commentPublishLayout.getVisibility() == View.VISIBLE) {
                    hideRecordPublish();
                } else {
                    switchCommentMode(CommentMode.Audio);
                }
                break;
            case R.id.cancel:
                showNaviLayout();
                break;
            case R.id.follow_button:
                toggleFollow();
                break;
            // Favor toggling is left to the listener; this only flags a cancellation when the post
            // is already favored, and logs a like otherwise.
            case R.id.favor_layout:
                if (feed != null) {
                    if (feed.getPost().isFavored()) {
                        Variables.setFavorCancelled(true);
                    } else {
                        AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_like_post");
                    }
                }
                getFavorLinkClickListener().onClick(feed, origFeed, false);
                break;
            case R.id.at_cancel:
                clearAtUsers();
                break;
            case R.id.xiami_layout:
                openXiamiWebView();
                break;
        }

    }

    /**
     * Redraws the header fields from getPost(); feed must be non-null here because the create time
     * comes from it.
     */
    private void updatePostViews() {
        PostInfo post = getPost();
        UserInfo author = post.getAuthor();
        if (author != null) {
            if (!TextUtils.isEmpty(author.avatarSmall())) {
                avatarView.setUrl(author.avatarSmall(), false);
            }
            avatarView.setOnClickListener(this);
            usernameView.setText(author.getName());
        }

        if (TextUtils.isEmpty(post.getTitle())) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(post.getTitle());
            titleView.setVisibility(View.VISIBLE);
        }

        createTimeView.setText(Utils.formatTime(feed.getCreateTime()));
        String ats = post.getCaptionEx();
        String caption = post.getCaption();
        // captionEx is preferred and rendered through CaptionUtil with clickable mentions; the
        // plain caption is the fallback, and with neither the caption view is hidden.
        if (!TextUtils.isEmpty(ats)) {
            captionView.setVisibility(View.VISIBLE);
            captionView.setMovementMethod(CustomLinkMovementMethod.getInstance());
            CaptionUtil captionUtil = new CaptionUtil(getActivity());
            captionUtil.filterAts(captionView, post.getCaptionEx(), post.getAtList(), post.getExternalAt());
        } else if (!TextUtils.isEmpty(caption)) {
            captionView.setVisibility(View.VISIBLE);
            captionView.setText(caption);
        } else {
            captionView.setVisibility(View.GONE);
        }

        int playcount = post.getPlayedCount();
        if (playcount > 0) {
            playCountView.setVisibility(View.VISIBLE);
            playCountView.setText(AppContext.getString(R.string.play_count, playcount));
        } else {
            playCountView.setVisibility(View.GONE);
        }

        // Shown only when the post's audio is of that kind and the server constants enable it.
        xiamiLayout.setVisibility(post.isXiamiAudio() && apiConstants.getXm() ? View.VISIBLE : View.GONE);
        List<TagInfo> tags = post.getTagList();
        tagLayout.setTags(tags, this);
        if (!TextUtils.isEmpty(referTitle)) {
            referLayout.setVisibility(View.VISIBLE);
            referView.setText(referTitle);
        } else {
            referLayout.setVisibility(View.GONE);
            referView.setText("");
        }

        updateFavorIcon();
        updateFavorViews();

        // Shows the larger of loaded comments and the server count; for example 3 loaded and a
        // count of 10 shows 10.
        int countdisplay = Math.max(getCommentAdapter().getCount(), getPost().getCommentCount());
        commentCountView.setText(AppContext.getString(R.string.comment_count, countdisplay));
    }

    /**
     * With audio, the button shows the display copy from getAudioAndReplace; without it, the
     * button is reset to paused and hidden.
     */
    private void updateAudioButton() {
        if (audioAvailable) {
            AudioInfo displayAudio = getAudioAndReplace(getCurrentAudio());
            audioPlayButton.update(displayAudio);
            audioPlayButton.setVisibility(View.VISIBLE);
        } else {
            audioPlayButton.setButtonPaused();
            audioPlayButton.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing while PublishActivity.sInPublish is set; otherwise the play list is marked as
     * driven from the detail screen before the audio listener plays the post.
     */
    private void playCurrentAudio() {
        if (PublishActivity.sInPublish) {
            return;
        }

        playListController.setCurrentFromDetail();
        getAudioClickListener().onClick(getCurrentAudio(), getPost(), true);
    }

    /**
     * For posts whose isXiamiAudio() is true, XiamiSongTask runs first and playback starts when it
     * completes; an unfinished earlier task is cancelled first. Other posts play at once.
     */
    private void playPostAudio() {
        final PostInfo postInfo = getPost();
        if (postInfo.isXiamiAudio()) {
            if (xiamiSongTask != null && xiamiSongTask.getStatus() != AsyncTask.Status.FINISHED) {
                xiamiSongTask.cancel(true);
            }
            xiamiSongTask = new XiamiSongTask() {
                @Override
                protected void onPostExecute(Void aVoid) {
                    playCurrentAudio();
                }
            };
            xiamiSongTask.originalExecute(postInfo);
        } else {
            playCurrentAudio();
        }
    }

    /**
     * The count text is white on a favored post and red otherwise; counts above 99 show "99+", so
     * 150 shows "99+" while the label keeps 150.
     */
    private void updateFavorViews() {
        favorCountText.setTextColor(AppContext.getColor(getPost().isFavored() ? R.color.white : R.color.red));
        int count = getPost().getLikesCount();
        favorCountLabel.setText(AppContext.getString(R.string.favor_count, count));
        favorCountText.setText(count > 99 ? "99+" : String.valueOf(count));
        favorListLayout.setPostInfo(this, feed, origFeed);
    }

    /**
     * Shows the keyboard and the text input and focuses the edit field.
     */
    private void showTextPublish() {
        showKeyboard();
        recordInputLayout.setVisibility(View.GONE);
        textInputLayout.setVisibility(View.VISIBLE);
        publishEdit.requestFocus();
    }

    /**
     * Hides the keyboard and shows the record input instead of the text input.
     */
    private void hideRecordPublish() {
        hideKeyboard();
        recordInputLayout.setVisibility(View.VISIBLE);
        textInputLayout.setVisibility(View.GONE);
    }

    /**
     * Ends a recording in progress (onPause passes true) and restores the comment bar, the record
     * layout and the button state.
     */
    private void stopRecord() {
        if (recordButton != null) {
            recordButton.forceStopRecord(true);
            enableCommentInput();
            RecordUtil.hideRecordLayout(recordLayout);
            recordButton.setButtonNormal();
        }
    }

    /**
     * Pending messages 1002 and 1009 are removed first, so a queued keyboard hide or list scroll
     * cannot undo the switch. Default mode only swaps the layouts without changing the input.
     */
    private void switchCommentMode(CommentMode mode) {
        handler.removeMessages(1002);
        handler.removeMessages(1009);

        if (mode == CommentMode.Audio) {
            hideRecordPublish();
        } else if (mode == CommentMode.Text) {
            showTextPublish();
        }

        naviLayout.setVisibility(View.GONE);
        commentLayout.setVisibility(View.GONE);
        commentPublishLayout.setVisibility(View.VISIBLE);
        int n = ViewUtils.getDimenPx(R.dimen.normal_margin);
        // While the comment bar is open, the count gets both top and bottom padding;
        // showNaviLayout restores top padding only.
        commentCountView.setPadding(0, n, 0, n);

    }

    private UserInfo getAuthor() {
        PostInfo post = getPost();
        return post != null ? post.getAuthor() : null;
    }

    /**
     * Flips the author's followed flag and redraws; RelationCallbacks calls it when the request
     * starts and again on failure, so a failed change is reverted.
     */
    protected void toggleFollowState() {
        UserInfo author = getAuthor();
        if (author.getFollowed()) {
            author.setFollowed(false);
        } else {
            author.setFollowed(true);
        }
        updateFollowButton(author);
    }

    /**
     * Lazily takes the audio of getPost(); currentAudio is replaced directly on swipes and
     * fetches.
     */
    private AudioInfo getCurrentAudio() {
        if (currentAudio == null && getPost() != null) {
            currentAudio = getPost().getAudio();
        }
        return currentAudio;
    }

    /**
     * Switches playback to the swiped-to post only when it belongs to the preview list, has audio,
     * and differs from the audio playing. The pause happens now and playback starts 150 ms later
     * at previewIndex.
     */
    private void playCurrentAudioDelayed() {
        if (!CollectionUtils.isEmpty(previewList) && previewList.contains(currentPost) && currentPost.isAudioAvailable()) {
            if (!mediaController.isSameAsCurrentAudio(currentAudio)) {
                mediaController.pause();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playListController.setIndex(previewIndex);
                        playListController.setCurrentFromDetail();
                        getAudioClickListener().onClick(currentAudio, currentPost, true);
                    }
                }, 150);
            }
        }
    }

    /**
     * Lazily falls back to the feed's post; it returns null until a feed or fetched post exists.
     */
    public PostInfo getPost() {
        if (currentPost == null && feed != null) {
            currentPost = feed.getPost();
        }
        return currentPost;
    }

    /**
     * Called when the more dialog reports a change to the post; closing is posted to the handler
     * so it runs after the current callback.
     */
    @Override
    public void onPostUpdate() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
    }

    /**
     * Receives pages of comments for the header's post; the base class's loading toggle is flipped
     * at start and finish of each request.
     */
    private class CommentListCallbacks extends AbstractStreamingApiCallbacks<BaseListResponse<CommentInfo>> {
        /**
         * Set true for a refresh so that the first page returned replaces the list instead of
         * appending to it; it is reset after use.
         */
        private boolean clearOnAdd;

        private void setClearOnAdd(boolean clear) {
            this.clearOnAdd = clear;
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


        /**
         * The error is shown only when the post is not fully available offline. The database is
         * read in the background, and the list and empty view redraw meanwhile.
         */
        @Override
        protected void onResponse(final ApiResponse<BaseListResponse<CommentInfo>> response) {
            // The error is only shown when the post is not fully available offline.
            new BaseAsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... voids) {
                    AudioOfflineInfo offlineInfo = MySqlLiteDataBase.getInstance().queryByPostId(postId);
                    return offlineInfo != null && offlineInfo.getState() == OfflineState.DONE
                            .getValue() && !offlineInfo.isMissing();
                }

                @Override
                protected void onPostExecute(Boolean isDone) {
                    if (!isDone) {
                        ResponseMessage.show(response);
                    }
                }
            }.originalExecute();

            getCommentAdapter().notifyDataSetChanged();
            updateEmptyView();
        }

        /**
         * Ignored when no post is shown. It stores the cursor and has-more flag for the next page,
         * and sets the count to the larger of loaded comments and the server count.
         */
        @Override
        protected void onSuccess2(BaseListResponse<CommentInfo> commentInfoBaseListResponse) {
            if (getPost() == null) {
                return;
            }

            if (clearOnAdd) {
                getCommentAdapter().clearItem();
            }
            clearOnAdd = false;
            LooseListResponse<CommentInfo> looseListResponse = commentInfoBaseListResponse.getLooseListResponse();
            if (looseListResponse != null) {
                List<CommentInfo> commentList = looseListResponse.getList();
                if (!CollectionUtils.isEmpty(commentList)) {
                    getCommentAdapter().addItem(commentList);
                }
                setNextCursorId(looseListResponse.getNextCursorId());
                setNeedLoadMore(looseListResponse.getHasMore());
            }
            int count = Math.max(getCommentAdapter().getCount(), getPost().getCommentCount());
            commentCountView.setText(AppContext.getString(R.string.comment_count, count));
            getCommentAdapter().notifyDataSetChanged();
            updateEmptyView();
            listView.showLoadMoreView(isNeedLoadMore());

        }
    }

    /**
     * Shows the swipe guide only while its stored flag is 1; the stub is inflated on first use
     * with tap handlers that hide it and save the flag.
     */
    private void showGuide() {
        hideGuide(false);
        if (Preferences.getInstance().getGuideChangePost() == 1 && guideStub != null) {
            if (guideInflated) {
                guideStub.setVisibility(View.VISIBLE);
            } else {
                guideInflated = true;
                View view = guideStub.inflate();
                ((ViewGroup) view.findViewById(R.id.guide_change_post)).getLayoutParams().height =
                        PapaApplication.getScreenWidth();
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideGuide(true);
                    }
                });
                view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideGuide(true);
                    }
                });
            }
        }
    }

    /**
     * Builds the comment request once. getExtraParams reads postId each time it runs, so a post
     * switched by swiping is queried without a new request; postId 42 gives "&post=42".
     */
    protected FetchCommentListRequest createCommentListRequest(AbstractStreamingApiCallbacks<BaseListResponse
            <CommentInfo>> callbacks) {
        return new FetchCommentListRequest(this, 0, callbacks) {

            @Override
            protected String getPath() {
                return "comments";
            }

            @Override
            protected String getExtraParams() {
                return String.format("&%s=%s", "post", postId);
            }
        };
    }

    /**
     * Asks the pager to show the large image at previewIndex when the post has one.
     */
    private void updateLargeImage() {
        final String largeImage = getPost() != null ? getPost().getImageLarge() : null;
        if (!TextUtils.isEmpty(largeImage)) {
            photoPager.updateImage(previewIndex, largeImage);
        }
    }

    /**
     * Steps run in order: detect a notification launch, try the local post, read arguments and the
     * refer title, then fromType. fromType must be set before fromOffline and readArguments use
     * it. The channel info request is made once here and reused.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiConstants = ApiConstants.getApiConstants();
        unreadUtils = new UnreadUtils();
        // Caps comment recordings at 90000 ms (90 s).
        RecordUtil.setMaxDuration(90000);
        if (getActivity() != null && getActivity().getIntent() != null) {
            String action = getActivity().getIntent().getAction();
            fromNotification = StringUtils.equals(action, "action_playing_notification");
            if (!fromNotification) {
                fromNotification = StringUtils.equals(action, "action_receive_push");
            }
        }
        boolean firstLocal = false;
        Bundle b = getArguments();
        if (b != null) {
            postId = b.getString("me.papa.fragment.ARGUMENT_EXTRA_POST_ID");
            firstLocal = loadLocalPost(postId);
            showComment = b.getBoolean(ARGUMENT_EXTRA_COMMENT);
            replyUserId = b.getString(ARGUMENT_EXTRA_REPLY_USER_ID);
            channelName = b.getString("me.papa.fragment.ARGUMENT_EXTRA_REFER");
            // Refer title priority: the post's fromRefer; for "tag" posts, its refer, then the
            // channel name; otherwise the title argument.
            if (getPost() != null && !TextUtils.isEmpty(getPost().getFromRefer())) {
                referTitle = getPost().getFromRefer();
            } else if (getPost() != null && StringUtils.equals(getPost().getType(), "tag") && !TextUtils.isEmpty(getPost().getRefer())) {
                referTitle = getPost().getRefer();
            } else if (getPost() != null && StringUtils.equals(getPost().getType(), "tag") && !TextUtils.isEmpty(channelName)) {
                referTitle = channelName;
            } else {
                referTitle = b.getString(ARGUMENT_EXTRA_FROM_TITLE);
            }
            channelType = b.getInt("me.papa.fragment.ARGUMENTS_KEY_EXTRA_CHANNEL_TYPE");
            updateOnFetch = b.getBoolean(ARGUMENT_EXTRA_UPDATE_ON_FETCH);
            playListCreated = b.getBoolean(ARGUMENT_EXTRA_PLAY_LIST_CREATED);

            // Every creation may auto-start the post's audio once; refreshDetail or onFetchSuccess
            // consumes this flag.
            autoPlayPending = true;
            playingCurrent = true;
            if (!playingCurrent) {
                playingCurrent = mediaController.getCurrentPlayPost() != null &&
                        postId.endsWith(mediaController.getCurrentPlayPost().getId());
            }
            fromType = b.getInt("me.papa.fragment.ARGUMENT_EXTRA_FROM", FromType.FROM_NONE.getValue());
            b.putBoolean("me.papa.fragment.ARGUMENT_EXTRA_PLAYLIST_IS_FIRST", true);
        }

        // Depends on fromType read above; when the bundle is absent fromType stays 0.
        fromOffline = fromType == FromType.FROM_OFFLINE.getValue();
        // Only a synchronous local hit loads the post here; otherwise onLocalFetched starts the
        // request after the task.
        if (firstLocal) {
            loadCurrentPost();
        }

        readArguments();
        channelInfoCallbacks = new FeedDetailFragment.ChannelInfoCallbacks();
        channelInfoRequest = new ChannelSimpleInfoRequest(getActivity(), getLoaderManager(),
                R.id.request_id_channel_info, channelInfoCallbacks);
    }

    /**
     * Opens the text comment bar when replying or when comments were requested; message 1004 fills
     * the reply line after this call, once the views exist.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!TextUtils.isEmpty(replyUserId)) {
            switchCommentMode(CommentMode.Text);
            handler.sendEmptyMessage(1004);
        } else if (showComment) {
            switchCommentMode(CommentMode.Text);
        }
    }

    /**
     * Shows the follower count of the refer channel; the request runs on each comment refresh that
     * has a refer title.
     */
    private class ChannelInfoCallbacks extends AbstractApiCallbacks<ChannelSimpleInfo> {

        @Override
        protected void onSuccess(ChannelSimpleInfo channelInfo) {
            if (channelInfo != null) {
                followerCountView.setText(AppContext.getString(R.string.self_followed, channelInfo.getSubscrieCount()));
            }
        }
    }

    /**
     * Binds the action bar, its solid copy, the comment bar and the bottom tabs. listView is
     * assigned before the base class call; addDetailHeader only inflates the header when listView
     * is set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResource(), container, false);
        pageRoot = (ViewGroup) view.findViewById(R.id.page_root);
        pageRoot.setOnClickListener(this);
        recordMask = view.findViewById(R.id.record_mask);
        recordMask.setOnClickListener(this);
        actionbar = (ViewGroup) view.findViewById(R.id.actionbar);
        backButton = (ImageView) actionbar.findViewById(R.id.back);
        backButton.setOnClickListener(this);
        actionbarFake = (ViewGroup) view.findViewById(R.id.actionbar_fake);
        fakeBackButton = (ImageView) actionbarFake.findViewById(R.id.back);
        fakeBackButton.setOnClickListener(this);
        operationLayoutFake = (ViewGroup) view.findViewById(R.id.operation_layout_fake);
        fakeCommentIcon = (ImageView) operationLayoutFake.findViewById(R.id.comment_icon);
        fakeCommentIcon.setOnClickListener(this);
        fakeShareIcon = (ImageView) operationLayoutFake.findViewById(R.id.share_icon);
        fakeShareIcon.setOnClickListener(this);
        fakeAlbumIcon = (ImageView) operationLayoutFake.findViewById(R.id.album_icon);
        fakeAlbumIcon.setOnClickListener(this);
        fakeMoreIcon = (ImageView) operationLayoutFake.findViewById(R.id.more_icon);
        fakeMoreIcon.setOnClickListener(this);

        listView = (PullToRefreshListView) view.findViewById(R.id.list);
        listView.setMode(PullToRefreshBase.Mode.DISABLED);

        atBodiesLayout = (RelativeLayout) view.findViewById(R.id.at_bodies_layout);
        atBodiesView = (TextView) view.findViewById(R.id.at_bodies);
        atCancelButton = (ImageView) view.findViewById(R.id.at_cancel);
        atCancelButton.setOnClickListener(this);
        changeTextButton = (ImageView) view.findViewById(R.id.comment_publish_change_text);
        changeRecordButton = (ImageView) view.findViewById(R.id.comment_publish_change_record);
        publishEdit = (EditText) view.findViewById(R.id.publish_edit);
        // Message 1000 only throttles repeated submits: an IME action within 500 ms of the last
        // publish is not consumed and sends nothing.
        publishEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Message 1000 only throttles repeated submits.
                boolean publish = false;
                if (!handler.hasMessages(1000)) {
                    handler.sendEmptyMessageDelayed(1000, 500);
                    publishComment();
                    publish = true;
                }
                return publish;
            }
        });
        cancelButton = (TextView) view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);
        recordInputLayout = (ViewGroup) view.findViewById(R.id.comment_publish_record_input_layout);
        textInputLayout = (ViewGroup) view.findViewById(R.id.comment_publish_text_input_layout);
        recordButton = (AudioRecordButton) view.findViewById(R.id.comment_publish_record);
        recordButton.setAnalyticsEventId(getSimpleName());
        recordLayout = (ViewGroup) view.findViewById(R.id.record_layout);
        commentPublishLayout = (ViewGroup) view.findViewById(R.id.comment_publish_layout);
        commentPublishLayout.setVisibility(View.GONE);
        naviLayout = (ViewGroup) view.findViewById(R.id.navi_layout);
        naviLayout.setVisibility(View.VISIBLE);
        guideStub = (ViewStub) view.findViewById(R.id.guide_change_post);
        bindHeaderViews(view);
        changeTextButton.setOnClickListener(this);
        changeRecordButton.setOnClickListener(this);
        super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    /**
     * Binds the bottom tab bar and the mini player; the player's layout animation runs the shared
     * scale set on each child with a 0.25 delay step.
     */
    private void bindHeaderViews(View view) {
        discoveryTipView = (ImageView) view.findViewById(R.id.home_discovery_tip);
        numberTipLayout = (ViewGroup) view.findViewById(R.id.number_tip_layout);
        profileCountView = (TextView) view.findViewById(R.id.home_profile_count);
        profileTipView = (ImageView) view.findViewById(R.id.home_profile_tip);
        discoveryTab = (ViewGroup) view.findViewById(R.id.home_discovery);
        publishTab = (ViewGroup) view.findViewById(R.id.home_publish);
        selfTab = (ViewGroup) view.findViewById(R.id.home_self);

        playerLayout = (ViewGroup) view.findViewById(R.id.player_layout);
        playerLayout.setOnClickListener(this);
        animationLayout = (ViewGroup) view.findViewById(R.id.animation_layout);
        animationLayoutFake = (ViewGroup) view.findViewById(R.id.animation_layout_fake);

        layoutAnimationController = new LayoutAnimationController(getScaleAnimation(), 0.25f);
        animationLayout.setLayoutAnimation(layoutAnimationController);

    }

    /**
     * Binds the header views; it runs from addDetailHeader after the header is inflated, so these
     * fields exist only once the header is added.
     */
    private void bindViews(ViewGroup parent) {
        photoLayout = (ViewGroup) parent.findViewById(R.id.photo_layout);
        audioPlayButton = (AudioPlayButton) parent.findViewById(R.id.audio_play_button);
        operationLayout = (ViewGroup) parent.findViewById(R.id.operation_layout);
        followButton = (ImageView) parent.findViewById(R.id.follow_button);
        followerCountView = (TextView) parent.findViewById(R.id.follower_count);
        favorIcon = (ImageView) parent.findViewById(R.id.favor_icon);
        favorLayout = (ViewGroup) parent.findViewById(R.id.favor_layout);
        favorCountText = (TextView) parent.findViewById(R.id.count);
        shareIcon = (ImageView) parent.findViewById(R.id.share_icon);
        commentIcon = (ImageView) parent.findViewById(R.id.comment_icon);
        albumIcon = (ImageView) parent.findViewById(R.id.album_icon);
        moreIcon = (ImageView) parent.findViewById(R.id.more_icon);
        referLayout = (ViewGroup) parent.findViewById(R.id.refer_layout);
        referView = (TextView) parent.findViewById(R.id.refer);
        photoPager = (CirclePhotoPager) parent.findViewById(R.id.pager);
        backButton = (ImageView) parent.findViewById(R.id.back);
        usernameView = (TextView) parent.findViewById(R.id.username);
        avatarView = (PaImageView) parent.findViewById(R.id.user_avatar);
        captionView = (TextView) parent.findViewById(R.id.feed_caption_content);
        titleView = (TextView) parent.findViewById(R.id.title);
        xiamiLayout = (ViewGroup) parent.findViewById(R.id.xiami_layout);
        createTimeView = (TextView) parent.findViewById(R.id.create_time);
        playCountView = (TextView) parent.findViewById(R.id.play_count);
        tagLayout = (FlowLayout) parent.findViewById(R.id.tag_layout);
        favorCountLabel = (TextView) parent.findViewById(R.id.favor_count);
        favorListLayout = (FavorLayout) parent.findViewById(R.id.favor_list_layout);
        commentCountView = (TextView) parent.findViewById(R.id.comment_count);
        commentLayout = (ViewGroup) parent.findViewById(R.id.comment_layout);
        textCommentButton = parent.findViewById(R.id.text_comment);
        audioCommentButton = parent.findViewById(R.id.audio_comment);
    }

    /**
     * Registers clicks and pager callbacks, fills the pager when the post is already known, and
     * makes the photo area square.
     */
    private void bindListeners() {
        audioPlayButton.setOnClickListener(this);
        followButton.setOnClickListener(this);
        favorLayout.setOnClickListener(this);
        shareIcon.setOnClickListener(this);
        commentIcon.setOnClickListener(this);
        albumIcon.setOnClickListener(this);
        moreIcon.setOnClickListener(this);
        referLayout.setOnClickListener(this);
        textCommentButton.setOnClickListener(this);
        audioCommentButton.setOnClickListener(this);
        xiamiLayout.setOnClickListener(this);
        photoPager.setFragment(this);
        photoPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // While the pager moves, the comment bar is disabled; message 1011 re-enables it
                // after 1 s even if the idle state never arrives.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    enableCommentInput();
                } else {
                    disableCommentInput();
                    handler.removeMessages(1011);
                    handler.sendEmptyMessageDelayed(1011, 1000);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Dragging past 30% of a page dismisses the swipe guide and saves that it was
                // seen.
                if (positionOffset >= 0.3) {
                    hideGuide(true);
                }
            }

            @Override
            public void onPageSelected(int position) {
                AnalyticsManager.getAnalyticsLogger().logOnClick(FeedDetailFragment.this, "c_detail_slide");
                previewIndex = position;
                getArguments().putInt("me.papa.fragment.ARGUMENT_EXTRA_PREVIEW_INDEX", previewIndex);
                // The page is refreshed only if it is still selected after the delay.
                Message message = new Message();
                message.what = 1001;
                message.arg1 = position;
                handler.sendMessageDelayed(message, 500);
            }
        });
        // With a known post, the pager is filled now unless filling is deferred; without one,
        // updateOnFetch is forced so onFetchSuccess fills it.
        if (getPost() != null) {
            if (!updateOnFetch) {
                setPreviewData();
            }
            updatePostViews();
        } else {
            updateOnFetch = true;
        }
        int screenWidth = PapaApplication.getScreenWidth();
        photoLayout.getLayoutParams().height = screenWidth;
        photoLayout.requestLayout();
    }

    /**
     * Distance from the pager's top to the page root's top on screen; it grows as the header
     * scrolls up, e.g. root at 100 and pager at -200 give 300.
     */
    public int getScrollY() {
        int[] location = new int[2];
        pageRoot.getLocationOnScreen(location);
        int[] parentLocation = new int[2];
        photoPager.getLocationOnScreen(parentLocation);
        return location[1] - parentLocation[1];
    }

    /**
     * Re-registers listeners and re-applies this screen's pid and list to previewController. It
     * redraws or reloads the post and brings the photo rotation, the record button, the online
     * beat and the tab tips up to date.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onResume() {
        super.onResume();
        mediaController.registerPlayStateChangeListener(this);
        LocalBroadcastManager.getInstance(AppContext.getContext()).registerReceiver(updateCountReceiver,
                new IntentFilter("ACTION_UPDATE_COUNT"));
        previewController.setPid(pid);
        previewController.setPreviewList(previewList);
        if (getPost() != null) {
            // After a login started here, the post is fetched again so relations and favors match
            // the new user.
            if (needReloadOnResume) {
                needReloadOnResume = false;
                loadCurrentPost();
            } else {
                refreshDetail(true);
            }

            // When the playing item changed elsewhere, the play list is checked off the main
            // thread and the pager jumps to the play list's current index if it contains this
            // post.
            if (Variables.isDetailPlayChanged()) {
                Variables.setDetailPlayChanged(false);
                new BaseAsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... voids) {
                        return playListController.contain(postId);
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        if (result) {
                            setPreviewIndex(playListController.getIndex(), false);
                        }
                    }
                }.originalExecute();
            } else if (mediaController.isPlayingPost(getPost()) && mediaController.getActiveAudio().getState() == AudioInfo.PLAYING) {
                resumeAnimationOnFetch = true;
                resumePhotoAnimation();
            } else {
                pausePhotoAnimation();
            }
        }

        // Logged-out users get a touch listener that opens login and consumes every touch, so no
        // recording starts.
        if (AuthHelper.getInstance().isLogined()) {
            recordButton.setCallBack(this, this, this);
        } else {
            recordButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (getActivity() != null) {
                        needReloadOnResume = true;
                        LoginRegisterActivity.showUp(getActivity());
                    }
                    return true;
                }
            });
        }

        // Message 1006 starts the online beat loop; onPause removes it.
        handler.sendEmptyMessage(1006);
        updateAnimationState();
        updateTimelineTip();
        updateMessageTip();
        if (hideKeyboardOnResume) {
            hideKeyboardOnResume = false;
            handler.sendEmptyMessageDelayed(1008, 500);
        }
    }

    /**
     * Stamps the message time before and after fetching counts, then redraws both tab tips.
     */
    private void refreshUnread() {
        if (getActivity() != null) {
            Variables.setMsgLastTime(System.currentTimeMillis());
            unreadUtils.fetchCount(getActivity(), getLoaderManager(), new UnreadUtils.MessageCountListener() {
                @Override
                public void onSuccess(int rawSum, int sum, int rawCountMessage, int rawCountFollower, int rawCountPm,
                                      int countMessage, int countFollower, int countPm) {
                    Variables.setMsgLastTime(System.currentTimeMillis());
                    updateTimelineTip();
                    updateMessageTip();
                }
            });
        }
    }

    private void updateTimelineTip() {
        if (Variables.getMsgCountTimeline() > 0) {
            discoveryTipView.setVisibility(View.VISIBLE);
        } else {
            discoveryTipView.setVisibility(View.GONE);
        }
    }

    /**
     * Sums follower, message, gift and private message counts. Above 99 it shows "99+" in the
     * largest badge, above 9 the large badge, else a wrapping one; 12 shows "12" large. With zero,
     * a dot shows when updates, subscriptions or suggestions are flagged.
     */
    private void updateMessageTip() {
        if (AuthHelper.getInstance().isLogined()) {
            int msgCount = Variables.getMsgCountFollower() + Variables.getMsgCountMessage()
                    + Variables.getMsgCountGift();
            int total = Variables.getMsgCountPm() + msgCount;
            String count = total > 99 ? "99+" : String.valueOf(total);
            if (total > 0) {
                profileCountView.setText(count);
                if (total > 99) {
                    numberTipLayout.getLayoutParams().width = numberTipLayout.getLayoutParams().height = ViewUtils.getDimenPx(R.dimen.tip_layout_super);
                } else if (total > 9) {
                    numberTipLayout.getLayoutParams().width = numberTipLayout.getLayoutParams().height = ViewUtils.getDimenPx(R.dimen.tip_layout_large);
                } else {
                    ViewGroup.LayoutParams params = numberTipLayout.getLayoutParams();
                    numberTipLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                numberTipLayout.requestLayout();
                numberTipLayout.setVisibility(View.VISIBLE);
                profileTipView.setVisibility(View.GONE);
            } else if ((Variables.getMsgUpdate() == 1 || Variables.getMsgChannelSubscribed() == 1) || Variables.getMsgCountSuggest() > 0) {
                numberTipLayout.setVisibility(View.GONE);
                profileTipView.setVisibility(View.VISIBLE);
            } else {
                numberTipLayout.setVisibility(View.GONE);
                profileTipView.setVisibility(View.GONE);
            }
        } else {
            numberTipLayout.setVisibility(View.GONE);
            profileTipView.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws favor count and list after the base class handles a feed change.
     */
    @Override
    protected void onFeedChanged(FeedInfo before, FeedInfo after) {
        super.onFeedChanged(before, after);
        updateFavorViews();
    }

    /**
     * Message codes: 1001 page selected, 1002 and 1008 hide the keyboard, 1004 reply user, 1006
     * online beat, 1009 scroll to top, 1010 resume rotation, 1011 re-enable comment input, 1012
     * text mode.
     */
    @Override
    protected void createHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1001:
                        handlePageSelected(msg);
                        break;
                    case 1002:
                        hideKeyboard();
                        break;
                    case 1004:
                        initReplyUser();
                        break;
                    case 1006:
                        scheduleBeat();
                        break;
                    case 1008:
                        hideKeyboard();
                        break;
                    case 1009:
                        scrollToTop();
                        break;
                    case 1010:
                        resumePhotoAnimation();
                        break;
                    case 1011:
                        enableCommentInput();
                        break;
                    case 1012:
                        switchCommentMode(CommentMode.Text);
                        break;
                }
            }
        };
    }

    /**
     * Hides the keyboard before the list scrolls.
     */
    @Override
    public void beforeScroll(int position) {
        hideKeyboard();
    }

    /**
     * Acts only if the pager still shows the page from the message. The first selection after the
     * pager sets its index only clears that flag, so the initial positioning does not rebuild the
     * post or start audio.
     */
    private void handlePageSelected(Message msg) {
        if (photoPager.getCurrentItem() == msg.arg1) {
            if (photoPager.isFirstSetIndex()) {
                photoPager.setFirstSetIndex(false);
            } else {
                refreshCurrentPost();
                playCurrentAudioDelayed();
            }
        }
    }

    @Override
    protected void hideLoadMore() {
        if (listView != null) {
            listView.showLoadMoreView(false);
        }
    }

    /**
     * Long presses map list positions to comment indexes by subtracting header rows; with one
     * header, position 3 is comment 2 and position 0 (the header) is ignored.
     */
    @Override
    protected void setupListListeners() {
        if (listView != null) {
            listView.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    boolean handled = false;
                    int headerCount = getListHeaderViewsCount();
                    if (position >= 0 && position < getCommentAdapter().getCount() + headerCount) {
                        int index = position - headerCount;
                        if (index >= 0) {
                            showCommentMenu(index);
                            handled = true;
                        }
                    }
                    return handled;
                }
            });
        }
    }

    /**
     * Picks the favored or plain icon from the current post; getPost() must be non-null.
     */
    @Override
    protected void updateFavorIcon() {
        if (getPost().isFavored()) {
            favorIcon.setImageResource(R.drawable.timeline_favored_icon);
        } else {
            favorIcon.setImageResource(R.drawable.timeline_favor_icon);
        }
    }

    private CommentListCallbacks createCommentListCallbacks() {
        return new CommentListCallbacks();
    }

    /**
     * Skips when detached, without a post id, or while a load is running. The callbacks and
     * request are created once and reused, and a refresh resets paging and also refreshes the
     * refer channel's follower count.
     */
    @Override
    protected void constructAndPerformRequest(boolean refresh, boolean retry) {
        if (getActivity() == null || TextUtils.isEmpty(postId)) {
            Log.d(getSimpleName(), "Fragment not attached to Activity || getPost() == null ");
            return;
        }

        if (isLoading) {
            Log.d(getSimpleName(), "Is loading already set, not performing request");
            return;
        }

        if (commentListCallbacks == null) {
            commentListCallbacks = createCommentListCallbacks();
        }
        if (commentListRequest == null) {
            commentListRequest = createCommentListRequest(commentListCallbacks);
        }
        commentListRequest.setClearOnAdd(refresh);
        setNeedLoadMore(refresh);
        commentListCallbacks.setClearOnAdd(refresh);
        commentListRequest.perform();

        if (refresh && !TextUtils.isEmpty(referTitle)) {
            channelInfoRequest.perform(referTitle);
        }
    }

    @Override
    protected int getEmptyTextResource() {
        return R.string.no_comment;
    }

    @Override
    protected AbstractAdapter getAdapter() {
        return getCommentAdapter();
    }

    /**
     * Lazily creates the adapter with the application context, so list code can use it before the
     * views exist.
     */
    protected FeedCommentAdapter getCommentAdapter() {
        if (commentAdapter == null) {
            commentAdapter = new FeedCommentAdapter(AppContext.getContext(), this);
        }
        return commentAdapter;
    }

    /**
     * Re-arms message 1006 every 180 s and sends a beat; sendOnlineBeat may move the next run
     * earlier.
     */
    private void scheduleBeat() {
        handler.sendEmptyMessageDelayed(1006, 180000);
        sendOnlineBeat();
    }

    /**
     * Sends nothing without a channel name. Beats are spaced by a shared last-beat time: with the
     * last beat 60 s ago, the loop is re-armed for 120 s and nothing is sent.
     */
    private void sendOnlineBeat() {
        if (TextUtils.isEmpty(channelName)) {
            return;
        }

        if (onlineBeatRequest == null) {
            onlineBeatRequest = new NoResultRequest("channelol/beat") {
                @Override
                public void constructParams(RequestParams requestParams) {
                    requestParams.put("channelname", channelName);
                }

                @Override
                public boolean isV2() {
                    return true;
                }
            };
        }

        long currTime = System.currentTimeMillis();
        long timeDelta = currTime - Variables.getLastOnlineBeatTime();
        if (timeDelta < 180000) {
            handler.removeMessages(1006);
            handler.sendEmptyMessageDelayed(1006, 180000 - timeDelta);
        } else {
            Variables.setLastOnlineBeatTime(currTime);
            onlineBeatRequest.performPost();
        }

    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_detail;
    }

    @Override
    protected boolean hasFooter() {
        return false;
    }

    @Override
    protected boolean hasHeaderView() {
        return true;
    }

    /**
     * The header is added as a non-selectable row; its views are bound and wired only here, so the
     * header fields stay null without a list view.
     */
    @Override
    protected void addDetailHeader(LayoutInflater inflater) {
        if (listView != null) {
            headerView = (ViewGroup) inflater.inflate(getHeaderLayoutResource(), null);
            listView.addHeaderView(headerView, null, false);
            bindViews(this.headerView);
            bindListeners();
        }
    }

    @Override
    protected int getHeaderLayoutResource() {
        return R.layout.layout_detail_header;
    }

    @Override
    protected boolean isLoadingEnabled() {
        return true;
    }

    /**
     * Logged-out users are sent to login and the post reloads on return.
     */
    private void publishComment() {
        if (AuthHelper.getInstance().isLogined()) {
            submitComment();
            AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_publish_submit");
        } else {
            if (getActivity() != null) {
                needReloadOnResume = true;
                LoginRegisterActivity.showUp(getActivity());
            }
        }
    }

    /**
     * The trimmed text must be non-empty and at most 1000 characters; 1001 characters shows the
     * too-long toast and sends nothing. The reply targets in atMap are sent as JSON with the
     * comment.
     */
    private void submitComment() {
        String content = StringUtils.trim(publishEdit.getText().toString());
        if (TextUtils.isEmpty(content.trim())) {
            Toaster.toastShort(R.string.comment_empty_text);
        } else if (content.length() > 1000) {
            Toaster.toastShort(R.string.more_content);
        } else {
            hideKeyboard();
            scrollListToTop();
            if (getActivity() != null) {
                new CommentRequest(getActivity(), getLoaderManager(), new CommentPublishCallbacks(content, this))
                        .perform(getPost().getId(), content, Utils.atInfoToJson(atMap));
            }
        }
    }

    /**
     * Request 106 is the full player. It returns the index to show and whether to open the text
     * comment bar.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 106:
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    Bundle bundle = data.getExtras();
                    int index = bundle.getInt("me.papa.fragment.ARGUMENT_EXTRA_PREVIEW_INDEX", -1);
                    showComment = bundle.getBoolean(ARGUMENT_EXTRA_COMMENT);
                    setPreviewIndex(index, false);
                    if (showComment) {
                        switchCommentMode(CommentMode.Text);
                    }
                }
                break;
        }
    }

    /**
     * Out-of-range or unchanged indexes only scroll when comments were requested; with 5 posts,
     * index 5 is ignored. Otherwise the pager moves and the post is rebuilt. fromNext starts its
     * audio; else the rotation resumes after 1 s if something plays.
     */
    private void setPreviewIndex(int index, boolean fromNext) {
        int size = !CollectionUtils.isEmpty(previewList) ? previewList.size() : 0;
        if (previewIndex == index || index < 0 || index >= size) {
            if (showComment) {
                scrollListToTop();
            }
        } else {
            previewIndex = index;
            photoPager.setCurrentItem(previewIndex);
            getArguments().putInt("me.papa.fragment.ARGUMENT_EXTRA_PREVIEW_INDEX", previewIndex);
            refreshCurrentPost();
            if (fromNext) {
                playCurrentAudioDelayed();
            } else {
                if (mediaController.isPlaying()) {
                    handler.sendEmptyMessageDelayed(1010, 1000);
                }
            }
        }
    }

    /**
     * Only a back key press is routed to onBackPressed, whose result decides whether the key is
     * consumed.
     */
    @Override
    public boolean isInterceptKey(KeyEvent event) {
        boolean intercept = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            intercept = onBackPressed();
        }
        return intercept;
    }

    /**
     * Lets callers check whether a user is among the reply targets.
     */
    public boolean isInAtMap(String userId) {
        return atMap.containsKey(userId);
    }

    /**
     * Tapping a comment toggles its author in the reply set and opens text mode; your own comments
     * are ignored.
     */
    public void onCommentAtClick(int position, CommentInfo info) {
        if (!StringUtils.equals(info.getAuthor().getId(), AuthHelper.getInstance().getUserId())) {
            String userId = info.getAuthor().getId();
            String name = StringUtils.trim(StringUtils.stripEmoji(info.getAuthor().getName()).toString());
            if (isInAtMap(userId)) {
                atMap.remove(userId);
            } else {
                atMap.put(userId, name);
            }
            getCommentAdapter().notifyDataSetChanged();
            refreshAtBodies(true);
        }
    }

    @Override
    public void onDeleteStarted() {
        showLoadingProgress();
    }

    /**
     * The position and id are checked again, because the list can change while the delete runs.
     * The count becomes the larger of loaded comments and the server count minus one, e.g. count
     * 10 with 4 loaded gives 9.
     */
    @Override
    public void onDeleteSuccess(int position, String id, CommentInfo info) {
        if (position < getCommentAdapter().getCount()) {
            if (TextUtils.equals(id, getCommentAdapter().getList().get(position).getId())) {
                getCommentAdapter().removeItem(position);
                if (atMap.containsKey(info.getAuthor().getId())) {
                    atMap.remove(info.getAuthor().getId());
                }

                refreshAtBodies(false);
                getCommentAdapter().notifyDataSetChanged();
                int count = Math.max(getCommentAdapter().getCount(), getPost().getCommentCount() - 1);
                commentCountView.setText(AppContext.getString(R.string.comment_count, count));
                getPost().setCommentCount(count);
                if (origFeed != null && origFeed.getPost() != null) {
                    origFeed.getPost().setCommentCount(count);
                }
                Toaster.toastShort(R.string.delete_success);
                updateEmptyView();
            }
        }
    }

    /**
     * Only a "not exist" status is handled: the post is dropped from the play list, offline
     * storage and play history, flagged for removal, and the screen closes.
     */
    @Override
    public void onFetchFailed(int statusCode) {
        if (getActivity() != null && statusCode == HttpResponseCode.STATUS_CODE_NOT_EXIST) {
            String id;
            if (feed != null && getPost() != null) {
                id = getPost().getId();
            } else {
                id = postId;
            }
            // Stored ids may carry a "post_" prefix; it is removed so the cleanup calls use the
            // bare id.
            if (id.startsWith("post_")) {
                id = id.substring("post_".length(), id.length());
            }
            PlayListController.getInstance().removeDeletedPost(id);
            if (currentPost != null && currentPost.isAudioAvailable()) {
                OfflineController.getInstance().delete(getCurrentAudio().getId());
            }
            Variables.setNeedRemovePostId(id);
            Variables.setPostNeedRemove();
            MySqlLiteDataBase.getInstance().deletePlayHistoryByPostId(id);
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

    /**
     * Merges the fetched post into local state. It keeps the local refer, type and distance, syncs
     * counts into origFeed, replaces the list entry, builds a one-post list if there was none,
     * then redraws header, pager and large image.
     */
    @Override
    public void onFetchSuccess(PostDetailInfo info) {
        String type = null;
        if (!TextUtils.isEmpty(replyUserId) || showComment) {
            scrollListToTop();
        }
        String refer;
        int index;
        // Captured before currentPost is replaced, because the fetched post lacks this local
        // distance and list position.
        int localDistance = getPostDistance(currentPost);
        if (currentPost != null) {
            index = !CollectionUtils.isEmpty(previewList) ? previewList.indexOf(currentPost) : -1;
            refer = currentPost.getRefer();
            type = currentPost.getType();
        } else {
            index = -1;
            refer = null;
        }
        currentPost = info.getPost();
        currentPost.setFrom("post");
        if (!TextUtils.isEmpty(refer)) {
            currentPost.setRefer(refer);
        }
        if (!TextUtils.isEmpty(type)) {
            currentPost.setType(type);
        }
        mediaController.isPlayingPostAndReplace(currentPost);
        currentAudio = currentPost.getAudio();
        if (localDistance != -1) {
            currentPost.setDistance(localDistance);
        }
        // The fetched post is stored first, and feed is then read back from FeedStore for the same
        // id.
        FeedStore.getInstance().put(currentPost);
        postId = currentPost.getId();
        feed = FeedStore.getInstance().get(postId);
        // Only when origFeed holds the same post: channel-top and distance flow into the fetched
        // post, and favor, play and comment counts flow back into origFeed's post.
        if (origFeed != null && origFeed.getPost() != null) {
            PostInfo origPost = origFeed.getPost();
            if (StringUtils.equals(origPost.getId(), postId)) {
                currentPost.setChannelTop(origPost.isChannelTop());
                int distance = getPostDistance(origPost);
                if (distance != -1) {
                    currentPost.setDistance(distance);
                }
                origPost.setFavored(currentPost.isFavored());
                origPost.setFavors(currentPost.getFavors());
                origPost.setLikesCount(currentPost.getLikesCount());
                origPost.setPlayedCount(currentPost.getPlayedCount());
                origPost.setCommentCount(currentPost.getCommentCount());
            }
        }
        audioAvailable = hasAvailableAudio();
        // The first fetch leaves comments to the list's own first load; later fetches come after a
        // swipe and reload comments for the new id.
        if (!firstFetch) {
            constructAndPerformRequest(true, false);
        } else {
            firstFetch = false;
        }
        refreshDetail(false);
        // With no list, the shown post becomes a one-item preview list; numbered sources also fill
        // the play list, and audio may auto-start after 500 ms.
        if (CollectionUtils.isEmpty(previewList)) {
            previewList = new PostList();
            previewList.add(currentPost);
            previewController.setPid(getSimpleName());
            previewController.setPreviewList(previewList);
            if (fromType > 0) {
                playListController.fillWithPreviewList();
            }
            if (audioAvailable && autoPlayPending) {
                handler.postDelayed(new AudioStartRunnable(getCurrentAudio()), 500);
            }
        } else if (index != -1) {
            PostInfo listPost = previewList.get(index);
            if (listPost != null && StringUtils.equals(listPost.getId(), postId)) {
                previewList.set(index, currentPost);
            }
        }
        if (updateOnFetch) {
            updatePreviewData();
        }
        updateLargeImage();
        // The photo rotation resumed in onResume can be lost when the pager is refilled above.
        // This flag resumes it once more after the fetch, if this post's audio is still in state
        // PLAYING.
        if (resumeAnimationOnFetch && mediaController.isPlayingPost(getPost()) && mediaController.getActiveAudio().getState() == AudioInfo.PLAYING) {
            resumeAnimationOnFetch = false;
            resumePhotoAnimation();
        }
    }

    /**
     * Clears the input and puts a placeholder row with the current user on top; onPublisherSuccess
     * replaces it and onPublisherFailed removes it.
     */
    @Override
    public void onPrePublisher() {
        publishEdit.setText("");
        CommentInfo mockInfo = new CommentInfo();
        mockInfo.setAuthor(AuthHelper.getInstance().getCurrentUser());
        atBodiesLayout.setVisibility(View.GONE);
        getCommentAdapter().addItem(0, mockInfo);
        clearAtUsers();
        getCommentAdapter().notifyDataSetChanged();
    }

    /**
     * Replaces the placeholder with the server comment. The count becomes the larger of loaded
     * comments and the server count plus one, e.g. count 5 with 3 loaded gives 6; the review event
     * is logged only for comments without mentions.
     */
    @Override
    public void onPublisherSuccess(CommentInfo commentInfo) {
        if (commentInfo != null) {
            getCommentAdapter().removeItem(0);
            getCommentAdapter().addItem(0, commentInfo);
            getCommentAdapter().notifyDataSetChanged();
            int count = Math.max(getCommentAdapter().getCount(), getPost().getCommentCount() + 1);
            getPost().setCommentCount(count);
            if (CollectionUtils.isEmpty(commentInfo.getAtList())) {
                Map<String, String> map = new HashMap<>();
                map.put("name", getPost().getId());
                AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_review", map);
            }
            if (origFeed != null && origFeed.getPost() != null) {
                origFeed.getPost().setCommentCount(count);
            }
            commentCountView.setText(AppContext.getString(R.string.comment_count, count));
            updateEmptyView();
        }

    }

    /**
     * Removes the placeholder, shows the server's error text when there is one, and puts the sent
     * text back with the cursor at its end.
     */
    @Override
    public void onPublisherFailed(ApiResponse<CommentInfo> response, String commentSent) {
        getCommentAdapter().removeItem(0);
        getCommentAdapter().notifyDataSetChanged();
        if (getActivity() != null && response != null &&
                !TextUtils.isEmpty(response.getErrorDescription())) {
            Toaster.toastShort(response.getErrorDescription());
        }

        if (!TextUtils.isEmpty(commentSent)) {
            publishEdit.setText(commentSent);
            publishEdit.setSelection(commentSent.length());
        }
    }

    /**
     * Triggers the same share action as the share icon.
     */
    public void customKeyDown() {
        getFeedShareClickListener().onClick(feed);
    }

    /**
     * Stops any recording on destroy; onPause already stops with true.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (recordButton != null) {
            recordButton.forceStopRecord(false);
        }
    }

    /**
     * Only action code 2 is handled, forwarding the touch point to RecordUtil's move handling;
     * false is returned in every case.
     */
    @Override
    public boolean onRecordAction(int action, int x, int y) {
        switch (action) {
            case 2:
                RecordUtil.recordButtonActionMove(false, recordLayout, x, y);
                break;
        }
        return false;
    }

    /**
     * Recorder callbacks are posted to the handler so the record layout and comment bar change on
     * its thread.
     */
    @Override
    public void onRecordStart(final RecordInfo recordInfo) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                RecordUtil.showRecordLayout(recordLayout, recordInfo);
                disableCommentInput();
            }
        });
    }

    /**
     * Restores the comment bar and the record layout and lets paused playback resume.
     */
    @Override
    public void onRecordStop(RecordInfo recordInfo) {
        enableCommentInput();
        RecordUtil.hideRecordLayout(recordLayout);
        mediaController.resumeDisturbPlay();
    }

    /**
     * Same restore as onRecordStop, posted to the handler, plus resetting the record button.
     */
    @Override
    public void onRecordTimeOut(RecordInfo recordInfo) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                enableCommentInput();
                RecordUtil.hideRecordLayout(recordLayout);
                recordButton.setButtonNormal();
                mediaController.resumeDisturbPlay();
            }
        });

    }

    /**
     * Re-enables the record button 400 ms later.
     */
    @Override
    public void onRecordButtonEnable() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recordButton.setEnabled(true);
            }
        }, 400);
    }

    /**
     * Checks the result in order: error code 1, then a missing file, then under 1500 ms (1200 ms
     * is too short). Only a recording that passes all three is uploaded as an audio comment with
     * the reply targets.
     */
    @Override
    public void onRecordFinished(final RecordInfo recordInfo) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    if (recordInfo != null) {
                        enableCommentInput();
                        if (recordInfo.getErrorCode() == 1) {
                            Toaster.toastShort(R.string.audio_recorder_error_unknown);
                        } else if (recordInfo.getProcessedFilePath() == null) {
                            Toaster.toastShort(R.string.empty_file);
                        } else if (recordInfo.getDuration() < 1500L) {
                            Toaster.toastShort(R.string.record_too_short);
                        } else {
                            scrollListToTop();
                            new CommentRequest(getActivity(), getLoaderManager(),
                                    new CommentPublishCallbacks(FeedDetailFragment.this))
                                    .performWithAudio(getPost().getId(), recordInfo.getProcessedFilePath(),
                                            recordInfo.getProcessedFileName(), Utils.atInfoToJson(atMap));
                        }
                        mediaController.resumeDisturbPlay();
                    }
                }
            }
        });
    }

    @Override
    public void onRecordUpdate(long duration) {

    }

    @Override
    public void onRecordResume(RecordInfo recordInfo) {

    }

    @Override
    public void onRecordPause(RecordInfo recordInfo) {

    }

    @Override
    public void onRecordReset() {

    }

    /**
     * Shows the record loading state and locks the comment bar.
     */
    @Override
    public void onRecordLoading() {
        RecordUtil.showRecordLoading(recordLayout);
        disableCommentInput();
    }

    /**
     * Posted to the handler, which updates the volume meter and cancel-area text.
     */
    @Override
    public void onRecordVolumeChanged(final int level) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                RecordUtil.changeVolume(recordLayout, level, AppContext.getString(R.string.cancel_area));
            }
        });
    }

    /**
     * Posted to the handler, which shows the remaining countdown with its prefix and suffix text.
     */
    @Override
    public void onRecordCountDown(final int countdown) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                RecordUtil.recordCountDown(recordLayout, AppContext.getString(R.string.count_down_prefix),
                        AppContext.getString(R.string.count_down_postfix), countdown);
            }
        });
    }

    /**
     * Returns true when the release point lies inside recordLayout, which the record button treats
     * as cancel.
     */
    @Override
    public boolean onRecordCancel(int x, int y) {
        return ViewUtils.isPointInView(x, y, recordLayout);
    }

    /**
     * While sharing, the photo rotation is left running and the flag is cleared. Comment and reply
     * requests are cleared so onResume does not reopen them, and the beat loop and listeners are
     * stopped.
     */
    @Override
    public void onPause() {
        if (isSharing) {
            isSharing = false;
        } else {
            pausePhotoAnimation();
            clearPhotoAnimation();
        }
        super.onPause();

        hideKeyboardDelayed();
        stopRecord();
        showComment = false;
        replyUserId = null;
        mediaController.unregisterPlayStateChangeListener(this);
        handler.removeMessages(1006);
        LocalBroadcastManager.getInstance(AppContext.getContext()).unregisterReceiver(updateCountReceiver);
    }

    @Override
    public boolean isEnableAnalytics() {
        return true;
    }

    /**
     * The threshold is where the photo's bottom meets the action bar: with width 1080 and bar 150,
     * scrollY 930 gives 0 and switches to solid.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int scroll = getScrollY() + ViewUtils.getActionbarHeight() - PapaApplication.getScreenWidth();
        if (scroll >= 0 && actionbarType == ActionbarType.Transparent) {
            showSolidActionbar();
        } else if (scroll <= 0 && actionbarType == ActionbarType.Solid) {
            showTransparentActionbar();
        }
    }

    /**
     * Updates the play button only for post audio whose id matches this post's audio.
     */
    @Override
    public void refreshView(AudioInfo audioInfo) {
        super.refreshView(audioInfo);
        if (getCurrentAudio() == null || audioInfo == null || !audioInfo.isPostAudio() || !StringUtils
                .equals(audioInfo.getId(), getCurrentAudio().getId())) {
            return;
        }

        audioPlayButton.update(audioInfo);
    }

    /**
     * Only a feed loaded from the task's remote path becomes origFeed; either way the post is then
     * requested.
     */
    @Override
    public void onLocalFetched(FeedInfo localFeed, boolean fromRemote) {
        feed = localFeed;
        if (fromRemote) {
            applyLocalFeed();
        }
        loadCurrentPost();
    }

    /**
     * Prefers the id of the post already shown, falling back to postId when no feed or post exists
     * yet.
     */
    private void loadCurrentPost() {
        if (feed != null && getPost() != null) {
            loadPost(getPost().getId());
        } else {
            loadPost(postId);
        }
    }

    /**
     * Remembers the loaded feed as origFeed and marks its post as shown from a post.
     */
    private void applyLocalFeed() {
        origFeed = feed;
        if (getPost() != null) {
            getPost().setFrom("post");
        }
    }

    /**
     * When this audio is already playing, it only adopts this screen's pid and resumes the
     * rotation if the state is PLAYING; otherwise it plays the post's audio.
     */
    private class AudioStartRunnable implements Runnable {
        private AudioInfo audio;

        public AudioStartRunnable(AudioInfo audio) {
            this.audio = audio;
        }

        @Override
        public void run() {
            AudioInfo playInfo = mediaController.getActiveAudio();
            boolean isSameAudio = mediaController.isSameAudioAsPlaying(audio);
            if (isSameAudio && playInfo.isPlaying()) {
                mediaController.setCurrentPid(pid);
                if (playInfo.getState() == AudioInfo.PLAYING) {
                    resumePhotoAnimation();
                }
            } else {
                playPostAudio();
            }
        }
    }

    /**
     * Resumes the rotation only when the started audio is this post's post audio.
     */
    @Override
    public void onStartPlay(AudioInfo audioInfo, int position) {
        super.onStartPlay(audioInfo, position);
        if (getCurrentAudio() != null && audioInfo != null && audioInfo.isPostAudio() &&
                StringUtils.equals(getCurrentAudio().getId(), audioInfo.getId())) {
            resumePhotoAnimation();
        }
    }

    /**
     * Pauses the rotation when this post's audio stops; unlike the start and pause handlers, it
     * does not check isPostAudio.
     */
    @Override
    public void onStopPlay(AudioInfo audioInfo, boolean isError) {
        super.onStopPlay(audioInfo, isError);
        if (getCurrentAudio() != null && audioInfo != null && StringUtils.equals(getCurrentAudio().getId
                (), audioInfo.getId())) {
            pausePhotoAnimation();
        }
    }

    /**
     * Pauses the rotation only when the paused audio is this post's post audio.
     */
    @Override
    public void onPausePlay(AudioInfo audioInfo, int position) {
        super.onPausePlay(audioInfo, position);
        if (getCurrentAudio() != null && audioInfo != null && audioInfo.isPostAudio() && StringUtils.equals(getCurrentAudio().getId(),
                audioInfo.getId())) {
            pausePhotoAnimation();
        }
    }

    /**
     * Pauses only a PausableAnimationSet on the current photo; other animations are left alone.
     */
    public void pausePhotoAnimation() {
        View imageView = photoPager.getCurrentImageView(previewIndex);
        if (imageView != null) {
            Animation animation = imageView.getAnimation();
            if (animation != null && animation instanceof PausableAnimationSet) {
                ((PausableAnimationSet) animation).pause();
            }
        }

    }

    /**
     * Starts a new rotation when the photo has no animation, and resumes a paused
     * PausableAnimationSet.
     */
    private void resumePhotoAnimation() {
        View imageView = photoPager.getCurrentImageView(previewIndex);
        if (imageView != null) {
            Animation animation = imageView.getAnimation();
            if (animation == null) {
                imageView.startAnimation(createRotateAnimation());
            } else if (animation instanceof PausableAnimationSet) {
                ((PausableAnimationSet) animation).resume();
            }
        }
    }

    /**
     * Wraps the rotate resource in a pausable set with a linear interpolator, so pause and resume
     * keep the angle.
     */
    private Animation createRotateAnimation() {
        PausableAnimationSet animationSet = new PausableAnimationSet(true);
        animationSet.setInterpolator(new LinearInterpolator());
        Animation rotateAnimation = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.rotate_animation);
        animationSet.addAnimation(rotateAnimation);
        return animationSet;
    }

    /**
     * Posted to the handler. No post, or stopped non-post audio, hides the mini player. Playing
     * shows it and runs the bars, and stopping on the play list's last item only stops the bars.
     * Any other state shows the player with the bars stopped.
     */
    @Override
    public void onPlayStateChange(final PostInfo postInfo, final boolean playable, final AudioHelper.State state) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (postInfo == null) {
                    hidePlayerBar();
                } else if (mediaController.getActiveAudio() != null && !mediaController.getActiveAudio().isPostAudio() && postInfo.getAudio
                        ().getState() == AudioInfo.STOPPED) {
                    hidePlayerBar();
                } else {
                    if (state == AudioHelper.State.Playing && mediaController.isPlaying()) {
                        showPlayerBar();
                        if (!playerAnimationStarted) {
                            playerAnimationStarted = true;
                            layoutAnimationController.start();
                        }
                        startRotateAnimation();
                    } else if (state == AudioHelper.State.Stopped && !mediaController.isPlaying() && PlayListController
                            .getInstance().isLast()) {
                        stopRotateAnimation();

                    } else {
                        showPlayerBar();
                        stopRotateAnimation();
                    }
                }
            }
        });
    }

    /**
     * Masks only a new URL that is the large image of the current post, so thumbnails and repeated
     * loads are skipped.
     */
    @Override
    public void onLoad(Bitmap bitmap, String urlKey) {
        if (bitmap != null && getActivity() != null && photoPager != null && getPost() != null) {
            if (!StringUtils.equals(urlKey, loadedImageUrl)) {
                if (StringUtils.equals(getPost().getImageLarge(), urlKey)) {
                    loadedImageUrl = urlKey;
                    applyMask(bitmap);
                }
            }
        }
    }

    /**
     * Shows the animated bars in place of their static copy and restarts the layout animation.
     */
    private void startRotateAnimation() {
        if (layoutAnimationController != null && animationLayout != null) {
            animationLayoutFake.setVisibility(View.GONE);
            animationLayout.setVisibility(View.VISIBLE);
            animationLayout.setLayoutAnimation(layoutAnimationController);
            layoutAnimationController.start();
        }
    }

    /**
     * Removes the layout animation and shows the static copy instead.
     */
    private void stopRotateAnimation() {
        if (animationLayout != null) {
            animationLayout.setLayoutAnimation(null);
            animationLayout.setVisibility(View.GONE);
            animationLayoutFake.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With the mini player, four tabs share the width; a 1080 px screen gives 270 each.
     */
    private void showPlayerBar() {
        int width = PapaApplication.getScreenWidth() / 4;
        discoveryTab.getLayoutParams().width = width;
        publishTab.getLayoutParams().width = width;
        selfTab.getLayoutParams().width = width;
        playerLayout.getLayoutParams().width = width;
        playerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Without the mini player, three tabs share the width; a 1080 px screen gives 360 each.
     */
    private void hidePlayerBar() {
        int width = PapaApplication.getScreenWidth() / 3;
        discoveryTab.getLayoutParams().width = width;
        publishTab.getLayoutParams().width = width;
        selfTab.getLayoutParams().width = width;
        playerLayout.setVisibility(View.GONE);
    }

    /**
     * Built once and shared: it scales each bar vertically from 0 to 1 from its bottom centre over
     * 500 ms, reversing without end.
     */
    private Animation getScaleAnimation() {
        if (scaleAnimationSet == null) {
            scaleAnimationSet = new PausableAnimationSet(true);
            scaleAnimationSet.setInterpolator(new LinearInterpolator());
            Animation scaleAnimation = new ScaleAnimation(1.0f, 1.0f, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 1.0f);
            scaleAnimation.setDuration(500);
            scaleAnimation.setRepeatCount(Animation.INFINITE);
            scaleAnimation.setRepeatMode(Animation.REVERSE);
            scaleAnimationSet.addAnimation(scaleAnimation);
        }
        return scaleAnimationSet;
    }

    /**
     * Shows the mini player once any post has played. Its layout animation starts once unless the
     * state is 4, and the bars move only when the state is 2.
     */
    private void updateAnimationState() {
        if (mediaController.hasPlayedPost()) {
            PostInfo currentPlayPost = mediaController.getCurrentPlayPost();
            playerLayout.setVisibility(View.VISIBLE);
            int state = currentPlayPost.getAudio().getState();
            if (state != 4 && !playerAnimationStarted) {
                playerAnimationStarted = true;
                layoutAnimationController.start();
            }
            if (state == 2) {
                startRotateAnimation();
            } else {
                stopRotateAnimation();
            }
        } else {
            playerLayout.clearAnimation();
            playerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Follows the play list forward: when playback starts the item right after the shown post, the
     * pager moves with it.
     */
    @Override
    public void onStartPlayList(int index, PostInfo postInfo) {
        if (previewIndex + 1 == index && postInfo != null && playListController.isPreviousPost(getPost())) {
            setPreviewIndex(index, false);
        }
    }

    /**
     * Input modes for switchCommentMode; Default only swaps the bottom layouts.
     */
    private enum CommentMode {
        Default, Audio, Text
    }

    /**
     * Hides the swipe guide and saves it as seen.
     */
    @Override
    public void onStop() {
        super.onStop();
        hideGuide(true);
    }

    /**
     * Flips the follow flag when the request starts and again on failure. On success the author is
     * stored in UserStore and the relation count is updated from the result.
     */
    private class RelationCallbacks extends AbstractApiCallbacks<String> {
        @Override
        public void onRequestStart() {
            toggleFollowState();
        }

        @Override
        protected void onSuccess(String result) {
            UserInfo user = getAuthor();
            if (user != null) {
                UserStore.getInstance().put(user.getId(), user);
                updateRelationCount(result);
            }
        }

        @Override
        protected void onResponse(ApiResponse<String> response) {
            if (response != null && !TextUtils.isEmpty(response.getErrorDescription())) {
                Toaster.toastShort(response.getErrorDescription());
            } else {
                Toaster.toastShort(R.string.request_action_error);
            }

            toggleFollowState();
        }
    }
}
