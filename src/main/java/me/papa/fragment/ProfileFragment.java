/*
 * Shows a user's profile: a header with avatar, background, counts, badges and a follow or unblock
 * button, above a pull-to-refresh list of the user's posts (TIMELINE, or RESOURCE for resource
 * users) or likes (FAVOR). adapterType picks the tab. Each tab keeps its adapter, cursor and
 * load-more flag in a lazily created holder, and the cursor, load-more and request overrides
 * forward to the current one. A single ProfileAdapter wraps the active holder's adapter. onCreate
 * resolves the user and tab, onCreateView builds the list and requests the profile, and
 * ProfileLoadCallback swaps in the fetched user and refreshes the views after 300 ms.
 */
package me.papa.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.Variables;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.activity.LoginRegisterActivity;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.ProfileAdapter;
import me.papa.analytics.AnalyticsManager;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.api.request.BlackListRequest;
import me.papa.api.request.FollowRequest;
import me.papa.api.request.ProfileRequest;
import me.papa.controller.MediaController;
import me.papa.database.MySqlLiteDataBase;
import me.papa.detail.enums.FromType;
import me.papa.enumeration.FollowType;
import me.papa.http.ResponseMessage;
import me.papa.listener.BindSeekBarListener;
import me.papa.listener.BlackListListener;
import me.papa.listener.UserLinkClickListener;
import me.papa.model.AudioInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.model.DiskCacheResult;
import me.papa.model.FeedActivityInfo;
import me.papa.model.FeedInfo;
import me.papa.model.ModeHolder;
import me.papa.model.LikeInfo;
import me.papa.model.Meta;
import me.papa.model.PostInfo;
import me.papa.model.PostList;
import me.papa.model.ProfileInfo;
import me.papa.model.QQInfo;
import me.papa.model.UserInfo;
import me.papa.model.WeiboInfo;
import me.papa.service.AuthHelper;
import me.papa.service.PreloadService;
import me.papa.store.UserStore;
import me.papa.utils.AvatarHelper;
import me.papa.utils.CollectionUtils;
import me.papa.utils.FragmentUtils;
import me.papa.utils.GatherUtil;
import me.papa.utils.LoaderUtil;
import me.papa.utils.NumberUtils;
import me.papa.utils.ProfileMoreUtils;
import me.papa.utils.ProgressBindHelper;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;
import me.papa.utils.ViewUtils;
import me.papa.widget.ViewPagerIndicator;
import me.papa.widget.dialog.AvatarPreviewDialog;
import me.papa.widget.dialog.PapaDialogBuilder;
import me.papa.widget.image.CircleImageView;
import me.papa.widget.image.PaImageView;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

public class ProfileFragment extends BaseListFragment {
    private TextView registerTimeText;
    private AvatarHelper avatarHelper;

    private ImageView sinaVIcon;
    private ImageView qqweiboVIcon;
    private ImageView papaVIcon;
    private TextView papaVerifiedInfo;

    private ViewGroup papaCountLayout;
    private TextView papaCount;

    /**
     * The profile being shown; package-visible because ProfileActionBar reads it. It is replaced
     * by the profile response, the user-change broadcast and a settings result, and the follow and
     * block callbacks change it in place.
     */
    UserInfo user;
    /**
     * Latest profile response; while it is null the header shows a post count of 0.
     */
    private ProfileInfo profileInfo;

    private ViewGroup inboxLayout;
    private ImageView inboxIcon;

    private ViewGroup operationLayout;
    private ImageView operationIcon;
    private TextView operationButton;
    private ProfileAdapter profileAdapter;
    private AvatarPreviewDialog avatarPreviewDialog;
    /**
     * Set when the playlist loading dialog is backed out of, so the pending load finishes without
     * starting playback; startPlayAll clears it before each attempt.
     */
    private boolean loadingCanceled;
    private TextView resumeText;
    private ViewGroup resumeLayout;

    /**
     * Null or empty until onCreate resolves it; loadProfile and constructAndPerformRequest do
     * nothing without it.
     */
    protected String userId;
    /**
     * Read from the signed-in user's reverse map in onCreate and passed to the posts and resource
     * holders' requests, but not to the likes holder.
     */
    private boolean needReverse = false;
    /**
     * While true, onCacheLoaded follows an applied cache with a network request for new items;
     * resetAdapter clears it before calling loadData for a newly created holder.
     */
    private boolean needInitialRequest = true;
    /**
     * Current tab; every per-tab switch in this class reads it.
     */
    private AdapterType adapterType;
    /**
     * The holders are created lazily, either by the getters or by resetAdapter. A null holder is
     * how resetAdapter detects a tab's first visit.
     */
    private ProfileTimelineHolder timelineHolder;
    private ProfileResourceHolder resourceHolder;
    private ProfileFavorHolder favorHolder;
    /**
     * Only two keys are filled: the posts tab view is stored under RESOURCE even for non-resource
     * users, and the likes tab under FAVOR.
     */
    private HashMap<AdapterType, ViewGroup> tabViews = new HashMap<AdapterType, ViewGroup>();
    private ViewPagerIndicator pagerIndicator;
    /**
     * Values of ARGUMENTS_KEY_EXTRA_CURRENT_PAGE, and also the positions of the indicator's two
     * tabs.
     */
    public final static int PAGE_POST = 0;
    public final static int PAGE_FAVOR = 1;
    private int currentPage;
    private View startPlayLayout;
    private View startPlayButton;
    /**
     * String argument holding the profile's user id; when the key is absent, onCreate treats the
     * screen as the signed-in user's own profile.
     */
    public static final String ARGUMENTS_KEY_EXTRA_USER_ID = "me.papa.fragment.ProfileFragment.ARGUMENTS_KEY_EXTRA_USER_ID";
    /**
     * Optional int argument, PAGE_POST or PAGE_FAVOR, that picks the first tab and the indicator's
     * highlighted item.
     */
    public static final String ARGUMENTS_KEY_EXTRA_CURRENT_PAGE = "me.papa.fragment.ProfileFragment.ARGUMENTS_KEY_EXTRA_CURRENT_PAGE";

    /**
     * Footer states for updateFooter; a value it has no case for, such as 0 or 1, leaves the
     * footer as it is.
     */
    public final static int FOOTER_SHOW_DEFAULT_LOADING = 0;
    public final static int FOOTER_SHOW_CUSTOM_HEIGHT_LOADING = 1;
    public final static int FOOTER_SHOW_NO_RESULT = 4;
    public final static int FOOTER_SHOW_TIMELINE_NO_RESULT = 5;
    public final static int FOOTER_SHOW_USER_INFO = 3;
    public final static int FOOTER_HIDE_ALL = 2;
    public static final String ACTION_UPDATE_BACKGROUND = "me.papa.fragment.update_background";
    public static final String ACTION_UPDATE_AVATAR = "me.papa.fragment.update_avatar";
    /**
     * The only action in this group that this class registers for, in onResume.
     */
    public static final String ACTION_UPDATE_USER = "me.papa.fragment.update_user";
    /**
     * Set in onCreate, and latched to true by isSelfProfile whenever a matching user is passed; it
     * decides the settings versus more-dialog action and hides the follow button.
     */
    protected boolean isSelf;
    private ViewGroup rootLayout;
    private ViewGroup contentLayout;
    private PaImageView userBackground;

    private ViewGroup followedLayout;
    private TextView followedCount;

    private ViewGroup followerLayout;
    private TextView followerCount;

    private TextView playCountText;
    private TextView signatureText;
    private TextView usernameText;
    private ImageView avatarMask;
    private CircleImageView userAvatar;
    private ViewGroup headerView;
    private ViewGroup footerView;
    private ProgressBar footerProgressBar;
    private TextView noResultText;
    private TextView footerUserNameText;
    /**
     * The posts and resource tabs share this file and likes use the next one; loadCachedResponse
     * reads them only for the own profile.
     */
    public static final String CACHED_TIMELINE_FILENAME = "profile_timeline_v3.json";
    public static final String CACHED_LIKES_FILENAME = "profile_fav_v3.json";
    /**
     * Static flag: when it is true at onResume the background image is cleared, and onPause resets
     * it to false.
     */
    public static boolean mCurrentBackgroundSetDefault = false;

    /**
     * Shared by every seek bar listener handed out and fed by onProgress.
     */
    private ProgressBindHelper progressBindHelper = new ProgressBindHelper();
    /**
     * Registered for ACTION_UPDATE_USER between onResume and onPause. It reloads the signed-in
     * user from AuthHelper into user and redraws the header and the footer join line.
     */
    private BroadcastReceiver userChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            user = AuthHelper.getInstance().getCurrentUser();
            updateUserInfo(user);
            updateJoinInfo(user);
        }
    };

    /**
     * The ordinal of each value indexes ProfileType.values() in resetAdapter and
     * getProfileAdapter, so the two enums must keep the same order.
     */
    public enum AdapterType {
        TIMELINE,
        RESOURCE,
        FAVOR,
    }

    /**
     * Lazy getter. Unlike resetAdapter, creating the holder here does not call loadData or hide
     * the footer.
     */
    private ProfileTimelineHolder getTimelineHolder() {
        if (timelineHolder == null) {
            timelineHolder = new ProfileTimelineHolder(getActivity(), this);
        }
        return timelineHolder;
    }

    private ProfileResourceHolder getResourceHolder() {
        if (resourceHolder == null) {
            resourceHolder = new ProfileResourceHolder(getActivity(), this);
        }
        return resourceHolder;
    }

    private ProfileFavorHolder getFavorHolder() {
        if (favorHolder == null) {
            favorHolder = new ProfileFavorHolder(getActivity(), this);
        }
        return favorHolder;
    }

    /**
     * Resolves the current tab's holder through the lazy getters, so it can create a holder
     * without the first-visit loading that resetAdapter does.
     */
    private AbstractAdapter getCurrentAdapter() {
        AbstractAdapter abstractAdapter = null;
        switch (adapterType) {
            case FAVOR:
                abstractAdapter = getFavorHolder().getAdapter();
                break;
            case RESOURCE:
                abstractAdapter = getResourceHolder().getAdapter();
                break;
            case TIMELINE:
                abstractAdapter = getTimelineHolder().getAdapter();
                break;
        }
        return abstractAdapter;
    }

    /**
     * Returns an empty string when there is no user or no name, so the header never shows null.
     */
    private String getUserName() {
        if (user != null && !TextUtils.isEmpty(user.getName())) {
            return user.getName();
        } else {
            return "";
        }
    }

    /**
     * Acts only on the posts tab. With fewer than 100 rows and more pages available, it first
     * loads more behind a cancellable dialog and plays once the holder reports finished; otherwise
     * it plays at once. For example, 30 rows with more pages gives the dialog, then loadNextPost,
     * then playFirstPost unless the dialog was backed out of, while 120 rows plays straight away.
     */
    private void startPlayAll() {
        if (adapterType == AdapterType.TIMELINE) {
            if (getProfileAdapter().getCount() < 100 && isNeedLoadMore()) {
                final LoadingDialogFragment loadingDialog = LoadingDialogFragment.newInstance(R.string.loading_playlist, true);
                loadingDialog.show(getChildFragmentManager(), getSimpleName());
                // Reset before each attempt, so an earlier cancel cannot suppress this one.
                loadingCanceled = false;
                loadingDialog.setLoadingBackListener(new LoadingDialogFragment.LoadingBackListener() {
                    @Override
                    public void onClick() {
                        loadingCanceled = true;
                    }
                });
                getTimelineHolder().setLoadPostListener(new ProfileTimelineHolder.LoadPostListener() {

                    @Override
                    public void onFinish() {
                        loadingDialog.dismiss();
                        // The dialog is dismissed whether or not it was cancelled; only playback
                        // depends on the flag.
                        if (!loadingCanceled) {
                            playFirstPost();
                        }
                    }
                });
                getTimelineHolder().loadNextPost();
            } else {
                playFirstPost();
            }
        }
    }

    /**
     * Player-driven row refreshes are dropped while this fragment's user-visible hint is false.
     */
    @Override
    public void refreshView(AudioInfo info) {
        if (getUserVisibleHint()) {
            super.refreshView(info);
        }
    }

    /**
     * True only on the posts tab when the play list has exactly as many entries as the list has
     * rows, the current entry and the first entry both carry the first row's audio id, and the
     * player is playing. The start-play click uses it so it does not restart what is already
     * playing.
     */
    private boolean isFirstPostPlaying() {
        if (getProfileAdapter().getCount() > 0 && adapterType == AdapterType.TIMELINE
                && getProfileAdapter().getCount() == playList.getSize()) {
            FeedInfo firstFeed = (FeedInfo) getProfileAdapter().getItem(0);
            if (firstFeed != null && firstFeed.getPost() != null && firstFeed.getPost().getAudio() != null) {
                String itemAudioId = firstFeed.getPost().getAudio().getId();
                PostInfo currentPlay = playList.getCurrentPlayInfo();
                if (currentPlay != null && getProfileAdapter().getCount() == playList.getSize()
                        && StringUtils.equals(currentPlay.getAudio().getId(), itemAudioId)
                        && StringUtils.equals(playList.getPlayPost(0).getAudio().getId(), itemAudioId)
                        && MediaController.getInstance().isPlaying()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Nothing is requested without a user id. The own profile uses the argument-less request and
     * other profiles pass the id; both end in ProfileLoadCallback. isSelfProfile may latch isSelf
     * here.
     */
    private void loadProfile() {
        if (!TextUtils.isEmpty(userId)) {
            if (isSelfProfile(user)) {
                new ProfileRequest(getActivity(), getLoaderManager(), new ProfileLoadCallback())
                    .perform();
            } else {
                new ProfileRequest(getActivity(), getLoaderManager(), new ProfileLoadCallback())
                    .perform(userId);
            }
        }
    }

    /**
     * A block made from the dialog reports back through onSuccess, which only redraws the action
     * button. Analytics labels chosen in the dialog are logged against this fragment.
     */
    private void showMoreDialog() {
        ProfileMoreUtils profileMoreUtils = new ProfileMoreUtils(getActivity(), getLoaderManager());
        profileMoreUtils.setBlackListListener(new BlackListListener() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                updateActionButton(userInfo);
            }
        });
        profileMoreUtils.showDialog(user, profileInfo, new AnalyticsCallBack() {
            @Override
            public void analytics(String label) {
                AnalyticsManager.getAnalyticsLogger().logOnClick(ProfileFragment.this, label);
            }
        });
    }

    /**
     * Request code 69 is matched in onActivityResult, which reloads the signed-in user when the
     * result is RESULT_OK.
     */
    private void openSettings() {
        if (getActivity() != null) {
            FragmentUtils.navigateToInNewActivityForResult(this, new ProfileSettingFragment(), null,
                69);
        }
    }

    /**
     * Reached from the verification badge. The bundle keys configure the CommonWebViewFragment
     * opened in a new activity.
     */
    private void openVerifyApply() {
        Bundle bundle = new Bundle();
        bundle.putString("web_url", "http://app.example/user/verify2/apply");
        bundle.putBoolean("hide_web_title", false);
        bundle.putBoolean("resume_reload", true);
        bundle.putBoolean("show_share_button", true);
        FragmentUtils.navigateToInNewActivity(getActivity(), new CommonWebViewFragment(), bundle);
    }

    /**
     * Signed-out users get the login screen instead. When signed in, user must be non-null, since
     * its id and name go into the inbox bundle.
     */
    private void openInbox() {
        if (AuthHelper.getInstance().isLogined()) {
            AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_inbox_profile");
            Bundle bundle = new Bundle();
            bundle.putString("me.papa.fragment.InboxFragment.EXTRA_USER_ID", user.getId());
            bundle.putString("me.papa.fragment.InboxFragment.EXTRA_USER_NAME", user.getName());
            FragmentUtils.navigateToInNewActivity(getActivity(), new InboxFragment(), bundle);
        } else {
            if (getActivity() != null) {
                LoginRegisterActivity.showUp(getActivity());
            }
        }
    }

    /**
     * Opens the gift list for this profile's user id; the type and position values are passed
     * through unchanged.
     */
    private void openGiftReceived() {
        AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_gift_received_profile");
        Bundle bundle = new Bundle();
        bundle.putInt("GiftFragment.ARGUMENTS_KEY_EXTRA_TYPE", 1);
        bundle.putString("GiftFragment.ARGUMENTS_KEY_EXTRA_ID", getUserId());
        bundle.putInt("GiftFragment.ARGUMENTS_KEY_EXTRA_POSITION", 1);
        FragmentUtils.navigateToInNewActivity(getActivity(), new GiftHolderFragment(), bundle);
    }

    /**
     * Builds the same bundle as openFollowerList apart from the FollowType value; any exception
     * from navigation is printed and swallowed.
     */
    private void openFollowedList() {
        try {
            Bundle bundle = new Bundle();
            bundle.putString(ARGUMENTS_KEY_EXTRA_USER_ID, getUserId());
            bundle.putInt("me.papa.fragment.ARGUMENTS_KEY_EXTRA_TYPE", FollowType.Followed.getValue());
            FragmentUtils.navigateToInNewActivity(getActivity(), new FollowFragment(), bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the header views from the inflated header and routes their clicks to onClick. It also
     * sizes the avatar and content area from the screen width. It must run before updateUserInfo,
     * which writes to these fields.
     */
    private void initViews(LayoutInflater inflater, View rootView) {
        contentLayout = (ViewGroup) rootView.findViewById(R.id.layout);
        userBackground = (PaImageView) rootView.findViewById(R.id.user_background);

        followedLayout = (ViewGroup) rootView.findViewById(R.id.followed_layout);
        followedLayout.setOnClickListener(this);
        followedCount = (TextView) rootView.findViewById(R.id.followed_count);

        followerLayout = (ViewGroup) rootView.findViewById(R.id.follower_layout);
        followerLayout.setOnClickListener(this);
        followerCount = (TextView) rootView.findViewById(R.id.follower_count);

        playCountText = (TextView) rootView.findViewById(R.id.play_count);
        signatureText = (TextView) rootView.findViewById(R.id.signature);
        usernameText = (TextView) rootView.findViewById(R.id.username);
        avatarMask = (ImageView) rootView.findViewById(R.id.avatar_mask);
        userAvatar = (CircleImageView) rootView.findViewById(R.id.user_avatar);

        sinaVIcon = (ImageView) rootView.findViewById(R.id.sina_v_icon);
        qqweiboVIcon = (ImageView) rootView.findViewById(R.id.qqweibo_v_icon);
        papaVIcon = (ImageView) rootView.findViewById(R.id.papa_v_icon);
        papaVIcon.setOnClickListener(this);
        papaVerifiedInfo = (TextView) rootView.findViewById(R.id.papa_verified_info);

        papaCountLayout = (ViewGroup) rootView.findViewById(R.id.papa_count_layout);
        papaCountLayout.setOnClickListener(this);
        papaCount = (TextView) rootView.findViewById(R.id.papa_count);

        operationLayout = (ViewGroup) rootView.findViewById(R.id.operation_layout);
        operationLayout.setOnClickListener(this);
        operationIcon = (ImageView) rootView.findViewById(R.id.operation_icon);
        operationButton = (TextView) rootView.findViewById(R.id.operation_button);

        inboxLayout = (ViewGroup) rootView.findViewById(R.id.inbox_layout);
        inboxLayout.setOnClickListener(this);
        inboxIcon = (ImageView) rootView.findViewById(R.id.inbox_icon);

        userBackground.setOnClickListener(this);

        // The own profile hides the follow and unblock button.
        if (isSelf) {
            rootView.findViewById(R.id.operation_layout).setVisibility(View.GONE);
        }

        resumeLayout = (ViewGroup) rootView.findViewById(R.id.resume_layout);
        resumeText = (TextView) rootView.findViewById(R.id.resume);

        pagerIndicator = (ViewPagerIndicator) rootView.findViewById(R.id.indicator);
        // initTabs needs pagerIndicator, so it is bound first.
        initTabs(inflater);
        startPlayLayout = rootView.findViewById(R.id.start_play_layout);
        startPlayButton = rootView.findViewById(R.id.start_play);
        startPlayLayout.setOnClickListener(this);
        // Sizes are scaled from a 640-wide layout with integer division; for example, a 720 px
        // screen gives an avatar of 720*126/640 = 141 px and a mask of 720*132/640 = 148 px.
        userAvatar.getLayoutParams().width = userAvatar.getLayoutParams().height = PapaApplication.getScreenWidth() * 126 / 640;
        avatarMask.getLayoutParams().width = avatarMask.getLayoutParams().height = PapaApplication.getScreenWidth() * 132 / 640;
        // The header content area is square, with its height set to the screen width.
        contentLayout.getLayoutParams().height = PapaApplication.getScreenWidth();
        contentLayout.requestLayout();
    }

    /**
     * An empty action string from the follow response means decrement, and anything else means
     * increment; for example, 10 followers and a non-empty reply give 11. user must be non-null.
     */
    private void updateFollowerCount(String action) {

        user.setFollowerCount(TextUtils.isEmpty(action) ? user.getFollowerCount() - 1 : user
            .getFollowerCount() + 1);
        followerCount.setText(String.valueOf(user.getFollowerCount()));
    }

    /**
     * Shows or hides the list's own load-more view, separate from the footer views.
     */
    private void setLoadMoreVisible(boolean need) {
        listView.showLoadMoreView(need);
    }

    private void openFollowerList() {
        try {
            Bundle bundle = new Bundle();
            bundle.putString(ARGUMENTS_KEY_EXTRA_USER_ID, getUserId());
            bundle.putInt("me.papa.fragment.ARGUMENTS_KEY_EXTRA_TYPE", FollowType.Follower.getValue());
            FragmentUtils.navigateToInNewActivity(getActivity(), new FollowFragment(), bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when already on likes, so tapping the selected tab again does not reset it.
     */
    private void switchToFavor() {
        if (adapterType != AdapterType.FAVOR) {
            adapterType = AdapterType.FAVOR;
            resetAdapter();
        }
    }

    /**
     * On the posts tab the RESOURCE entry, which holds the posts tab view, is red. On any other
     * tab, the entry whose key equals adapterType is red. For example, TIMELINE makes the posts
     * tab red and likes gray, and FAVOR does the reverse.
     */
    private void updateTabColors() {
        if (getProfileAdapter() != null) {
            for (AdapterType type : tabViews.keySet()) {
                if (adapterType == AdapterType.TIMELINE) {
                    ((TextView) tabViews.get(type).findViewById(R.id.text)).setTextColor(AppContext.getContext().getResources()
                        .getColor(AdapterType.RESOURCE == type ? R.color.red : R.color.dark_gray));

                } else {
                    ((TextView) tabViews.get(type).findViewById(R.id.text)).setTextColor(AppContext.getContext().getResources()
                        .getColor(adapterType == type ? R.color.red : R.color.dark_gray));
                }
            }
        }
    }

    /**
     * Returns null when the user, its extra or its linked account is missing, so callers check
     * only this result.
     */
    private WeiboInfo getWeiboInfo(UserInfo user) {
        return user != null && user.getExtra() != null && user.getExtra().getWeibo() != null
                ? user.getExtra().getWeibo() : null;
    }

    /**
     * Same null rule as getWeiboInfo, for the other linked account.
     */
    private QQInfo getQzoneInfo(UserInfo user) {
        return user != null && user.getExtra() != null && user.getExtra().getQqweibo() != null
                ? user.getExtra().getQqweibo() : null;
    }

    /**
     * Builds the posts and likes tabs. On a page change the view id, not the map key, decides the
     * action, so the posts tab goes through switchToTimeline, which picks TIMELINE or RESOURCE by
     * user type.
     */
    private void initTabs(LayoutInflater inflater) {
        ViewGroup tabItem = (ViewGroup) inflater.inflate(R.layout.layout_tab_with_seperator, null);
        TextView tabtext = (TextView) tabItem.findViewById(R.id.text);
        tabViews.put(AdapterType.RESOURCE, tabItem);
        tabItem.setId(R.id.profile_nav_papa);
        tabtext.setText(R.string.app_name);

        ViewGroup favTab = (ViewGroup) inflater.inflate(R.layout.layout_tab_with_seperator, null);
        TextView LikeString = (TextView) favTab.findViewById(R.id.text);
        tabViews.put(AdapterType.FAVOR, favTab);
        favTab.setId(R.id.profile_nav_likes);
        LikeString.setText(R.string.like);
        // currentPage from the arguments selects the first highlighted tab; PAGE_POST (0) and
        // PAGE_FAVOR (1) match this array's order.
        pagerIndicator.configTitleView(new View[] {
                tabViews.get(AdapterType.RESOURCE), tabViews.get(AdapterType.FAVOR)
        }, currentPage, true);
        pagerIndicator.setOnPageChangerListener(new ViewPagerIndicator.OnPagerChangeListener() {
            @Override
            public void onPagerChange(View v, int position) {
                switch (v.getId()) {
                    case R.id.profile_nav_papa:
                        AnalyticsManager.getAnalyticsLogger().logOnClick(ProfileFragment.this, "c_profile_nav_post");
                        switchToTimeline();
                        break;

                    case R.id.profile_nav_likes:
                        AnalyticsManager.getAnalyticsLogger().logOnClick(ProfileFragment.this, "c_profile_nav_like");
                        switchToFavor();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Writes the footer's name and join-time lines from the user field. It is skipped when
     * detached or given a null user, and the footer views from addFooter must already exist.
     */
    private void updateJoinInfo(UserInfo user) {
        if (user != null && getActivity() != null) {
            footerUserNameText.setText(StringUtils.stripEmoji(this.user.getName())
                    + getString(R.string.join_papa));
            registerTimeText.setText(Utils.getFooterTimeString(this.user.getRegisterTime()));
        }
    }

    /**
     * Redraws the header from the given user and does nothing when detached or given null. The
     * post count comes from profileInfo and shows 0 before the response. It ends by redrawing the
     * action button.
     */
    private void updateUserInfo(UserInfo user) {
        if (user != null && getActivity() != null) {
            // A verified user shows the badge, plus the info line when there is text. An
            // unverified user has both hidden only on the own profile; otherwise their visibility
            // is left as it was.
            if (user.getVerified()) {
                papaVIcon.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(user.getVerifyInfo())) {
                    papaVerifiedInfo.setVisibility(View.VISIBLE);
                    papaVerifiedInfo.setText(AppContext.getContext()
                        .getString(R.string.profile_papa_accout_verified_info) + this.user.getVerifyInfo());
                }
            } else if (this.isSelf) {
                papaVIcon.setVisibility(View.GONE);
                papaVerifiedInfo.setVisibility(View.GONE);
            }
            followedCount.setText(String.valueOf(user.getFollowingCount()));
            followerCount.setText(String.valueOf(user.getFollowerCount()));
            playCountText.setText(NumberUtils.formatTenthousand(user.getTotalPlayedCount()));

            // Each linked-account badge is shown only when that account exists and reports
            // verified; otherwise it is hidden.
            WeiboInfo weiboInfo = getWeiboInfo(user);
            QQInfo qzoneInfo = getQzoneInfo(user);

            if (weiboInfo != null && weiboInfo.getVerified()) {
                sinaVIcon.setVisibility(View.VISIBLE);
            } else {
                sinaVIcon.setVisibility(View.GONE);
            }

            if (qzoneInfo != null && qzoneInfo.getVerified()) {
                qqweiboVIcon.setVisibility(View.VISIBLE);
            } else {
                qqweiboVIcon.setVisibility(View.GONE);
            }
            papaCount.setText(String.valueOf(profileInfo == null ? 0 : profileInfo.getPostCount()));
            usernameText.setText(getUserName());

            if (!TextUtils.isEmpty(user.getSignature())) {
                signatureText.setVisibility(View.VISIBLE);
                signatureText.setText(user.getSignature());
            } else {
                signatureText.setVisibility(View.GONE);
            }

            // The background is replaced only when a URL is present, so an empty URL keeps the
            // current image.
            String backgroundUrl = user.normalBackground();
            if (!TextUtils.isEmpty(backgroundUrl)) {
                userBackground.setOriginalDrawable(new ColorDrawable(Color.TRANSPARENT));
                userBackground.setUrl(backgroundUrl);
            }

            // The check is on the mid-size URL, but the large URL is loaded, with the small URL
            // passed in the extra array.
            if (!TextUtils.isEmpty(user.avatarMid())) {
                userAvatar.setUrl(user.avatarLarge(), new String[] {
                    user.avatarSmall()
                });
            }
            // The avatar becomes clickable only after the first update with a non-null user.
            userAvatar.setOnClickListener(this);
            updateActionButton(user);
        }

    }

    /**
     * Sends the opposite of the user's current blocking flag and returns early for a null user or
     * an empty id. On success it flips the flag, clears both follow flags, redraws the button and
     * stores the user; the signed-in user's following count drops by one only when the user was
     * just blocked and had been followed.
     */
    private void toggleBlock(final UserInfo user) {

        if (user == null || TextUtils.isEmpty(user.getId())) {
            return;
        }

        new BlackListRequest(getActivity(), getLoaderManager(),
            new AbstractApiCallbacks<Meta>() {
                @Override
                protected void onRequestSuccess(Meta t) {
                    user.setBlocking(!ProfileFragment.this.user.getBlocking());
                    // Captured before the follow flags are cleared, since the following-count
                    // adjustment depends on the earlier state.
                    final boolean wasFollowed = user.getFollowed();
                    user.setFollowed(false);
                    user.setFollowedMe(false);
                    updateActionButton(user);
                    UserStore.getInstance(AppContext.getContext()).put(user.getId(), user);
                    if (user.getBlocking()) {
                        Toaster.toastShort(R.string.add_to_black_list_ok);
                        // 自己的followingCount-1
                        if (wasFollowed) {
                            AuthHelper.getInstance().getCurrentUser()
                                .setFollowingCount(AuthHelper.getInstance().getCurrentUser()
                                    .getFollowingCount() - 1);
                        }
                    } else {
                        Toaster.toastShort(R.string.remove_from_black_list_ok);
                    }
                }

                @Override
                protected void onResponse(ApiResponse<Meta> response) {
                    super.onResponse(response);
                    // The failure text is chosen from the user's blocking flag at the moment the
                    // response arrives.
                    if (user.getBlocking()) {
                        Toaster.toastShort(R.string.remove_from_black_list_fail);
                    } else {
                        Toaster.toastShort(R.string.add_to_black_list_fail);
                    }
                }

                @Override
                public void onRequestStart() {
                    // Ignore
                }

                @Override
                public void onRequestFinished() {
                    // Ignore
                }

            }).perform(user.getId(), !user.getBlocking());
    }

    /**
     * A blocked user changes only the icon and leaves the button text as it was. Otherwise there
     * are three states: mutual follow, followed only, or not followed.
     */
    private void updateActionButton(UserInfo user) {
        if (user.getBlocking()) {
            operationIcon.setImageResource(R.drawable.action_button_white);
        } else {
            if (user.getFollowed() && user.getFollowedMe()) {
                operationButton.setText(R.string.follow_each);
                operationIcon.setImageResource(R.drawable.profile_follow_each_other);
            } else if (user.getFollowed() && !user.getFollowedMe()) {
                operationButton.setText(R.string.followed);
                operationIcon.setImageResource(R.drawable.profile_followed_icon);
            } else {
                operationButton.setText(R.string.follow);
                operationIcon.setImageResource(R.drawable.profile_follow_icon);
            }
        }

    }

    /**
     * False when no user is known, which makes the default tab TIMELINE.
     */
    private boolean isResourceProfile() {
        return user != null && user.isResourceUser();
    }

    /**
     * Stores the user in UserStore before navigating, so the new fragment's onCreate can look it
     * up by id. An IllegalStateException during navigation is printed and ignored.
     */
    public static void show(Activity activity, UserInfo user) {
        try {
            UserStore.getInstance(activity).put(user.getId(), user);
            Bundle b = new Bundle();
            b.putString(ARGUMENTS_KEY_EXTRA_USER_ID, user.getId());
            FragmentUtils.navigateToInNewActivity(activity, new ProfileFragment(), b);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void fillPreviewPlayList() {
        playList.fillWithPreviewList();
        PreloadService.savePlayListService();
    }

    /**
     * Each tab has its own loader id, so switching tabs does not reuse another tab's cache loader;
     * the default branch is reached only when adapterType is none of the three values.
     */
    @Override
    protected int getLoaderId() {
        switch (adapterType) {
            case FAVOR:
                return R.id.loadcache_id_profile_favor;
            case RESOURCE:
                return R.id.loadcache_id_profile_resource;
            case TIMELINE:
                return R.id.loadcache_id_profile_timeline;
            default:
                return LoaderUtil.getUniqueId();
        }
    }

    /**
     * Does nothing when detached. On a tab's first visit it creates the holder, hides the footer,
     * clears needInitialRequest and calls loadData. Every visit then resets the holder, recolours
     * the tabs and points the ProfileAdapter at the holder's adapter. The holder is created before
     * getCurrentAdapter runs, so the lazy getter never has to create it without loading.
     */
    @Override
    protected void resetAdapter() {
        if (getActivity() != null) {
            switch (adapterType) {
                case FAVOR:
                    if (favorHolder == null) {
                        favorHolder = new ProfileFavorHolder(getActivity(), this);
                        updateFooter(FOOTER_HIDE_ALL);
                        needInitialRequest = false;
                        loadData();
                    }
                    favorHolder.reset();
                    break;
                case RESOURCE:
                    if (resourceHolder == null) {
                        resourceHolder = new ProfileResourceHolder(getActivity(), this);
                        updateFooter(FOOTER_HIDE_ALL);
                        needInitialRequest = false;
                        loadData();
                    }
                    resourceHolder.reset();
                    break;
                case TIMELINE:
                    if (timelineHolder == null) {
                        timelineHolder = new ProfileTimelineHolder(getActivity(), this);
                        updateFooter(FOOTER_HIDE_ALL);
                        needInitialRequest = false;
                        loadData();
                    }
                    timelineHolder.reset();
                    break;
                default:
                    break;
            }
            updateTabColors();
            // ProfileType is picked by ordinal, so it follows the order of AdapterType.
            getProfileAdapter().setAdapter(getCurrentAdapter(), me.papa.profile.fragment.ProfileFragment.ProfileType.values()[adapterType.ordinal()]);
            getProfileAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Posts and resource tabs: every loaded post is tagged "profile" and gets its index in the new
     * list (0, 1, 2, ...); feeds without a post are skipped. Likes tab: only when the last visible
     * row is of view type 3. Its likes are converted to posts, and any that fail to convert are
     * dropped.
     */
    protected void updatePreviewLists(int firstVisibleItem, int lastVisibleItem) {
        // && binds tighter than ||, so this reads as (TIMELINE with a timeline holder) or
        // (RESOURCE with profileAdapter created).
        if (adapterType == AdapterType.TIMELINE && timelineHolder != null
                || adapterType == AdapterType.RESOURCE && profileAdapter != null) {
            List feeds = getCurrentAdapter().getList();
            if (!CollectionUtils.isEmpty(feeds)) {
                PostList postList = new PostList();
                for (Object feed : feeds) {
                    // The posts tab lists holders of feeds, the resource tab the feeds themselves.
                    PostInfo post = ((FeedInfo) (feed instanceof ModeHolder ? ((ModeHolder) feed).getObject() : feed)).getPost();
                    if (post == null) {
                        continue;
                    }
                    post.setFrom("profile");
                    // The index counts only kept posts, so skipped feeds leave no gaps; for
                    // example, rows [post, no post, post] get indexes 0 and 1.
                    post.setListIndex(postList.size());
                    postList.add(post);
                }
                previewListManager.updatePostPreviewList(getSimpleName(), postList);
            }
        } else if (adapterType == AdapterType.FAVOR && favorHolder != null
                && getProfileAdapter().getItemViewType(lastVisibleItem) == 3) {
            // Relies on view type 3 rows being FeedActivityInfo items.
            FeedActivityInfo favFeed = (FeedActivityInfo) getProfileAdapter().getItem(lastVisibleItem);
            if (favFeed != null && !CollectionUtils.isEmpty(favFeed.getLikes())) {
                PostList postList = new PostList();
                for (int i = 0; i < favFeed.getLikes().size(); i++) {
                    PostInfo post = LikeInfo.convertToPostInfo((LikeInfo) favFeed.getLikes().get(i));
                    if (post != null) {
                        postList.add(post);
                    }
                }
                // An empty result leaves the existing like preview list untouched.
                if (!CollectionUtils.isEmpty(postList)) {
                    previewListManager.updateLikePreviewList(getSimpleName(), postList);
                }
            }
        }
    }

    /**
     * The header is added as a non-selectable list header. initViews must run before
     * updateUserInfo; a null user at this point makes that update a no-op.
     */
    @Override
    protected void addHeader(LayoutInflater inflater) {
        if (listView != null) {
            headerView = (ViewGroup) inflater.inflate(R.layout.layout_profile_header, null,
                false);
            listView.addHeaderView(headerView, null, false);
            initViews(inflater, headerView);
            updateUserInfo(user);
        }

    }

    /**
     * A valid cache replaces all rows, sets the cursor and has-more flag on the current tab's
     * holder, and notifies both adapters. Whether or not the cache was valid, a network load of
     * new items follows while needInitialRequest is still true.
     */
    @Override
    protected void onCacheLoaded(DiskCacheResult data) {
        if (isValidCache(data)) {
            getProfileAdapter().clearItem();
            if (adapterType == AdapterType.FAVOR) {
                List feeds = data.getBaseListResponse().getLooseListResponse()
                    .getList();
                getProfileAdapter().addItem(feeds);
            } else {
                List feeds = data.getBaseListResponse().getLooseListResponse()
                    .getList();
                getProfileAdapter().addItem(feeds);
            }
            setNextCursorId(data.getBaseListResponse().getLooseListResponse().getNextCursorId());
            setNeedLoadMore(data.getBaseListResponse().getLooseListResponse().getHasMore());
            getCurrentAdapter().notifyDataSetChanged();
            getProfileAdapter().notifyDataSetChanged();
            onCacheApplied();
        }
        if (needInitialRequest)
            constructAndPerformRequest(true);
    }

    @Override
    protected boolean needPublisher() {
        return true;
    }

    /**
     * Latches: once isSelf is true it stays true and the argument is ignored. Otherwise it becomes
     * true when the given user's id equals the signed-in user's id; a null user or no signed-in
     * user leaves it false. Callers such as loadProfile, onClick and the profile callback can
     * therefore change isSelf.
     */
    protected boolean isSelfProfile(UserInfo user) {

        UserInfo self = AuthHelper.getInstance().getCurrentUser();
        if (this.isSelf || user != null && self != null && StringUtils.equals(self.getId(), user.getId())) {
            this.isSelf = true;
        }

        return isSelf;
    }

    /**
     * Binds the footer views, which must exist before any updateFooter or updateJoinInfo call; the
     * footer starts hidden.
     */
    @Override
    protected void addFooter(LayoutInflater inflater) {
        if (listView != null) {
            footerView = (ViewGroup) inflater.inflate(R.layout.layout_profile_footer, null);
            listView.addFooterView(footerView, null, false);
            footerUserNameText = (TextView) footerView.findViewById(R.id.feed_footer_user_name);
            registerTimeText = (TextView) footerView.findViewById(R.id.feed_footer_register_time);
            footerProgressBar = (ProgressBar) footerView.findViewById(R.id.profile_footer_progressbar);
            noResultText = (TextView) footerView.findViewById(R.id.no_result);
            updateFooter(FOOTER_HIDE_ALL);
            updateJoinInfo(user);
        }
    }

    /**
     * Nothing is sent without a user id. The likes holder takes no reverse flag.
     */
    @Override
    protected void constructAndPerformRequest(boolean isLoadNew) {
        if (!TextUtils.isEmpty(getUserId())) {
            if (adapterType == AdapterType.TIMELINE) {
                getTimelineHolder().constructAndPerformRequest(isLoadNew, needReverse);
            } else if (adapterType == AdapterType.RESOURCE) {
                getResourceHolder().constructAndPerformRequest(isLoadNew, needReverse);
            } else if (adapterType == AdapterType.FAVOR) {
                getFavorHolder().constructAndPerformRequest(isLoadNew);
            }
        }
    }

    /**
     * The disk cache is read only for the own profile. The likes file is parsed as
     * FeedActivityInfo lists and the other tabs as FeedInfo lists. It returns null when detached,
     * on another user's profile, or when the file is missing.
     */
    @Override
    protected BaseListResponse<?> loadCachedResponse() {
        if (getActivity() != null && isSelfProfile(user)) {
            File cacheFile = new File(AppContext.getContext().getCacheDir(), getCacheFilename());
            if (cacheFile != null && cacheFile.exists()) {
                return adapterType == AdapterType.FAVOR ? FeedActivityInfo
                    .loadSerializedList(cacheFile)
                        : FeedInfo.loadSerializedList(cacheFile, getSimpleName());
            }
        }
        return null;
    }

    @Override
    protected boolean isCacheEnabled() {
        return true;
    }

    @Override
    protected AbstractAdapter createAdapter() {
        return getProfileAdapter();
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new ProfileActionBar(this);
    }

    /**
     * The posts and resource tabs map to the same file, so they share one cached list.
     */
    @Override
    public String getCacheFilename() {
        String fileName = null;
        switch (adapterType) {
            case TIMELINE:
            case RESOURCE:
                fileName = CACHED_TIMELINE_FILENAME;
                break;
            case FAVOR:
                fileName = CACHED_LIKES_FILENAME;
                break;
        }
        return fileName;
    }

    public boolean getNeedReverse() {
        return needReverse;
    }

    /**
     * Forwards to the current tab's holder; null only when adapterType matches none of the three
     * values.
     */
    @Override
    public String getNextCursorId() {
        return adapterType == AdapterType.RESOURCE ? getResourceHolder().getNextCursorId()
                : adapterType == AdapterType.TIMELINE ? getTimelineHolder().getNextCursorId()
                        : adapterType == AdapterType.FAVOR ? getFavorHolder().getNextCursorId()
                                : null;
    }

    /**
     * Each call returns a new listener, but all of them bind into the same progressBindHelper that
     * onProgress feeds.
     */
    @Override
    public BindSeekBarListener getSeekBarListener() {
        return new BindSeekBarListener() {
            @Override
            public void bind(ProgressBar seekBar) {
                progressBindHelper.bindAdapterSeekBar(seekBar);
            }
        };
    }

    public String getUserId() {
        return userId;
    }

    /**
     * For example, id 42 gives "&user=42"; no id gives an empty string.
     */
    public String getUserIdString() {
        return TextUtils.isEmpty(getUserId()) ? "" : String.format("&%s=%s",
            "user", getUserId());
    }

    /**
     * The click's statistics are logged first. A link to this profile's own user scrolls to the
     * top instead of opening the same profile again, and any other user opens through show.
     */
    @Override
    public UserLinkClickListener getUserLinkClickListener() {
        return new UserLinkClickListener() {
            @Override
            public void onClick(UserInfo user) {
                if (user != null) {
                    GatherUtil.saveStatisticLog(user.getStatistics());
                    if (TextUtils.equals(user.getId(), userId)) {
                        scrollToTop();
                    } else {
                        ProfileFragment.show(getActivity(), user);
                    }
                }
            }
        };
    }

    protected void refreshAdapter() {
        getProfileAdapter().notifyDataSetChanged();
    }

    /**
     * On the resource tab a missing holder is first created through resetAdapter, then the method
     * calls itself to take the other branch. The resume bar shows only when there are rows. Its
     * label and action depend on whether the local database has a stay-tuned record for this user:
     * with one it opens StayTunedFragment; without one it plays the first post and opens the play
     * list page 400 ms later. On the posts tab the start-play bar shows when there are rows, and
     * on likes it is hidden.
     */
    public void initTimelineHeaderBar() {
        if (adapterType == AdapterType.RESOURCE) {
            if (resourceHolder == null) {
                resetAdapter();
                initTimelineHeaderBar();
            } else {
                startPlayLayout.setVisibility(View.GONE);
                resumeLayout.setVisibility(getCurrentAdapter().getCount() > 0 ? View.VISIBLE
                        : View.GONE);
                if (MySqlLiteDataBase.getInstance().isContainStanyTunedByUserId(userId)) {
                    resumeText.setText(R.string.continue_play);
                    resumeLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            StayTunedFragment.show(getActivity(), userId, null);
                        }
                    });
                } else {
                    resumeText.setText(R.string.start_stay_tuned);
                    resumeLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Re-checked at click time, since the list may have emptied or the
                            // fragment detached after the listener was set.
                            if (!getCurrentAdapter().isEmpty() && getActivity() != null) {
                                playFirstPost();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        playList.gotoCurrentPlayListPage(getActivity());
                                    }
                                }, 400);
                            }
                        }
                    });
                }
            }
        } else if (adapterType == AdapterType.TIMELINE) {
            startPlayLayout.setVisibility(View.VISIBLE);
            startPlayLayout.setVisibility(getCurrentAdapter().getCount() > 0 ? View.VISIBLE
                    : View.GONE);
        } else {
            startPlayLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isNeedCreatePlayList() {
        return true;
    }

    /**
     * Forwards to the current tab's holder; updateFooter and startPlayAll rely on it.
     */
    @Override
    public boolean isNeedLoadMore() {
        return adapterType == AdapterType.RESOURCE ? getResourceHolder().isNeedLoadMore()
                : adapterType == AdapterType.TIMELINE ? getTimelineHolder().isNeedLoadMore()
                        : adapterType == AdapterType.FAVOR ? getFavorHolder().isNeedLoadMore()
                                : false;
    }

    /**
     * Switches only when leaving likes; the resource flag of the user then chooses between
     * TIMELINE and RESOURCE.
     */
    protected void switchToTimeline() {
        if (adapterType != AdapterType.TIMELINE && adapterType != AdapterType.RESOURCE) {
            if (!isResourceProfile()) {
                adapterType = AdapterType.TIMELINE;
                resetAdapter();
            } else {
                adapterType = AdapterType.RESOURCE;
                resetAdapter();
            }
        }
    }

    /**
     * Every result goes to the avatar helper and the publisher helper. Only code 69 with
     * RESULT_OK, the settings screen, reloads the signed-in user and rebuilds the avatar preview
     * dialog from the avatar's current bitmap.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        avatarHelper.onActivityResult(requestCode, resultCode, intent);
        if (needPublisher()) {
            getPublisherHelper().onFragmentResult(requestCode, resultCode, intent, this);
        }
        if (requestCode == 69
                && resultCode == Activity.RESULT_OK) {
            user = AuthHelper.getInstance().getCurrentUser();
            updateUserInfo(user);
            avatarPreviewDialog = new AvatarPreviewDialog(getActivity(), userAvatar,
                userAvatar.getImageBitmap(), user, handler);
        }
    }

    /**
     * One click handler for the header views and the action bar button; nothing happens once the
     * fragment is detached.
     */
    @Override
    public void onClick(View v) {
        final Activity activity = getActivity();
        if (activity == null)
            return;
        switch (v.getId()) {
            case R.id.actionbar_compose:
                AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_more");
                // The own profile opens settings, and any other profile opens the more dialog with
                // block options.
                if (isSelf) {
                    openSettings();
                } else
                    showMoreDialog();
                break;
            case R.id.operation_layout:
                onOperateButtonClick();
                break;
            case R.id.inbox_layout:
                openInbox();
                break;
            case R.id.papa_v_icon:
                openVerifyApply();
                break;
            case R.id.gift_count_layout:
                openGiftReceived();
                break;
            case R.id.followed_layout:
                openFollowedList();
                break;
            case R.id.follower_layout:
                openFollowerList();
                break;
            case R.id.start_play_layout:
                // A tap while the first post is already playing is ignored.
                if (!isFirstPostPlaying()) {
                    startPlayAll();
                }
                break;
            case R.id.user_background:
                // Only the own profile can change its background; isSelfProfile may latch isSelf
                // here.
                if (isSelfProfile(user)) {
                    showBackgroundDialog();
                }
                break;
            case R.id.user_avatar:
                // The dialog origin is the avatar's screen position minus half of the root
                // layout's screen position, plus half the avatar_l dimension. For example, an
                // avatar at (300, 500), a root at (0, 200) and an avatar_l of 120 px give (360,
                // 460).
                int[] rootlayoutSize = new int[2];
                rootLayout.getLocationOnScreen(rootlayoutSize);
                final int[] location = new int[2];
                userAvatar.getLocationOnScreen(location);
                int offSet = ViewUtils.getDimenPx(R.dimen.avatar_l) / 2;
                location[0] = location[0] - rootlayoutSize[0] / 2 + offSet;
                location[1] = location[1] - rootlayoutSize[1] / 2 + offSet;
                // Created on the first tap and reused afterwards; onActivityResult replaces it
                // after a settings change.
                if (avatarPreviewDialog == null) {
                    avatarPreviewDialog = new AvatarPreviewDialog(getActivity(), v,
                        userAvatar.getImageBitmap(), user, handler);
                }
                if (!avatarPreviewDialog.isShowing()) {
                    avatarPreviewDialog.show(location, 1);
                }
                break;
        }
    }

    /**
     * Resolves whose profile this is and which tab to open, all before super.onCreate runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        if (arguments != null
                && arguments.containsKey(ProfileFragment.ARGUMENTS_KEY_EXTRA_USER_ID)) {
            userId = getArguments().getString(ARGUMENTS_KEY_EXTRA_USER_ID);
            UserInfo self = AuthHelper.getInstance().getCurrentUser();
            // With no signed-in user, isSelf stays false even when the id argument is present.
            if (self != null) {
                isSelf = StringUtils.equals(userId, self.getId());
            }
        } else {
            isSelf = true;
        }

        // The own profile takes its user from AuthHelper, so userId stays null when signed out;
        // other profiles read UserStore, which show fills before navigating.
        if (isSelf) {
            user = AuthHelper.getInstance().getCurrentUser();
            if (user != null) {
                userId = user.getId();
            }
        } else if (!TextUtils.isEmpty(userId)) {
            user = UserStore.getInstance(getActivity()).get(userId);
        }
        // Default tab: RESOURCE for resource users, otherwise TIMELINE, including when no user is
        // known.
        adapterType = isResourceProfile() ? AdapterType.RESOURCE : AdapterType.TIMELINE;
        if (arguments != null) {
            currentPage = arguments.getInt(ARGUMENTS_KEY_EXTRA_CURRENT_PAGE, 0);
            // An unknown page value keeps the default; for example, PAGE_FAVOR (1) opens on likes.
            switch (currentPage) {
                case PAGE_POST:
                    adapterType = isResourceProfile() ? AdapterType.RESOURCE : AdapterType.TIMELINE;
                    break;
                case PAGE_FAVOR:
                    adapterType = AdapterType.FAVOR;
                    break;
            }
        }
        super.onCreate(savedInstanceState);
        avatarHelper = new AvatarHelper(this, savedInstanceState);
        // userId may be null here when nobody is signed in.
        needReverse = AuthHelper.getInstance().getReverseMap().hasProfilePost(userId);
    }

    /**
     * listView is assigned before super.onCreateView, since addHeader and addFooter skip their
     * work while it is null. loadProfile runs last, after the header views and pagerIndicator that
     * its callback touches are in place.
     */
    @SuppressLint("InlinedApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_profile, container, false);
        rootLayout = (ViewGroup) root.findViewById(R.id.root_layout);
        listView = (PullToRefreshListView) root.findViewById(R.id.list);
        super.onCreateView(inflater, container, savedInstanceState);
        loadProfile();
        return root;
    }

    /**
     * Signed-out users get the login screen. On another user's profile, a blocked user is
     * unblocked through toggleBlock instead of being followed. Otherwise an anonymous
     * FollowRequest is sent whose path is chosen from the follow flag when getPath is called. On
     * the own profile nothing happens.
     */
    public void onOperateButtonClick() {

        if (!AuthHelper.getInstance().isLogined()) {
            LoginRegisterActivity.showUp(getActivity());
            return;
        }

        if (!isSelf && user != null) {
            if (user.getBlocking()) {
                toggleBlock(user);
                return;
            }
            new FollowRequest(getActivity(), getLoaderManager(), new FollowToggleCallback()) {
                // Already followed: remove the relation, otherwise create it
                @Override
                protected final String getPath() {
                    return ProfileFragment.this.user != null && ProfileFragment.this.user.getFollowed()
                            ? "relation/delete" : "relation";
                }
            }.perform(userId);
        }
    }

    /**
     * Undoes the receiver and database listener registered in onResume.
     */
    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(userChangeReceiver);
        mCurrentBackgroundSetDefault = false;
        MySqlLiteDataBase.getInstance().setOnOfflineStateChangeListener(null);
        super.onPause();
    }

    /**
     * Passes progress both to the base class and to the seek bars bound through
     * progressBindHelper.
     */
    @Override
    public void onProgress(AudioInfo info, int progress) {
        super.onProgress(info, progress);
        progressBindHelper.onProgress(info, progress);
    }

    public void onRefreshComplete() {
        listView.onRefreshComplete();
    }

    /**
     * Registration mirrors onPause. The header bar is rebuilt on each resume so the resume and
     * start bars reflect the stay-tuned record and the row count, and updateRemovedView applies
     * any removal or pin changes recorded in Variables.
     */
    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(userChangeReceiver,
            new IntentFilter(ACTION_UPDATE_USER));

        if (mCurrentBackgroundSetDefault) {
            userBackground.setImageDrawable(null);
        }

        initTimelineHeaderBar();
        MySqlLiteDataBase.getInstance().setOnOfflineStateChangeListener(downloadStateListener);
        updateRemovedView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (avatarHelper != null) {
            avatarHelper.onSaveInstanceState(outState);
        }
    }

    /**
     * Created lazily. Its reported type follows adapterType live through the override, while
     * setAdapter fixes the inner adapter to the tab current at creation until resetAdapter changes
     * it.
     */
    protected ProfileAdapter getProfileAdapter() {
        if (profileAdapter == null) {
            profileAdapter = new ProfileAdapter() {
                @Override
                public me.papa.profile.fragment.ProfileFragment.ProfileType getFragmentAdapterType() {
                    return me.papa.profile.fragment.ProfileFragment.ProfileType.values()[ProfileFragment.this.adapterType.ordinal()];
                }
            };
            profileAdapter.setAdapter(getCurrentAdapter(), me.papa.profile.fragment.ProfileFragment.ProfileType.values()[adapterType.ordinal()]);
        }
        return profileAdapter;
    }

    protected boolean isSelf() {
        return isSelf;
    }

    /**
     * Lets ProfileMoreUtils report analytics labels back, which are logged against this fragment.
     */
    public interface AnalyticsCallBack {
        public void analytics(String label);
    }

    /**
     * Refreshes the list 120 ms after the change.
     */
    private MySqlLiteDataBase.DownloadStateChangeListener downloadStateListener = new MySqlLiteDataBase.DownloadStateChangeListener() {
        // Set as the database listener in onResume and cleared in onPause.
        @Override
        public void onChange() {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getProfileAdapter().notifyDataSetChanged();
                }
            }, 120);
        }
    };

    /**
     * 从列表中的第一条FeedInfo开始播放
     */

    protected void playFirstPost() {
        // Needs arguments and at least one row. It writes the from-type and this fragment's simple
        // name into the arguments. The play list is reset when its size differs from the row
        // count, and again whenever the first post has available audio, which is set to STOPPED
        // before playAudio.
        if (getArguments() != null && !getProfileAdapter().isEmpty()) {
            getArguments().putInt("me.papa.fragment.ARGUMENT_EXTRA_FROM", FromType.FROM_TIMELINE.getValue());
            getArguments().putString("me.papa.fragment.ARGUMENT_EXTRA_PID", getSimpleName());
            FeedInfo feedInfo = (FeedInfo) getProfileAdapter().getItem(0);
            if (playList.getSize() != getProfileAdapter().getCount()) {
                playList.reset();
            }
            PostInfo post = feedInfo != null ? feedInfo.getPost() : null;
            if (post != null && post.getAudio() != null && post.getAudio().available()) {
                playList.reset();
                post.getAudio().setPlayState(AudioInfo.STOPPED);
                playAudio(post, post.getAudio());
            }
        }

    }

    /**
     * Applies pending changes recorded in Variables. On the resource tab of the own profile, the
     * row whose post id matches the removal id is dropped from the play list, post store and
     * adapter. On the posts tab with rows, a pin or unpin id triggers a reload of new items and
     * returns; otherwise the same removal runs.
     */
    public void updateRemovedView() {
        String id = Variables.getNeedRemovePostId();
        if (adapterType == AdapterType.RESOURCE && isSelfProfile(user) && !TextUtils.isEmpty(id)
                && !getCurrentAdapter().isEmpty()) {
            List<FeedInfo> list = getCurrentAdapter().getList();
            if (!CollectionUtils.isEmpty(list)) {
                // The position counts rows up to the match and goes back to -1 when nothing
                // matched, so nothing is removed; for example, a match on the third row gives 2.
                int position = -1;
                PostInfo info = null;
                for (FeedInfo feedInfo : list) {
                    position++;
                    if (StringUtils.equals(feedInfo.getPost().getId(), id)) {
                        info = feedInfo.getPost();
                        break;
                    }
                }
                if (info == null) {
                    position = -1;
                }
                if (position >= 0) {
                    // The same index is used for the play list and the adapter.
                    playList.removePost(position);
                    postStore.delete(info);
                    getCurrentAdapter().removeItem(position);
                    getProfileAdapter().notifyDataSetChanged();
                    if (getCurrentAdapter().isEmpty()) {
                        updateFooter(FOOTER_SHOW_NO_RESULT);
                    }
                    onListItemRemoved();
                }
            }
        }
        String topId = Variables.getProfileTopPostId();
        String unTopId = Variables.getProfileUnTopPostId();
        // Skipped when the posts tab has no rows, even if a pin, unpin or removal id is set.
        if (adapterType == AdapterType.TIMELINE && !getCurrentAdapter().isEmpty()) {
            if (!TextUtils.isEmpty(topId) || !TextUtils.isEmpty(unTopId)) {
                constructAndPerformRequest(true);
                return;
            }
            if (!TextUtils.isEmpty(id)) {
                List<FeedInfo> list = getCurrentAdapter().getList();
                if (!CollectionUtils.isEmpty(list)) {
                    int position = -1;
                    PostInfo info = null;
                    for (FeedInfo feedInfo : list) {
                        position++;
                        if (StringUtils.equals(feedInfo.getPost().getId(), id)) {
                            info = feedInfo.getPost();
                            break;
                        }
                    }
                    if (info == null) {
                        position = -1;
                    }
                    if (position >= 0) {
                        playList.removePost(position);
                        postStore.delete(info);
                        getCurrentAdapter().removeItem(position);
                        getProfileAdapter().notifyDataSetChanged();
                        // An emptied posts tab also hides the load-more view, on top of the
                        // no-result footer.
                        if (getCurrentAdapter().isEmpty()) {
                            updateFooter(FOOTER_SHOW_NO_RESULT);
                            setLoadMoreVisible(false);
                        }
                        onListItemRemoved();
                    }
                }
            }
        }
    }

    /**
     * Items 0 and 1 call avatarHelper with 21 and 22; any other index is ignored. The results
     * return through onActivityResult.
     */
    public void showAvatarDialog() {
        new PapaDialogBuilder(getActivity()).setTitle(R.string.profiles_change_avatar_title)
            .setIconItems(PapaDialogBuilder.choosePicItem(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                avatarHelper.show(21);
                                break;
                            case 1:
                                avatarHelper.show(22);
                                break;
                            default:
                                break;
                        }
                    }
                }).create().show();
    }

    /**
     * Same pattern as showAvatarDialog, with 24 and 25; it is reached only from the own profile's
     * background tap.
     */
    public void showBackgroundDialog() {
        new PapaDialogBuilder(getActivity()).setTitle(R.string.profiles_change_background)
            .setIconItems(PapaDialogBuilder.choosePicItem(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                avatarHelper
                                    .show(24);
                                break;
                            case 1:
                                avatarHelper.show(25);
                                break;
                            default:
                                break;
                        }
                    }
                }).create().show();
    }

    /**
     * Forwards to the current tab's holder, so onCacheLoaded's value lands on the tab that was
     * loaded.
     */
    @Override
    public void setNeedLoadMore(boolean needLoadMore) {
        if (adapterType == AdapterType.RESOURCE) {
            getResourceHolder().setNeedLoadMore(needLoadMore);
        } else if (adapterType == AdapterType.TIMELINE) {
            getTimelineHolder().setNeedLoadMore(needLoadMore);
        } else if (adapterType == AdapterType.FAVOR) {
            getFavorHolder().setNeedLoadMore(needLoadMore);
        }
    }

    /**
     * Forwards to the current tab's holder, like setNeedLoadMore.
     */
    @Override
    public void setNextCursorId(String cursorId) {
        if (adapterType == AdapterType.RESOURCE) {
            getResourceHolder().setNextCursorId(cursorId);
        } else if (adapterType == AdapterType.TIMELINE) {
            getTimelineHolder().setNextCursorId(cursorId);
        } else if (adapterType == AdapterType.FAVOR) {
            getFavorHolder().setNextCursorId(cursorId);
        }
    }

    /**
     * The progress bar is hidden in every handled state. FOOTER_HIDE_ALL hides the footer and sets
     * load-more from the current tab. USER_INFO shows the join lines. NO_RESULT shows only the
     * message, keeping the time line's space as INVISIBLE. TIMELINE_NO_RESULT shows the message
     * and both join lines. Every visible state hides load-more.
     */
    public void updateFooter(int status) {
        switch (status) {
            case FOOTER_HIDE_ALL:
                footerView.setVisibility(View.GONE);
                registerTimeText.setVisibility(View.GONE);
                footerUserNameText.setVisibility(View.GONE);
                footerProgressBar.setVisibility(View.GONE);
                noResultText.setVisibility(View.GONE);
                setLoadMoreVisible(isNeedLoadMore());
                break;
            case FOOTER_SHOW_USER_INFO:
                footerView.setVisibility(View.VISIBLE);
                registerTimeText.setVisibility(View.VISIBLE);
                footerUserNameText.setVisibility(View.VISIBLE);
                footerProgressBar.setVisibility(View.GONE);
                noResultText.setVisibility(View.GONE);
                setLoadMoreVisible(false);
                break;

            case FOOTER_SHOW_NO_RESULT:
                footerView.setVisibility(View.VISIBLE);
                registerTimeText.setVisibility(View.INVISIBLE);
                footerUserNameText.setVisibility(View.GONE);
                footerProgressBar.setVisibility(View.GONE);
                noResultText.setVisibility(View.VISIBLE);
                setLoadMoreVisible(false);
                break;

            case FOOTER_SHOW_TIMELINE_NO_RESULT:
                footerView.setVisibility(View.VISIBLE);
                registerTimeText.setVisibility(View.VISIBLE);
                footerUserNameText.setVisibility(View.VISIBLE);
                footerProgressBar.setVisibility(View.GONE);
                noResultText.setVisibility(View.VISIBLE);
                setLoadMoreVisible(false);
                break;
        }
    }

    /**
     * On success it flips the local follow flag, the same flag getPath used to choose the request
     * path. It then adjusts the follower count from the reply text, redraws the button and stores
     * the user.
     */
    private class FollowToggleCallback extends AbstractApiCallbacks<String> {

        @Override
        protected void onRequestSuccess(String msg) {
            if (user != null) {
                boolean followed = !user.getFollowed();
                user.setFollowed(followed);
                updateFollowerCount(msg);
                updateActionButton(user);
                UserStore.getInstance(AppContext.getContext()).put(user.getId(), user);
                updateRelationCount(msg);
            }
        }

        @Override
        protected void onResponse(ApiResponse<String> response) {
            // The server's error description is preferred, with a generic message when it is
            // empty; the button is then redrawn from the user's current flags.
            if (response != null && !TextUtils.isEmpty(response.getErrorDescription())) {
                Toaster.toastShort(response.getErrorDescription());
            } else {
                Toaster.toastShort(R.string.request_action_error);
            }
            updateActionButton(user);
            super.onResponse(response);
        }

        @Override
        public void onRequestStart() {
            // Ignore
        }

        @Override
        public void onRequestFinished() {
            // Ignore
        }

    }

    /**
     * Every response goes through ResponseMessage.show after the base handling. A success with a
     * user replaces profileInfo and user and saves the own user to AuthHelper.
     */
    private class ProfileLoadCallback extends AbstractApiCallbacks<ProfileInfo> {
        @Override
        protected void onResponse(ApiResponse<ProfileInfo> response) {
            super.onResponse(response);
            ResponseMessage.show(AppContext.getContext(), response);
        }

        @Override
        protected void onRequestSuccess(ProfileInfo result) {
            if (result != null && result.getUser() != null) {
                profileInfo = result;
                user = result.getUser();
                if (isSelfProfile(result.getUser())) {
                    AuthHelper.getInstance().saveCurrentUser(result.getUser());
                }
                // Only swaps between the two post tabs to match the fetched user type; the likes
                // tab is kept.
                if (!user.isResourceUser() && adapterType == AdapterType.RESOURCE) {
                    adapterType = AdapterType.TIMELINE;
                } else if (user.isResourceUser() && adapterType == AdapterType.TIMELINE) {
                    adapterType = AdapterType.RESOURCE;
                }
                // For example, 5 likes and 0 posts move the indicator to likes, while 5 likes and
                // 2 posts leave it as it is.
                if (profileInfo.getFavCount() > 0 && profileInfo.getPostCount() <= 0) {
                    pagerIndicator.setCurrentItem(ProfileFragment.PAGE_FAVOR);
                }

                // The adapter, header, footer and tab colours are rebuilt 300 ms later, in that
                // order.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resetAdapter();
                        updateUserInfo(user);
                        updateJoinInfo(user);
                        updateTabColors();
                    }
                }, 300);
            }
        }

    }
}
