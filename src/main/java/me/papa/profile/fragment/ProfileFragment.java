/*
 * Shows one user's profile as a single pull-to-refresh list: a header with avatar, background,
 * counts and a follow button, a body served by one of three holders (timeline, resource or album),
 * and a footer whose state updateFooter sets. profileType picks the holder. ProfileAdapter wraps
 * that holder's adapter, and resetAdapter re-points it whenever the tab changes. Paging state and
 * requests are forwarded to the current holder. onCreate resolves userId, isSelf and currentUser
 * before the base class builds the views. ProfileInfoCallback then refreshes them from the network
 * and can switch between RESOURCE and TIMELINE. Playback builds its preview list from the rows
 * currently shown.
 */
package me.papa.profile.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.Variables;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.activity.LoginRegisterActivity;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.ProfileAdapter;
import me.papa.adapter.TimelineAdapter;
import me.papa.analytics.AnalyticsManager;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.BlackListRequest;
import me.papa.api.request.FollowRequest;
import me.papa.api.request.ProfileRequest;
import me.papa.database.MySqlLiteDataBase;
import me.papa.detail.enums.FromType;
import me.papa.fragment.BaseListFragment;
import me.papa.fragment.CommonWebViewFragment;
import me.papa.fragment.FollowFragment;
import me.papa.fragment.FollowerFragment;
import me.papa.fragment.GiftHolderFragment;
import me.papa.fragment.InboxFragment;
import me.papa.fragment.StayTunedFragment;
import me.papa.http.ResponseMessage;
import me.papa.listener.BindSeekBarListener;
import me.papa.listener.BlackListListener;
import me.papa.listener.OnInterceptKeyListener;
import me.papa.listener.UserLinkClickListener;
import me.papa.model.AlbumInfo;
import me.papa.model.AudioInfo;
import me.papa.model.DiskCache;
import me.papa.model.FeedInfo;
import me.papa.model.Meta;
import me.papa.model.ModeHolder;
import me.papa.model.PostInfo;
import me.papa.model.PostList;
import me.papa.model.ProfileInfo;
import me.papa.model.QQInfo;
import me.papa.model.UserInfo;
import me.papa.model.WeiboInfo;
import me.papa.model.response.BaseListResponse;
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

/**
 * List fragment for one user's profile; it also intercepts the back key through isInterceptKey so
 * that onBackPressed can handle it first.
 */
public class ProfileFragment extends BaseListFragment implements OnInterceptKeyListener {

    /**
     * Local broadcast actions; onResume registers userUpdateReceiver for the user and background
     * actions, and the receiver rebinds header and footer from the logged-in user.
     */
    public static final String ACTION_UPDATE_USER = "me.papa.fragment.update_user";
    public static final String ACTION_UPDATE_AVATAR = "me.papa.fragment.update_avatar";
    public static final String ACTION_UPDATE_BACKGROUND = "me.papa.fragment.update_background";
    /**
     * Argument key for the profile owner's id; when the arguments lack it, onCreate treats the
     * page as the logged-in user's own profile.
     */
    public static final String ARGUMENTS_KEY_EXTRA_USER_ID = "me.papa.fragment.ProfileFragment.ARGUMENTS_KEY_EXTRA_USER_ID";
    /**
     * Argument key for the starting tab, read in onCreate and compared against PAGE_POST and
     * PAGE_FAVOR.
     */
    public static final String ARGUMENTS_KEY_EXTRA_CURRENT_PAGE = "me.papa.fragment.ProfileFragment.ARGUMENTS_KEY_EXTRA_CURRENT_PAGE";

    /**
     * Footer states passed to updateFooter; FOOTER_SHOW_DEFAULT_LOADING has an empty branch and
     * FOOTER_SHOW_NO_RESULT has no branch at all, so neither changes the footer.
     */
    public static final int FOOTER_SHOW_DEFAULT_LOADING = 0;
    public static final int FOOTER_SHOW_CUSTOM_HEIGHT_LOADING = 1;
    public static final int FOOTER_HIDE_ALL = 2;
    public static final int FOOTER_SHOW_USER_INFO = 3;
    public static final int FOOTER_SHOW_NO_RESULT = 4;
    public static final int FOOTER_SHOW_TIMELINE_NO_RESULT = 5;
    /**
     * When true, onResume clears the background image; onPause sets it back to false, so the
     * clearing applies to one resume only.
     */
    public static boolean sSetBgDefault = false;
    /**
     * Tab indexes; initIndicator places the post tab at position 0 and the album tab at position
     * 1, matching these values.
     */
    public static final int PAGE_POST = 0;
    public static final int PAGE_FAVOR = 1;
    /**
     * Cache files read only for the own profile; TIMELINE and RESOURCE share the timeline file,
     * ALBUM uses its own.
     */
    public static final String CACHED_ALBUM_FILENAME = "profile_album.json";
    public static final String CACHED_TIMELINE_FILENAME = "profile_timeline.json";

    /**
     * The user whose profile is shown, which need not be the logged-in user. It is set in onCreate
     * and later replaced by ProfileInfoCallback, userUpdateReceiver and onActivityResult.
     */
    UserInfo currentUser;
    protected String userId;
    /**
     * Only ever switched to true after onCreate: isSelfProfile latches it once the shown user's id
     * matches the logged-in user.
     */
    protected boolean isSelf;
    // header view
    private ViewGroup headerView;
    // used to size the footer to the remaining screen height
    private View headerEndLine;
    private ViewGroup layoutRoot;
    private CircleImageView userAvatarView;
    private ImageView avatarMaskView;
    private TextView usernameView;
    private TextView signatureView;
    private PaImageView userBackground;
    private ProfileInfo profileInfo;
    private TextView playCountView;
    private ViewGroup followedLayout;
    private TextView followedCountView;
    private ViewGroup followerLayout;
    private TextView followerCountView;
    private ViewGroup papaCountLayout;
    private TextView papaCountView;
    private ViewGroup inboxLayout;
    private ViewGroup operationLayout;
    private ImageView operationIcon;
    private TextView operationButton;
    private ImageView papaVIcon;
    private TextView papaVerifiedInfo;
    private ImageView sinaVIcon;
    private ImageView qqVIcon;
    private ViewPagerIndicator indicator;
    private ViewPagerIndicator topIndicator;
    private AvatarPreviewDialog avatarPreviewDialog;
    private AvatarHelper avatarHelper;
    private TextView startPlayText;
    private View startPlayLayout;
    private View changeModeView;
    // footer
    private ViewGroup footerView;
    private ViewGroup playCountLayout;
    private View backButton;
    /**
     * Tab index taken from the arguments; initIndicator selects it on both indicators at creation.
     */
    private int initialPage;
    private TextView resumeText;
    private ViewGroup resumeLayout;
    // resource & timeline
    private ProfileTimelineHolder timelineHolder;
    private ProfileResourceHolder resourceHolder;
    private ProfileAlbumHolder albumHolder;
    private ViewGroup pageRootView;
    /**
     * Read in onCreate from the logged-in user's reverse map and passed to the timeline and
     * resource holders on each request.
     */
    private boolean needReverse;
    /**
     * Stays true until resetAdapter first creates a holder. onCacheLoaded issues the
     * network request only while it is true.
     */
    private boolean needInitialRequest = true;
    private ProgressBindHelper progressBindHelper = new ProgressBindHelper();
    /**
     * Selects which holder serves the list, and with it the loader id, cache file, paging state
     * and footer behaviour.
     */
    private ProfileType profileType;
    /**
     * Created lazily by getProfileAdapter; it wraps whichever holder adapter is current.
     */
    private ProfileAdapter profileAdapter;

    /**
     * Sets up the holder and adapter for the current profile type.
     */
    @Override
    protected void resetAdapter() {
        // Holders need a live activity, so nothing is switched while the fragment is detached.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The first visit to a type creates its holder, hides the footer, clears
        // needInitialRequest and starts loadData; later visits only reset the existing holder.
        switch (profileType) {
            case TIMELINE:
                if (timelineHolder == null) {
                    timelineHolder = new ProfileTimelineHolder(getActivity(), ProfileFragment.this);
                    updateFooter(FOOTER_HIDE_ALL);
                    needInitialRequest = false;
                    loadData();
                }
                timelineHolder.reset();
                break;
            case RESOURCE:
                if (resourceHolder == null) {
                    resourceHolder = new ProfileResourceHolder(getActivity(), ProfileFragment.this);
                    updateFooter(FOOTER_HIDE_ALL);
                    needInitialRequest = false;
                    loadData();
                }
                resourceHolder.reset();
                break;
            case ALBUM:
                if (albumHolder == null) {
                    albumHolder = new ProfileAlbumHolder(getActivity(), ProfileFragment.this);
                    updateFooter(FOOTER_HIDE_ALL);
                    needInitialRequest = false;
                    loadData();
                }
                albumHolder.reset();
                break;
        }
        // Both indicators are recoloured, so the header tabs and the sticky top tabs show the same
        // selection.
        updateTabColors(indicator);
        updateTabColors(topIndicator);
        // ProfileAdapter must point at the new holder's adapter before it is notified; otherwise
        // it would keep serving the previous tab's rows.
        getProfileAdapter().setAdapter(getCurrentAdapter(), profileType);
        getProfileAdapter().notifyDataSetChanged();
    }

    @Override
    public boolean isEnableAnalytics() {
        return true;
    }

    public enum ProfileType {
        TIMELINE, RESOURCE, ALBUM
    }
    /**
     * Returns true when isSelf is already set or when the given user's id equals the logged-in
     * user's id, and latches isSelf to true in the second case. For example, opening a profile by
     * id with the user's own id makes every later call return true.
     */
    protected boolean isSelfProfile(UserInfo user) {
        boolean returnResult = isSelf;
        UserInfo currentUser = AuthHelper.getInstance().getCurrentUser();
        if (returnResult ||
            (user != null && currentUser != null && StringUtils.equals(currentUser.getId(), user.getId()))) {
            returnResult = Boolean.TRUE;
            isSelf = returnResult;
        }
        return returnResult;
    }

    protected boolean isProfilePage() {
        return true;
    }
    /**
     * Each type gets its own loader id, so cached loads for different tabs stay separate; a null
     * profileType falls back to a fresh unique id.
     */
    @Override
    protected int getLoaderId() {
        return profileType == ProfileType.RESOURCE ? R.id.load_cache_id_profile_resource :
               profileType == ProfileType.TIMELINE ? R.id.load_cache_id_profile_timeline :
               profileType == ProfileType.ALBUM ? R.id.load_cache_id_profile_favor : LoaderUtil.getUniqueId();
    }
    @Override
    protected BaseListResponse<?> loadCachedResponse() {
        // Returns null, meaning no cache, for other users' profiles, when detached, or when the
        // file for the current type does not exist.
        BaseListResponse<?> response = null;
        if (getActivity() != null && isSelfProfile(currentUser)) {
            File file = new File(AppContext.getContext().getCacheDir(), getCacheFilename());
            if (file != null && file.exists()) {
                // Album rows are deserialized as AlbumInfo lists; TIMELINE and RESOURCE both read
                // FeedInfo lists from the shared timeline file.
                if (profileType == ProfileType.ALBUM) {
                    response = AlbumInfo.loadSerializedList(file, getSimpleName());
                } else {
                    response = FeedInfo.loadSerializedList(file, getSimpleName());
                }
            }
        }
        return response;
    }
    protected boolean isSelf() {
        return isSelf;
    }
    protected void setLoadMoreView(boolean need) {
        listView.showLoadMoreView(need);
    }
    @Override
    protected boolean needPublisher() {
        return Boolean.TRUE;
    }
    @Override
    protected boolean isCacheEnabled() {
        return true;
    }
    /**
     * Skipped when detached or when userId is empty. The own profile calls perform with no id,
     * while any other profile passes userId explicitly.
     */
    private void requestProfile() {
        if (getActivity() != null && !TextUtils.isEmpty(userId)) {
            if (isSelfProfile(currentUser)) {
                new ProfileRequest(getActivity(), getLoaderManager(), new ProfileInfoCallback()).perform();
            } else {
                new ProfileRequest(getActivity(), getLoaderManager(), new ProfileInfoCallback()).perform(userId);
            }
        }
    }
    /**
     * Shows a dialog for choosing between the post-only and the "post and like" timeline mode.
     */
    private void showFeedModeDialog() {
        String[] items = {"不显示喜欢", "显示喜欢"};
        new PapaDialogBuilder(getActivity()).setTitle(R.string.choose).setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both choices scroll to the top first and then reload with clearAndRequest true,
                // which also refetches the profile header through constructAndPerformRequest.
                switch (which) {
                    case 0:
                        ProfileFragment.this.scrollToTop();
                        getTimelineHolder().setPostMode(true);
                        getTimelineHolder().setBasePath("timeline/profile/post");
                        constructAndPerformRequest(true, false);
                        break;
                    case 1:
                        ProfileFragment.this.scrollToTop();
                        getTimelineHolder().setPostMode(false);
                        getTimelineHolder().setBasePath("timeline/profile/postandlike");
                        constructAndPerformRequest(true, false);
                        break;
                    default:
                        break;
                }
            }
        }).create().show();
    }

    /**
     * Opens the options dialog for another user's profile. A successful black-list change there
     * redraws the follow button, and each option's analytics tag is logged against this fragment.
     */
    private void showMoreDialog() {
        ProfileMoreUtils utils = new ProfileMoreUtils(this.getActivity(), getLoaderManager());
        utils.setBlackListListener(new BlackListListener() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                updateOperationButton(userInfo);
            }
        });
        utils.showDialog(currentUser, profileInfo, new ProfileFragment.AnalyticsCallBack() {
            @Override
            public void analytics(String tag) {
                AnalyticsManager.getAnalyticsLogger().logOnClick(ProfileFragment.this, tag);
            }
        });
    }

    /**
     * Handles album changes made on other screens. Each Variables flag is cleared before it is
     * acted on, so a change is applied once even when onResume runs again.
     */
    private void handleAlbumUpdates() {
        boolean needRefresh = false;
        if (Variables.isAlbumCreated()) {
            Variables.setAlbumCreated(false);
            needRefresh = true;
        }
        int deleteIndex = Variables.getAlbumDeleteIndex();
        // A removal applies only with both a non-empty removed marker and a valid index. The row
        // at that index is dropped locally, and the favour-updated flag is raised when that album
        // was favoured.
        if (!TextUtils.isEmpty(Variables.getAlbumRemoved()) && deleteIndex >= 0) {
            Variables.setAlbumRemoved(null);
            Variables.setAlbumDeleteIndex(-1);
            if (getAlbumHolder().getAdapter().removeListItem(deleteIndex).getFavored()) {
                Variables.setAlbumFavorUpdated(true);
            }
            getProfileAdapter().notifyDataSetChanged();
        }

        // A newly created album cannot be inserted locally, so the album holder reloads from the
        // start instead.
        if (needRefresh) {
            getAlbumHolder().constructAndPerformRequest(true);
        }
    }

    private void openProfileSettings() {
        if (getActivity() == null) {
            return;
        }
        // Request code 69 is matched in onActivityResult, which rebinds the header when settings
        // return RESULT_OK.
        FragmentUtils.navigateToInNewActivityForResult(this, new ProfileSettingFragment(), null, 69);
    }

    private void openVerifyPage() {
        Bundle bundle = new Bundle();
        bundle.putString("web_url", "http://app.example/user/verify2/apply");
        bundle.putBoolean("hide_web_title", false);
        bundle.putBoolean("resume_reload", true);
        bundle.putBoolean("show_share_button", true);
        FragmentUtils.navigateToInNewActivity(getActivity(), new CommonWebViewFragment(), bundle);
    }

    /**
     * Builds the two tabs for one indicator and gives each an id; the listener switches the list
     * by tab id rather than by position.
     */
    private void initIndicator(LayoutInflater inflater, ViewPagerIndicator pi) {
        ViewGroup viewPapa = (ViewGroup) inflater.inflate(R.layout.layout_tab_with_seperator, null);
        TextView textPapa = (TextView) viewPapa.findViewById(R.id.text);
        viewPapa.setId(R.id.profile_nav_papa);
        textPapa.setText(R.string.papa);
        ViewGroup viewAlbum = (ViewGroup) inflater.inflate(R.layout.layout_tab_with_seperator, null);
        TextView textAlbum = (TextView) viewAlbum.findViewById(R.id.text);
        viewAlbum.setId(R.id.profile_nav_album);
        textAlbum.setText(R.string.self_album);
        pi.configTitleView(new View[] {viewPapa,
                                       viewAlbum}, initialPage, false);
        pi.setOnPageChangerListener(new ViewPagerIndicator.OnPagerChangeListener() {
            @Override
            public void onPagerChange(View prv, int position) {
                switch (prv.getId()) {
                    case R.id.profile_nav_papa:
                        switchToPost();
                        break;
                    case R.id.profile_nav_album:
                        switchToAlbum();
                        break;
                }
                // Both indicators share this listener, so whichever one the user taps, the other
                // is moved to the same position; the guards leave alone an indicator that is
                // already there.
                if (indicator.getCurrPositon() != position) indicator.setCurrentItem(position);
                if (topIndicator.getCurrPositon() != position) topIndicator.setCurrentItem(position);
            }
        });
        updateTabColors(pi);
    }
    private void initHeaderViews(LayoutInflater inflater, View view) {
        layoutRoot = (ViewGroup) view.findViewById(R.id.layout);
        userBackground = (PaImageView) view.findViewById(R.id.user_background);
        followedLayout = (ViewGroup) view.findViewById(R.id.followed_layout);
        followedLayout.setOnClickListener(this);
        followedCountView = (TextView) view.findViewById(R.id.followed_count);
        followerLayout = (ViewGroup) view.findViewById(R.id.follower_layout);
        followerLayout.setOnClickListener(this);
        followerCountView = (TextView) view.findViewById(R.id.follower_count);
        playCountView = (TextView) view.findViewById(R.id.play_count);
        playCountLayout = (ViewGroup) view.findViewById(R.id.play_count_layout);
        signatureView = (TextView) view.findViewById(R.id.signature);
        usernameView = (TextView) view.findViewById(R.id.username);
        avatarMaskView = (ImageView) view.findViewById(R.id.avatar_mask);
        userAvatarView = (CircleImageView) view.findViewById(R.id.user_avatar);
        sinaVIcon = (ImageView) view.findViewById(R.id.sina_v_icon);
        qqVIcon = (ImageView) view.findViewById(R.id.qq_v_icon);
        papaVIcon = (ImageView) view.findViewById(R.id.papa_v_icon);
        papaVIcon.setOnClickListener(this);
        papaVerifiedInfo = (TextView) view.findViewById(R.id.papa_verified_info);
        papaCountView = (TextView) view.findViewById(R.id.papa_count);
        papaCountLayout = (ViewGroup) view.findViewById(R.id.papa_count_layout);
        operationLayout = (ViewGroup) view.findViewById(R.id.operation_layout);
        operationLayout.setOnClickListener(this);
        operationIcon = (ImageView) view.findViewById(R.id.operation_icon);
        operationButton = (TextView) view.findViewById(R.id.operation_button);
        inboxLayout = (ViewGroup) view.findViewById(R.id.inbox_layout);
        inboxLayout.setOnClickListener(this);
        view.findViewById(R.id.gift_count_layout).setOnClickListener(this);
        headerEndLine = view.findViewById(R.id.header_end_line);

        userBackground.setOnClickListener(this);
        // The follow and black-list button has no use on one's own profile, so it is hidden.
        if (isSelf) {
            operationLayout.setVisibility(View.GONE);
        }
        resumeLayout = (ViewGroup) view.findViewById(R.id.resume_layout);
        resumeText = (TextView) view.findViewById(R.id.resume);
        indicator = (ViewPagerIndicator) view.findViewById(R.id.indicator);
        initIndicator(inflater, indicator);
        startPlayLayout = view.findViewById(R.id.start_play_layout);
        startPlayLayout.setOnClickListener(this);
        startPlayText = (TextView) view.findViewById(R.id.start_play);
        changeModeView = view.findViewById(R.id.change_mode);
        changeModeView.setOnClickListener(this);

        // Avatar and mask scale with screen width: on a 720 px screen the avatar is 720*126/640 =
        // 141 px and the mask 720*132/640 = 148 px after integer division.
        userAvatarView.getLayoutParams().width = userAvatarView.getLayoutParams().height = PapaApplication.getScreenWidth() * 126 / 640;
        avatarMaskView.getLayoutParams().width = avatarMaskView.getLayoutParams().height = PapaApplication.getScreenWidth() * 132 / 640;
        // adapt root layout height
        layoutRoot.getLayoutParams().height = PapaApplication.getScreenWidth();

        ViewGroup.LayoutParams papaLp = papaCountLayout.getLayoutParams();
        ViewGroup.LayoutParams followLp = followedLayout.getLayoutParams();
        ViewGroup.LayoutParams fansLp = followerLayout.getLayoutParams();
        ViewGroup.LayoutParams playLp = playCountLayout.getLayoutParams();

        // adapt layout width, 3 * 2 * middle_margin(当中) + 2 * normal_margin(两边边距)
        int dimenWidth = (PapaApplication.getScreenWidth()
                            - 3 * 2 * ViewUtils.getDimenPx(R.dimen.normal_middle_margin)
                            - 2 * ViewUtils.getDimenPx(R.dimen.normal_margin)) / 4;
        papaLp.width = followLp.width = fansLp.width = playLp.width = dimenWidth;
    }

    private void showAvatarPreview(View view) {
        // The anchor point is the avatar's screen position, minus half of the page root's screen
        // position, plus half of the avatar_l dimension, on each axis.
        int[] imageViewScreenLocation = new int[2];
        pageRootView.getLocationOnScreen(imageViewScreenLocation);
        int[] location = new int[2];
        userAvatarView.getLocationOnScreen(location);
        int imageSize = ViewUtils.getDimenPx(R.dimen.avatar_l) / 2;
        location[0] = location[0] - imageViewScreenLocation[0] / 2 + imageSize;
        location[1] = location[1] - imageViewScreenLocation[1] / 2 + imageSize;
        // The dialog is built once with the bitmap present at that time and then reused;
        // onActivityResult replaces it after the settings screen returns.
        if (avatarPreviewDialog == null) {
            avatarPreviewDialog = new AvatarPreviewDialog(getActivity(), view, userAvatarView.getImageBitmap(), currentUser, handler);
        }
        if (!avatarPreviewDialog.isShowing()) {
            avatarPreviewDialog.show(location, 1);
        }
    }
    /**
     * An empty method string lowers the follower count by one and any other value raises it. For
     * example, 10 followers with an empty string shows 9.
     */
    private void updateFollowerCount(String method) {
        currentUser.setFollowerCount(TextUtils.isEmpty(method) ? currentUser.getFollowerCount() - 1 : currentUser.getFollowerCount() + 1);
        followerCountView.setText(String.valueOf(currentUser.getFollowerCount()));
    }
    /**
     * The selected tab turns red and the other dark gray. The album tab's new_icon shows only
     * after profileInfo reports at least one album.
     */
    private void updateTabColors(ViewPagerIndicator pi) {
        if (getProfileAdapter() == null) {
            return;
        }
        View[] views = pi.getTabViews();
        View viewPapa = views[0];
        View viewAlbum = views[1];
        TextView textPapa = (TextView) viewPapa.findViewById(R.id.text);
        TextView textAlbum = (TextView) viewAlbum.findViewById(R.id.text);
        ImageView imageViewAlbum = (ImageView) viewAlbum.findViewById(R.id.new_icon);
        if (profileType == ProfileType.ALBUM) {
            textPapa.setTextColor(AppContext.getColor(R.color.dark_gray));
            textAlbum.setTextColor(AppContext.getColor(R.color.red));
        } else {
            textPapa.setTextColor(AppContext.getColor(R.color.red));
            textAlbum.setTextColor(AppContext.getColor(R.color.dark_gray));
        }
        if (profileInfo != null && profileInfo.getAlbumCount() > 0) {
            imageViewAlbum.setVisibility(View.VISIBLE);
        } else {
            imageViewAlbum.setVisibility(View.GONE);
        }
    }
    private void openInbox() {
        // Only logged-in users reach the inbox, which is opened with the shown user's id and name;
        // everyone else gets the login screen.
        if (AuthHelper.getInstance().isLogined()) {
            AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_inbox_profile");
            Bundle bundle = new Bundle();
            bundle.putString("me.papa.fragment.InboxFragment.EXTRA_USER_ID", currentUser.getId());
            bundle.putString("me.papa.fragment.InboxFragment.EXTRA_USER_NAME", currentUser.getName());
            FragmentUtils.navigateToInNewActivity(getActivity(), new InboxFragment(), bundle);
        } else if (getActivity() != null) {
            LoginRegisterActivity.showUp(getActivity());
        }
    }
    private void openGifts() {
        Bundle bundle = new Bundle();
        bundle.putInt("GiftFragment.ARGUMENTS_KEY_EXTRA_TYPE", 1);
        bundle.putString("GiftFragment.ARGUMENTS_KEY_EXTRA_ID", getUserId());
        bundle.putInt("GiftFragment.ARGUMENTS_KEY_EXTRA_POSITION", 1);
        FragmentUtils.navigateToInNewActivity(getActivity(), new GiftHolderFragment(), bundle);
    }
    /**
     * Any exception while navigating is printed and swallowed, so a failed open leaves the profile
     * as it is.
     */
    private void openFollowingList() {
        try {
            Bundle bundle = new Bundle();
            bundle.putString(ARGUMENTS_KEY_EXTRA_USER_ID, getUserId());
            FragmentUtils.navigateToInNewActivity(getActivity(), new FollowFragment(), bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void openFollowerList() {
        try {
            Bundle bundle = new Bundle();
            bundle.putString(ARGUMENTS_KEY_EXTRA_USER_ID, getUserId());
            FragmentUtils.navigateToInNewActivity(getActivity(), new FollowerFragment(), bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Anonymous users are sent to login. For the own profile or a null user nothing happens, and a
     * blocked user's button unblocks instead of following.
     */
    private void toggleFollow() {
        if (!AuthHelper.getInstance().isLogined()) {
            LoginRegisterActivity.showUp(getActivity());
            return;
        }
        if (!isSelf && currentUser != null) {
            if (currentUser.getBlocking()) {
                toggleBlacklist(currentUser);
            } else {
                AnalyticsManager.getAnalyticsLogger().logOnClick(this, currentUser.getFollowed() ? "c_profile_unfollow" : "c_profile_follow");
                // getApiPath reads the followed state when the request builds its path: a followed
                // user gets relation/delete, any other user gets relation. FollowCallback flips
                // the state only after success.
                new FollowRequest(getActivity(), getLoaderManager(), new FollowCallback()) {
                    @Override
                    protected final String getApiPath() {
                        return currentUser.getFollowed() ? "relation/delete" : "relation";
                    }
                }.perform(userId);
                // The follow-refresh flag is raised right away, before the response arrives.
                Variables.setFollowNeedRefresh(true);
            }
        }
    }
    /**
     * Re-selecting the album tab does nothing, so it neither resets the holder nor logs a second
     * click.
     */
    private void switchToAlbum() {
        if (profileType != ProfileType.ALBUM) {
            profileType = ProfileType.ALBUM;
            resetAdapter();
            AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_profile_nav_album");
        }
    }
    /**
     * Any post-side type counts as already selected. Otherwise the post tab becomes RESOURCE for
     * resource users and TIMELINE for the rest, and pending removals are applied before the click
     * is logged.
     */
    protected void switchToPost() {
        if (profileType == ProfileType.TIMELINE || profileType == ProfileType.RESOURCE) {
            return;
        }
        if (!hasResourceProfile()) {
            profileType = ProfileType.TIMELINE;
            resetAdapter();
        } else {
            profileType = ProfileType.RESOURCE;
            resetAdapter();
        }
        updateRemovedView();
        AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_profile_nav_post");
    }
    /**
     * A holder created by one of these getters, for example through getProfileAdapter, skips the
     * first-visit branch in resetAdapter. Its initial request then comes from onCacheLoaded,
     * because needInitialRequest is still true.
     */
    private ProfileTimelineHolder getTimelineHolder() {
        if (timelineHolder == null) {
            timelineHolder = new ProfileTimelineHolder(getActivity(), ProfileFragment.this);
        }
        return timelineHolder;
    }
    private ProfileResourceHolder getResourceHolder() {
        if (resourceHolder == null) {
            resourceHolder = new ProfileResourceHolder(getActivity(), ProfileFragment.this);
        }
        return resourceHolder;
    }
    private ProfileAlbumHolder getAlbumHolder() {
        if (albumHolder == null) {
            albumHolder = new ProfileAlbumHolder(getActivity(), ProfileFragment.this);
        }
        return albumHolder;
    }
    /**
     * Returns null only when profileType is null; each other case creates its holder if needed.
     */
    private AbstractAdapter getCurrentAdapter() {
        AbstractAdapter adapter = null;
        switch (profileType) {
            case TIMELINE:
                adapter = getTimelineHolder().getAdapter();
                break;
            case RESOURCE:
                adapter = getResourceHolder().getAdapter();
                break;
            case ALBUM:
                adapter = getAlbumHolder().getAdapter();
                break;
        }
        return adapter;
    }
    @Override
    public String getCacheFilename() {
        String cacheName = null;
        switch (profileType) {
            case TIMELINE:
            case RESOURCE:
                cacheName = CACHED_TIMELINE_FILENAME;
                break;
            case ALBUM:
                cacheName = CACHED_ALBUM_FILENAME;
                break;
        }
        return cacheName;
    }
    @Override
    protected AbstractAdapter getAdapter() {
        return getProfileAdapter();
    }
    public PullToRefreshListView getListView() {
        return listView;
    }
    /**
     * Positive once the header's indicator has scrolled above the top of the page root. For
     * example, a page root at y=100 and an indicator at y=60 give 40.
     */
    public int getScrollDistance() {
        int[] contentLocation = new int[2];
        pageRootView.getLocationOnScreen(contentLocation);
        int[] tabLocation = new int[2];
        indicator.getLocationOnScreen(tabLocation);
        return contentLocation[1] - tabLocation[1];
    }
    /**
     * Screen height less two action bars and the status bar; for example, 1280 - 2*96 - 50 = 1038
     * px. This caps the footer height.
     */
    private int getAvailableHeight() {
        return PapaApplication.getScreenHeight() - 2 * ViewUtils.getActionbarHeight() - ViewUtils.getStatusHeight();
    }
    /**
     * Space from the header's end line to the bottom of the screen, used to stretch the footer so
     * a short list still fills the page.
     */
    private int getListBottomSpace() {
        int result = 0;
        if (headerEndLine == null) {
            return result;
        }
        int[] locationOnUs = new int[2];
        headerEndLine.getLocationOnScreen(locationOnUs);;
        result = PapaApplication.getScreenHeight() - locationOnUs[1];
        // On the album tab, one action bar height is added when the post side, resource or
        // timeline, already has rows.
        if (profileType == ProfileType.ALBUM) {
            if (hasResourceProfile()) {
                if (!getResourceHolder().getAdapter().isEmpty()) {
                    result += ViewUtils.getActionbarHeight();
                }
            } else {
                if (!getTimelineHolder().getAdapter().isEmpty()) {
                    result += ViewUtils.getActionbarHeight();
                }
            }
        }
        // Before layout the end line sits at y=0, and a line below the screen gives a negative
        // result; both, like an unknown screen height, yield 0.
        if (PapaApplication.getScreenHeight() <= 0
            || locationOnUs[1] <= 0
            || result <= 0) {
            result = 0;
        }
        return result;
    }
    private void updatePlayButton() {
        // The button shows stop only while the player is playing and this user's id is the playing
        // tag; a paused list or another list shows start.
        if (playListManager.isPlayingTag(userId) && audioPlayer.isPlaying()) {
            startPlayText.setText(R.string.stop_play);
            startPlayText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.stop_play_bg, 0, 0, 0);
        } else {
            startPlayText.setText(R.string.start_play);
            startPlayText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.start_play_bg, 0, 0, 0);
        }
    }
    private String getUserName() {
        return currentUser != null && !TextUtils.isEmpty(currentUser.getName()) ? currentUser.getName() : "";
    }
    private void onPlayButtonClick() {
        // Only the TIMELINE tab plays from this button; RESOURCE starts playback from the resume
        // layout set up in updateResourceView.
        if (profileType == ProfileType.TIMELINE) {
            togglePlayback();
            AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_play_list");
        }
    }
    private void togglePlayback() {
        // A playing list for this user is stopped and reset. Otherwise the player's pid is set,
        // and an empty list returns before the preview and play lists are cleared or the button is
        // updated.
        if (playListManager.isPlayingTag(userId) && audioPlayer.isPlaying()) {
            playListManager.setPlayingTag(false, null);
            audioPlayer.forceStopAudio(true);
            audioPlayer.reset();
        } else {
            audioPlayer.setCurrentPid(getSimpleName());
            if (getProfileAdapter().isEmpty()) {
                return;
            }
            previewListManager.clear();
            playListManager.clear();
            playListManager.setTag(userId);
            // The preview list is rebuilt from position 0 as a timeline source, then copied into
            // the play list before playback starts.
            createPreviewList(FromType.FROM_TIMELINE.getValue(), 0, null);
            fillPlayList();
            playListManager.setPlaying(true);
            audioPlayer.playPlayList(true);
        }
        updatePlayButton();
    }
    /**
     * The name line uses the user passed in, while the registration time is read from currentUser.
     */
    private void bindFooter(UserInfo user) {
        if (user == null || getActivity() == null) {
            return;
        }
        footerUserNameView.setText(AppContext.getString(R.string.join_papa, user.getName()));
        footerRegisterTimeView.setText(Utils.getFooterTimeString(currentUser.getRegisterTime()));
    }
    private void bindUserInfo(UserInfo user) {
        if (user == null || getActivity() == null) {
            return;
        }
        // For an unverified user the badge and info are hidden only on the own profile; elsewhere
        // their visibility is left as it was. The verify text is built from currentUser.
        if (user.getVerified()) {
            papaVIcon.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(user.getVerifyInfo())) {
                papaVerifiedInfo.setVisibility(View.VISIBLE);
                papaVerifiedInfo.setText(AppContext.getString(R.string.profile_papa_account_verified_info) + currentUser.getVerifyInfo());
            }
        } else if (isSelf) {
            papaVIcon.setVisibility(View.GONE);
            papaVerifiedInfo.setVisibility(View.GONE);
        }
        followedCountView.setText(String.valueOf(user.getFollowingCount()));
        followerCountView.setText(String.valueOf(user.getFollowerCount()));
        playCountView.setText(NumberUtils.formatTenthousand(user.getTotalPlayedCount()));
        WeiboInfo weiboInfo = user.getSinaWeiboInfo();
        QQInfo qqWeiboInfo = user.getQQInfo();
        if (weiboInfo != null && weiboInfo.getVerified()) {
            sinaVIcon.setVisibility(View.VISIBLE);
        } else {
            sinaVIcon.setVisibility(View.GONE);
        }
        if (qqWeiboInfo != null && qqWeiboInfo.getVerified()) {
            qqVIcon.setVisibility(View.VISIBLE);
        } else {
            qqVIcon.setVisibility(View.GONE);
        }
        // The post count comes from profileInfo, so it reads 0 until the profile request succeeds.
        papaCountView.setText(String.valueOf(profileInfo == null ? 0 : profileInfo.getPostCount()));
        usernameView.setText(getUserName());
        if (!TextUtils.isEmpty(user.getSignature())) {
            signatureView.setVisibility(View.VISIBLE);
            signatureView.setText(user.getSignature());
        } else {
            signatureView.setVisibility(View.GONE);
        }
        // load background
        String bgUrl = user.normalBackground();
        // An empty background URL leaves the current background untouched. An empty mid-size
        // avatar URL skips the avatar update, and when present the large avatar is loaded with the
        // small one passed as the extra URL.
        if (!TextUtils.isEmpty(bgUrl)) {
            userBackground.setOriginalDrawable(new ColorDrawable(AppContext.getColor(R.color.transparent)));
            userBackground.setUrl(bgUrl);
        }
        if (!TextUtils.isEmpty(user.avatarMid())) {
            userAvatarView.setUrl(user.avatarLarge(), new String[] {user.avatarSmall()});
        }
        // The avatar becomes clickable only once a user has been bound; the header setup does not
        // register it.
        userAvatarView.setOnClickListener(this);
        updateOperationButton(user);
    }
    /**
     * Adds the user to or removes the user from the black list.
     */
    private void toggleBlacklist(final UserInfo user) {
        if (user == null || TextUtils.isEmpty(user.getId())) {
            return;
        }
        // The second argument is the desired state: true asks to add the user to the black list,
        // false to remove them.
        new BlackListRequest(getActivity(), getLoaderManager(), new AbstractApiCallbacks<Meta>() {

            @Override
            public void onRequestStart() {
            }

            @Override
            public void onRequestFinished() {
            }

            @Override
            protected void onError(ApiResponse<Meta> response) {
                super.onError(response);
                // On failure the toast depends on the unchanged blocking flag: a blocked user gets
                // the remove-failed text, any other user the add-failed text.
                if (user.getBlocking()) {
                    Toaster.toastShort(R.string.remove_from_black_list_fail);
                } else {
                    Toaster.toastShort(R.string.add_to_black_list_fail);
                }
            }

            @Override
            protected void onSuccess(Meta result) {
                // After a change, both follow flags are cleared and the stored copy in UserStore
                // is replaced. The new blocking value is the inverse of currentUser's flag.
                boolean wasFollowed = user.getFollowed();
                user.setBlocking(!currentUser.getBlocking());
                user.setFollowed(Boolean.FALSE);
                user.setFollowedMe(Boolean.FALSE);
                updateOperationButton(user);
                UserStore.getInstance().put(user.getId(), user);
                if (user.getBlocking()) {
                    Toaster.toastShort(R.string.add_to_black_list_ok);
                    // Blocking a user who was followed lowers the logged-in user's following count
                    // by one.
                    if (wasFollowed) {
                        AuthHelper.getInstance().getCurrentUser().setFollowingCount(AuthHelper.getInstance().getCurrentUser().getFollowingCount() - 1);
                    }
                } else {
                    Toaster.toastShort(R.string.remove_from_black_list_ok);
                }
            }
        }).perform(user.getId(), !user.getBlocking());
    }
    /**
     * follow button status:
     * 1. blacking status -> 移出黑名单;
     * 2. follow each other;
     * 3. followed, but him not follow me;
     * 4. not follow and not followed
     */
    private void updateOperationButton(UserInfo user) {
        // Blocking is checked first, so a blocked user shows the remove-from-black-list text even
        // when the follow flags are still true.
        if (user.getBlocking()) {
            // 1 -> blocked
            operationIcon.setVisibility(View.GONE);
            operationButton.setText(R.string.remove_black_list);
        } else if (user.getFollowed() && user.getFollowedMe()) {
            // 2 -> follow each other
            operationIcon.setVisibility(View.VISIBLE);
            operationButton.setText(R.string.follow_each);
            operationIcon.setImageResource(R.drawable.profile_follow_each_other);
        } else if (user.getFollowed() && !user.getFollowedMe()) {
            // 3 -> followed
            operationIcon.setVisibility(View.VISIBLE);
            operationButton.setText(R.string.followed);
            operationIcon.setImageResource(R.drawable.profile_followed_icon);
        } else {
            // 4 -> not followed
            operationIcon.setVisibility(View.VISIBLE);
            operationButton.setText(R.string.follow);
            operationIcon.setImageResource(R.drawable.profile_follow_icon);
        }
    }
    /**
     * The user is stored in UserStore before navigation, so onCreate of the new fragment can read
     * it by id and draw the header before the network answers.
     */
    public static void show(Activity context, UserInfo user) {
        try {
            UserStore.getInstance().put(user.getId(), user);
            Bundle bundle = new Bundle();
            bundle.putString(ProfileFragment.ARGUMENTS_KEY_EXTRA_USER_ID, user.getId());
            FragmentUtils.navigateToInNewActivity(context, new ProfileFragment(), bundle);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
    private boolean hasResourceProfile() {
        return currentUser != null && currentUser.isResourceUser();
    }
    /**
     * Used in onResume so counts changed on other screens show on return; each view may still be
     * null before the header exists.
     */
    private void refreshCounts() {
        if (currentUser == null) {
            return;
        }
        if (followedCountView != null) {
            followedCountView.setText(String.valueOf(currentUser.getFollowingCount()));
        }
        if (followerCountView != null) {
            followerCountView.setText(String.valueOf(currentUser.getFollowerCount()));
        }
    }
    @Override
    protected void onCacheLoaded(DiskCache cache) {
        // A valid cache replaces the rows. Album and resource rows go through ProfileAdapter,
        // while timeline feeds go to the timeline adapter's addFeedItem. The cursor and has-more
        // flag are then restored into the current holder.
        if (isCacheValid(cache)) {
            getProfileAdapter().clearItem();
            if (profileType == ProfileType.ALBUM) {
                List albumInfos = cache.getResponse().getLooseListResponse().getList();
                getProfileAdapter().addItem(albumInfos);
            } else if (profileType == ProfileType.TIMELINE) {
                List feedInfos = cache.getResponse().getLooseListResponse().getList();
                getTimelineHolder().getAdapter().addFeedItem(feedInfos);
            } else {
                List feedInfos = cache.getResponse().getLooseListResponse().getList();
                getProfileAdapter().addItem(feedInfos);
            }
            setNextCursorId(cache.getResponse().getLooseListResponse().getNextCursorId());
            setNeedLoadMore(cache.getResponse().getLooseListResponse().getHasMore());
            getCurrentAdapter().notifyDataSetChanged();
            getProfileAdapter().notifyDataSetChanged();
            onCacheApplied();
        }
        // The network request runs after the cache whether or not the cache was valid, unless
        // resetAdapter has already started one.
        if (needInitialRequest) {
            constructAndPerformRequest(true, false);
        }
    }
    @Override
    protected void constructAndPerformRequest(boolean clearAndRequest, boolean scrollToTopWhenFinish) {
        // Nothing is requested without a user id. A clearing request also refetches profile info,
        // so header counts stay in step with the list.
        if (!TextUtils.isEmpty(getUserId())) {
            if (clearAndRequest) {
                requestProfile();
            }
            if (profileType == ProfileType.TIMELINE) {
                getTimelineHolder().constructAndPerformRequest(clearAndRequest, needReverse);
            } else if (profileType == ProfileType.RESOURCE) {
                getResourceHolder().constructAndPerformRequest(clearAndRequest, needReverse);
            } else if (profileType == ProfileType.ALBUM) {
                getAlbumHolder().constructAndPerformRequest(clearAndRequest);
            }
        }
    }
    @Override
    protected void fillPlayList() {
        playListManager.fillWithPreviewList();
        PreloadService.savePlayListService();
    }
    /**
     * The header is bound at once with currentUser from onCreate, which may be the UserStore copy,
     * until ProfileInfoCallback replaces it.
     */
    @Override
    protected void addHeader(LayoutInflater inflater) {
        if (listView != null) {
            headerView = (ViewGroup) inflater.inflate(R.layout.layout_profile_header, null, Boolean.FALSE);
            listView.addHeaderView(headerView, null, Boolean.FALSE);

            initHeaderViews(inflater, headerView);
            bindUserInfo(currentUser);
        }
    }
    /**
     * The footer starts hidden and is populated with the user's name and join time for the later
     * states.
     */
    @Override
    protected void addFooter(LayoutInflater inflater) {
        if (listView != null) {
            footerView = (ViewGroup) inflater.inflate(R.layout.layout_profile_footer, null);
            listView.addFooterView(footerView, null, false);

            footerUserNameView = (TextView) footerView.findViewById(R.id.feed_footer_user_name);
            footerRegisterTimeView = (TextView) footerView.findViewById(R.id.feed_footer_register_time);
            footerProgressBar = (ProgressBar) footerView.findViewById(R.id.footer_progressbar);
            footerNoResultView = (TextView) footerView.findViewById(R.id.no_result);

            updateFooter(FOOTER_HIDE_ALL);
            bindFooter(currentUser);
        }
    }

    public void updateFooter(int status) {
        // Footer height is the larger of the normal height and the remaining screen space, capped
        // by the available height. For example, normal 60, space 400 and available 1038 give 400.
        int normalHeight = ViewUtils.getDimenPx(R.dimen.footer_normal_height);
        int marginBottom = getListBottomSpace();
        int height = Math.min(getAvailableHeight(), Math.max(normalHeight, marginBottom));
        switch (status) {
            case FOOTER_SHOW_DEFAULT_LOADING:
                break;
            case FOOTER_SHOW_CUSTOM_HEIGHT_LOADING:
                footerView.setVisibility(View.VISIBLE);
                if (footerView.getLayoutParams() != null) {
                    footerView.getLayoutParams().height = height;
                    footerView.requestLayout();
                }
                footerProgressBar.setVisibility(View.VISIBLE);
                footerNoResultView.setVisibility(View.GONE);
                setLoadMoreView(false);
                break;
            case FOOTER_HIDE_ALL:
                footerView.setVisibility(View.GONE);
                if (footerView.getLayoutParams() != null) {
                    footerView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    footerView.requestLayout();
                }
                footerRegisterTimeView.setVisibility(View.GONE);
                footerUserNameView.setVisibility(View.GONE);
                footerProgressBar.setVisibility(View.GONE);
                footerNoResultView.setVisibility(View.GONE);
                // Hiding everything hands the bottom back to the list's own load-more view
                // whenever the current holder has more pages.
                setLoadMoreView(isNeedLoadMore());
                break;
            case FOOTER_SHOW_USER_INFO:
                footerView.setVisibility(View.VISIBLE);
                // The user-info footer resets to wrap-content only when the current adapter has
                // more than 4 rows; shorter lists keep the height set earlier.
                if (getCurrentAdapter().getCount() > 4 && footerView.getLayoutParams() != null) {
                    footerView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    footerView.requestLayout();
                }
                footerRegisterTimeView.setVisibility(View.VISIBLE);
                footerUserNameView.setVisibility(View.VISIBLE);
                footerProgressBar.setVisibility(View.GONE);
                footerNoResultView.setVisibility(View.GONE);
                setLoadMoreView(false);
                break;
            case FOOTER_SHOW_TIMELINE_NO_RESULT:
                footerView.setVisibility(View.VISIBLE);
                if (footerView.getLayoutParams() != null) {
                    footerView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    footerView.requestLayout();
                }
                footerRegisterTimeView.setVisibility(View.VISIBLE);
                footerUserNameView.setVisibility(View.VISIBLE);
                footerProgressBar.setVisibility(View.GONE);
                footerNoResultView.setVisibility(View.VISIBLE);
                setLoadMoreView(false);
                break;
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_single_holder;
    }
    @Override
    public boolean isNeedCreatePlayList() {
        return true;
    }
    public String getUserId() {
        return userId;
    }
    /**
     * Built once and cached; it includes userId, so each profile gets its own player pid, preview
     * list owner and cache key. A null userId at the first call is fixed in as the text null.
     */
    @Override
    public String getSimpleName() {
        if (TextUtils.isEmpty(simpleName)) {
            simpleName = getClass().getSimpleName() + "_" + userId;
        }
        return simpleName;
    }
    @Override
    public void onResetPlayList() {
        if (startPlayLayout != null) {
            updatePlayButton();
        }
    }
    public void showBackgroundDialog() {
        new PapaDialogBuilder(getActivity()).setTitle(R.string.profiles_change_background).setIconItems(
            PapaDialogBuilder.choosePicItem(),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Items 0 and 1 pass two distinct request codes to avatarHelper, separate from
                    // the codes the avatar dialog below uses.
                    switch (which) {
                        case 0: avatarHelper.show(24); break;
                        case 1: avatarHelper.show(25); break;
                    }
                }
            }).create()
            .show();
    }
    public void showChangeAvatarDialog() {
        new PapaDialogBuilder(getActivity()).setTitle(R.string.profiles_change_avatar_title).setIconItems(
            PapaDialogBuilder.choosePicItem(),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0: avatarHelper.show(21); break;
                        case 1: avatarHelper.show(22); break;
                    }
                }
            }).create()
            .show();
    }

    /**
     * Replaces currentUser with the logged-in user and rebinds header and footer; registered only
     * between onResume and onPause.
     */
    private BroadcastReceiver userUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // refresh self
            currentUser = AuthHelper.getInstance().getCurrentUser();
            bindUserInfo(currentUser);
            bindFooter(currentUser);
        }
    };
    @Override
    public void onClick(View v) {
        // Clicks arriving while detached are ignored, since every branch opens UI that needs the
        // activity.
        if (getActivity() == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.papa_v_icon:
                openVerifyPage();
                break;
            case R.id.actionbar_compose:
                AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_more");
                if (isSelf) {
                    openProfileSettings();
                } else {
                    showMoreDialog();
                }
                break;
            case R.id.operation_layout:
                toggleFollow();
                break;
            case R.id.user_avatar:
                showAvatarPreview(v);
                break;
            case R.id.user_background:
                // The background picker opens only on the own profile; on others the tap does
                // nothing.
                if (isSelfProfile(currentUser)) {
                    showBackgroundDialog();
                }
                break;
            case R.id.followed_layout:
                openFollowingList();
                break;
            case R.id.follower_layout:
                openFollowerList();
                break;
            case R.id.gift_count_layout:
                openGifts();
                break;
            case R.id.inbox_layout:
                openInbox();
                break;
            case R.id.change_mode:
                showFeedModeDialog();
                break;
            case R.id.actionbar_transparent_back:
                AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_back");
                getActivity().onBackPressed();
                break;
            case R.id.start_play_layout:
                // The layout stays tappable while its text is hidden, so playback starts only when
                // the play text is visible.
                if (startPlayText.getVisibility() == View.VISIBLE) {
                    onPlayButtonClick();
                }
                break;
        }
    }
    protected void refreshAdapter() {
        getProfileAdapter().notifyDataSetChanged();
    }
    /**
     * Pull-to-refresh and the sidebar refresh in onResume both reload the album holder from the
     * start.
     */
    @Override
    public void onRefresh() {
        getAlbumHolder().constructAndPerformRequest(true);
    }

    public void onRefreshComplete() {
        listView.onRefreshComplete();
    }
    /** The controller's progress reaches onProgress, which moves the playing row's bar. */
    @Override
    protected boolean needProcessListener() {
        return true;
    }

    @Override
    public BindSeekBarListener getSeekBarListener() {
        return new BindSeekBarListener() {
            @Override
            public void bind(ProgressBar progressBar) {
                progressBindHelper.bindAdapterSeekBar(progressBar);
            }
        };
    }
    @Override
    public void onProgress(final AudioInfo audioInfo, final int audioProgress) {
        // Progress is posted through the handler so the bar is moved on the handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressBindHelper.onProgress(audioInfo, audioProgress);
            }
        });
    }
    /**
     * Builds the preview list that playback walks. Only a TIMELINE type with an existing timeline
     * holder, or a RESOURCE type with an existing ProfileAdapter, does anything. For FROM_LIKE,
     * the list is the likes of the feed at position. The like whose index equals position takes
     * its "from" from tagPostInfo. Otherwise every resource post, or on the timeline every
     * TYPE_POST row, becomes an entry marked "profile", and its list index is its place in the
     * new list, not its row in the adapter.
     */
    @Override
    protected void createPreviewList(int from, int position, PostInfo tagPostInfo) {
        // The && operators bind tighter than ||: the branch runs for TIMELINE with a timeline
        // holder, or for RESOURCE with a ProfileAdapter.
        if (profileType == ProfileType.TIMELINE && timelineHolder != null
            || profileType == ProfileType.RESOURCE && profileAdapter != null) {
            if (from == FromType.FROM_LIKE.getValue()) {
                ModeHolder modeHolder = getTimelineHolder().getAdapter().getItem(position);
                if (modeHolder != null && modeHolder.getType() == TimelineAdapter.ViewType.TYPE_LIKES.getValue()) {
                    List<PostInfo> postInfos = ((FeedInfo) modeHolder.getObject()).getLikes();
                    if (!CollectionUtils.isEmpty(postInfos)) {
                        PostList postList = new PostList();
                        for (int i = 0; i < postInfos.size(); i++) {
                            PostInfo postInfo = postInfos.get(i);
                            // The position of the tapped row is compared with each like's index i,
                            // so only a like whose index equals that number takes the tag's
                            // source.
                            if (position == i && tagPostInfo != null) {
                                postInfo.setFrom(tagPostInfo.getFrom());
                            }
                            postList.add(postInfo);
                        }
                        previewListManager.setPid(getSimpleName());
                        previewListManager.setPreviewList(postList);
                    }
                }
            } else if (profileType == ProfileType.RESOURCE) {
                List<FeedInfo> feedInfos = getCurrentAdapter().getList();
                if (!CollectionUtils.isEmpty(feedInfos)) {
                    PostList postList = new PostList();
                    for (FeedInfo feedInfo : feedInfos) {
                        PostInfo postInfo = feedInfo.getPost();
                        postInfo.setFrom("profile");
                        // Indexes are taken before each add, so they run 0, 1, 2 across the new
                        // list whatever the adapter rows were.
                        postInfo.setListIndex(postList.size());
                        postList.add(postInfo);
                    }
                    previewListManager.setPid(getSimpleName());
                    previewListManager.setPreviewList(postList);
                }
            } else {
                List<ModeHolder> postInfos = getTimelineHolder().getAdapter().getList();
                if (!CollectionUtils.isEmpty(postInfos)) {
                    PostList postList = new PostList();
                    for (ModeHolder modeHolder : postInfos) {
                        // Only post rows become playable; other timeline rows are skipped without
                        // using up an index.
                        if (modeHolder.getType() == TimelineAdapter.ViewType.TYPE_POST.getValue()) {
                            if (modeHolder.getObject() != null) {
                                PostInfo postInfo = ((FeedInfo) modeHolder.getObject()).getPost();
                                postInfo.setFrom("profile");
                                postInfo.setListIndex(postList.size());
                                postList.add(postInfo);
                            }
                        }
                    }
                    previewListManager.setPid(getSimpleName());
                    previewListManager.setPreviewList(postList);
                }
            }
        }
    }
    public boolean getNeedReverse() {
        return needReverse;
    }
    /**
     * Each paging call is forwarded to the holder of the current type, so every tab keeps its own
     * cursor and load-more flag.
     */
    @Override
    public boolean isNeedLoadMore() {
        return profileType == ProfileType.RESOURCE ? getResourceHolder().isNeedLoadMore() :
               profileType == ProfileType.TIMELINE ? getTimelineHolder().isNeedLoadMore() :
               profileType == ProfileType.ALBUM ? getAlbumHolder().isNeedLoadMore() : false;
    }
    /**
     * True when the last visible position is at or beyond the current adapter's last row. With 10
     * rows, position 9 is the end; an empty adapter gives -1, so any position counts.
     */
    public boolean isReachEnd() {
        int count = getCurrentAdapter().getCount();
        return listView.getRefreshableView().getLastVisiblePosition() >= count - 1;
    }
    @Override
    public void setNeedLoadMore(boolean needLoadMore) {
        if (profileType == ProfileType.RESOURCE) {
            getResourceHolder().setNeedLoadMore(needLoadMore);
        } else if (profileType == ProfileType.TIMELINE) {
            getTimelineHolder().setNeedLoadMore(needLoadMore);
        } else if (profileType == ProfileType.ALBUM) {
            getAlbumHolder().setNeedLoadMore(needLoadMore);
        }
    }
    @Override
    public String getNextCursorId() {
        return profileType == ProfileType.RESOURCE ? getResourceHolder().getNextCursorId() :
               profileType == ProfileType.TIMELINE ? getTimelineHolder().getNextCursorId() :
               profileType == ProfileType.ALBUM ? getAlbumHolder().getNextCursorId() : null;
    }
    @Override
    public void setNextCursorId(String nextCursorId) {
        if (profileType == ProfileType.RESOURCE) {
            getResourceHolder().setNextCursorId(nextCursorId);
        } else if (profileType == ProfileType.TIMELINE) {
            getTimelineHolder().setNextCursorId(nextCursorId);
        } else if (profileType == ProfileType.ALBUM) {
            getAlbumHolder().setNextCursorId(nextCursorId);
        }
    }
    protected void updateResourceView() {
        if (profileType == ProfileType.RESOURCE) {
            // Without a resource holder, resetAdapter creates one and the method runs once more;
            // the second pass finds the holder and takes the other branch.
            if (resourceHolder == null) {
                resetAdapter();
                updateResourceView();
            } else {
                startPlayLayout.setVisibility(View.GONE);
                int itemsCount = getCurrentAdapter().getCount();
                // The resume bar shows only when the resource list has rows. A stored stay-tuned
                // record for this user makes it a continue button; otherwise it starts playback.
                resumeLayout.setVisibility(itemsCount > 0 ? View.VISIBLE : View.GONE);
                if (MySqlLiteDataBase.getInstance().isContainStanyTunedByUserId(userId)) {
                    resumeText.setText(R.string.continue_play);
                    resumeLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            StayTunedFragment.show(ProfileFragment.this.getActivity(), userId, null);
                        }
                    });
                } else {
                    resumeText.setText(R.string.start_play);
                    resumeLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!ProfileFragment.this.getCurrentAdapter().isEmpty() && getActivity() != null) {
                                togglePlayback();
                                // The play-list page opens 400 ms after playback starts rather
                                // than at once.
                                handler.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        playListManager.gotoCurrentPlayListPage(ProfileFragment.this.getActivity());
                                    }
                                }, 400);
                            }
                        }
                    });
                }
            }
        } else if (profileType == ProfileType.TIMELINE) {
            // play layout hidden for an empty timeline outside post mode; play text only when a post exists
            startPlayLayout.setVisibility(getTimelineHolder().getAdapter().isEmpty() && !getTimelineHolder().isPostMode() ? View.GONE : View.VISIBLE);
            // The play text needs at least one post row, even when the layout itself is shown.
            startPlayText.setVisibility(!getTimelineHolder().getAdapter().hasPost() ? View.GONE : View.VISIBLE);
        } else {
            startPlayLayout.setVisibility(View.GONE);
        }
    }
    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // The sticky top tabs appear once the header's indicator has scrolled to within one action
        // bar of the page root top. A distance of -96 with a 96 px action bar gives 0, so they
        // stay hidden.
        if (getScrollDistance() + ViewUtils.getActionbarHeight() > 0 ) {
            topIndicator.setVisibility(View.VISIBLE);
        } else {
            topIndicator.setVisibility(View.GONE);
        }
    }
    @Override
    public void refreshView(AudioInfo audioInfo) {
        super.refreshView(audioInfo);
        updatePlayButton();
    }
    public interface AnalyticsCallBack {
        public void analytics(String tag);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // pageName takes the base class name, not the userId-suffixed name that getSimpleName in
        // this class builds.
        pageName = super.getSimpleName();
        Variables.setSidebarUpdated(false);
        Bundle bundle = getArguments();
        // Without a user id argument the page is the own profile. With one, isSelf is set only
        // when someone is logged in, by comparing ids.
        if (bundle == null || !bundle.containsKey(ARGUMENTS_KEY_EXTRA_USER_ID)) {
            isSelf = Boolean.TRUE;
        } else {
            userId = getArguments().getString(ARGUMENTS_KEY_EXTRA_USER_ID);
            UserInfo userInfo = AuthHelper.getInstance().getCurrentUser();
            if (userInfo != null) {
                isSelf = StringUtils.equals(userId, userInfo.getId());
            }
        }
        if (isSelf) {
            currentUser = AuthHelper.getInstance().getCurrentUser();
            if (currentUser != null) {
                userId = currentUser.getId();
            }
        } else if (!TextUtils.isEmpty(userId)) {
            currentUser = UserStore.getInstance().get(userId);
        }
        // profileType must be fixed before super.onCreate, because getLoaderId and
        // getCacheFilename depend on it. The tab argument can override it, and an unknown page
        // value keeps the default.
        profileType = hasResourceProfile() ? ProfileType.RESOURCE : ProfileType.TIMELINE;
        if (bundle != null) {
            initialPage = bundle.getInt(ARGUMENTS_KEY_EXTRA_CURRENT_PAGE, PAGE_POST);
            switch (initialPage) {
                case PAGE_POST:
                    profileType = hasResourceProfile() ? ProfileType.RESOURCE : ProfileType.TIMELINE;
                    break;
                case PAGE_FAVOR:
                    profileType = ProfileType.ALBUM;
                    break;
            }
        }

        super.onCreate(savedInstanceState);

        avatarHelper = new AvatarHelper(this, savedInstanceState);
        // Needs the userId resolved above; for the own profile that is the logged-in user's id.
        needReverse = AuthHelper.getInstance().getReverseMap().hasProfilePost(userId);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResource(), container, false);

        // listView must be assigned before super.onCreateView, because addHeader and addFooter
        // do nothing while it is null.
        pageRootView = (ViewGroup) view.findViewById(R.id.page_root);
        listView = (PullToRefreshListView) view.findViewById(R.id.list);
        super.onCreateView(inflater, container, savedInstanceState);
        backButton = view.findViewById(R.id.actionbar_transparent_back);
        backButton.setOnClickListener(this);
        // The top indicator is built after super.onCreateView, which has already built the header
        // indicator through addHeader.
        topIndicator = (ViewPagerIndicator) view.findViewById(R.id.indicator_top);
        initIndicator(inflater, topIndicator);
        return view;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // avatarHelper and the publisher see every result first; only request code 69 with
        // RESULT_OK reloads the user and rebuilds the preview dialog with the new avatar bitmap.
        avatarHelper.onActivityResult(requestCode, resultCode, data);
        if (needPublisher()) {
            getPublisherHelper().onFragmentResult(requestCode, resultCode, data, this);
        }
        if (requestCode == 69 && resultCode == Activity.RESULT_OK) {
            currentUser = AuthHelper.getInstance().getCurrentUser();
            bindUserInfo(currentUser);
            avatarPreviewDialog = new AvatarPreviewDialog(getActivity(), userAvatarView, userAvatarView.getImageBitmap(), currentUser, handler);
            footerUserNameView.setText(AppContext.getString(R.string.join_papa, getUserName()));
        }
    }
    @Override
    public boolean isInterceptKey(KeyEvent event) {
        // Only a back key press, not its release, is handed to onBackPressed; its answer decides
        // whether the event is consumed.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {;
            return onBackPressed();
        }
        return Boolean.FALSE;
    }

    /**
     * Used both as the handler message id and, with the 1000 ms delay below, to ignore user-link
     * taps that come within one second of the last.
     */
    private static final int MID_SPACE = 1000;

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new StandardActionBar() {
            @Override
            public boolean showBackButton() {
                // The own profile keeps the default back-button rule; any other profile always
                // shows one.
                return isSelfProfile(currentUser) ? super.showBackButton() : Boolean.TRUE;
            }

            @Override
            public String getTitle() {
                return AppContext.getString(isSelfProfile(currentUser) ? R.string.self_profile : R.string.profile);
            }

            @Override
            public View customViewRight(final LayoutInflater inflater, final ViewGroup container) {
                View compose = inflater.inflate(R.layout.actionbar_image_button, container);
                ImageButton imageButton = ((ImageButton) compose.findViewById(R.id.actionbar_compose));
                // The right button shows a settings icon on the own profile and a more icon
                // elsewhere; onClick branches on isSelf the same way.
                imageButton.setImageResource(isSelf ? R.drawable.profile_setting_bg : R.drawable.profile_more_bg);
                imageButton.setOnClickListener(ProfileFragment.this);
                return compose;
            }
        };
    }

    @Override
    public UserLinkClickListener getUserLinkClickListener() {
        return new UserLinkClickListener() {
            @Override
            public void onClick(final UserInfo user) {
                // The one-second window starts before the null check, so even a tap with no user
                // blocks the next tap. Statistics are saved before a tap on the shown user's own
                // link is ignored.
                if (handler.hasMessages(MID_SPACE)) {
                    return;
                }
                handler.sendEmptyMessageDelayed(MID_SPACE, 1000L);
                if (user == null) {
                    return;
                }
                GatherUtil.saveStatisticLog(user.getStatistics());
                if (TextUtils.equals(user.getId(), userId)) {
                    return;
                }
                show(getActivity(), user);
            }
        };
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (avatarHelper != null) {
            avatarHelper.onSaveInstanceState(outState);
        }
    }
    public String getUserIdString() {
        // Yields a query fragment such as &user=42 for user 42, or an empty string when there is
        // no id.
        return TextUtils.isEmpty(getUserId()) ? "" : String.format("&%s=%s", "user", getUserId());
    }
    @Override
    public void onPause() {
        // Balances the registrations in onResume, so no broadcast reaches a paused page.
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(userUpdateReceiver);
        sSetBgDefault = false;
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(userUpdateReceiver, new IntentFilter(ACTION_UPDATE_USER));
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(userUpdateReceiver, new IntentFilter(ACTION_UPDATE_BACKGROUND));
        // Header state is refreshed in a fixed order: counts, pending removals, album changes,
        // then a sidebar-triggered reload, each driven by flags that other screens set in
        // Variables.
        if(sSetBgDefault){
            userBackground.setImageDrawable(null);
        }
        updateResourceView();
        refreshCounts();
        updateRemovedView();
        handleAlbumUpdates();
        if (Variables.isSidebarUpdated()) {
            Variables.setSidebarUpdated(false);
            onRefresh();
        }
    }

    private TextView footerNoResultView;
    private TextView footerRegisterTimeView;
    private ProgressBar footerProgressBar;
    private TextView footerUserNameView;

    protected ProfileAdapter getProfileAdapter() {
        if (profileAdapter == null) {
            // The anonymous subclass reports profileType live, so the wrapper always sees the
            // current tab without being rebuilt.
            profileAdapter = new ProfileAdapter() {
                @Override
                public ProfileType getFragmentAdapterType() {
                    return profileType;
                }
            };
            profileAdapter.setAdapter(getCurrentAdapter(), profileType);
        }
        return profileAdapter;
    }

    public void updateRemovedView() {
        // With an empty list the play layout is hidden and no pending removal or top change is
        // looked up.
        if (getProfileAdapter().isEmpty()) {
            startPlayLayout.setVisibility(View.GONE);
            return;
        }
        if (profileType == ProfileType.RESOURCE) {//资源
            String trackId = Variables.takeNeedRemovePostId();

            if (TextUtils.isEmpty(trackId)) {
                return;
            }
            // Only the first feed whose post id matches is removed. Its post leaves postStore, the
            // row leaves the adapter, and the post count drops by one while it is above zero.
            int removeIndex = -1;
            PostInfo tmp = null;
            List<FeedInfo> existedFeedInfo = getCurrentAdapter().getList();
            if (!CollectionUtils.isEmpty(existedFeedInfo)) {
                int index = -1;
                for (FeedInfo feedInfo : existedFeedInfo) {
                    index++;
                    PostInfo postInfo = feedInfo.getPost();
                    if (StringUtils.equals(postInfo.getId(), trackId)) {
                        removeIndex = index;
                        tmp = postInfo;
                        break;
                    }
                }
            }
            if (removeIndex >= 0) {
                postStore.delete(tmp);
                getCurrentAdapter().removeItem(removeIndex);
                getProfileAdapter().notifyDataSetChanged();
                if (getCurrentAdapter().isEmpty()) {
                    updateFooter(FOOTER_SHOW_TIMELINE_NO_RESULT);
                }
                onListItemRemoved();
                if (profileInfo != null && profileInfo.getPostCount() > 0) {
                    profileInfo.setPostCount(profileInfo.getPostCount() - 1);
                    papaCountView.setText(String.valueOf(profileInfo.getPostCount()));
                }
            }
        }
        if (profileType == ProfileType.TIMELINE) {//普通时间线
            String profileTopPostId = Variables.takeProfileTopPostId();
            String profileUnTopPostId = Variables.takeProfileUnTopPostId();
            String trackId = Variables.takeNeedRemovePostId();

            // A top or untop change reorders posts, so the whole timeline reloads. The removal id
            // read alongside is then not acted on.
            if (!TextUtils.isEmpty(profileTopPostId) || !TextUtils.isEmpty(profileUnTopPostId)) {
                constructAndPerformRequest(true, false);
            } else if (!TextUtils.isEmpty(trackId)) {
                int removeIndex = -1;
                PostInfo tmp = null;
                List<ModeHolder> existedFeedInfo = getCurrentAdapter().getList();
                if (!CollectionUtils.isEmpty(existedFeedInfo)) {
                    int index = -1;
                    // index counts every row, post or not, so removeItem receives the matching
                    // row's position in the adapter.
                    for (ModeHolder modeHolder : existedFeedInfo) {
                        index++;
                        if (modeHolder.getType() != TimelineAdapter.ViewType.TYPE_POST.getValue()) {
                            continue;
                        }
                        FeedInfo feedInfo = (FeedInfo) modeHolder.getObject();
                        PostInfo postInfo = feedInfo.getPost();
                        if (StringUtils.equals(postInfo.getId(), trackId)) {
                            removeIndex = index;
                            tmp = postInfo;
                            break;
                        }
                    }
                }
                if (removeIndex >= 0) {
                    getTimelineHolder().decreasePostCount();
                    postStore.delete(tmp);
                    getCurrentAdapter().removeItem(removeIndex);
                    getProfileAdapter().notifyDataSetChanged();
                    if (getCurrentAdapter().isEmpty()) {
                        updateFooter(FOOTER_SHOW_TIMELINE_NO_RESULT);
                        setLoadMoreView(false);
                    }
                    onListItemRemoved();
                    if (profileInfo != null && profileInfo.getPostCount() > 0) {
                        profileInfo.setPostCount(profileInfo.getPostCount() - 1);
                        papaCountView.setText(String.valueOf(profileInfo.getPostCount()));
                    }
                }
                // When no posts remain, the play text is hidden even if other rows are left.
                if (getTimelineHolder().getPostCount() == 0) {
                    startPlayText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Follow and unfollow responses share this callback; success flips the local followed flag
     * rather than reading it from the response.
     */
    private class FollowCallback extends AbstractApiCallbacks<String> {

        @Override
        protected void onSuccess(String response) {
            if (currentUser != null) {
                boolean follow = !currentUser.getFollowed();
                currentUser.setFollowed(follow);
                // The response string decides the direction of the follower count change, as
                // updateFollowerCount explains, and also goes to updateRelationCount.
                updateFollowerCount(response);
                updateOperationButton(currentUser);
                UserStore.getInstance().put(currentUser.getId(), currentUser);
                updateRelationCount(response);
            }
        }

        @Override
        protected void onError(ApiResponse<String> response) {
            if (response == null || TextUtils.isEmpty(response.getErrorDescription())) {
                Toaster.toastShort(R.string.request_action_error);
            } else {
                Toaster.toastShort(response.getErrorDescription());
            }
            // The button is redrawn from the unchanged user, so it keeps showing the state from
            // before the tap.
            updateOperationButton(currentUser);
        }
    }

    /**
     * Receives the profile header data; an answer without a user is ignored.
     */
    private class ProfileInfoCallback extends AbstractApiCallbacks<ProfileInfo> {

        @Override
        protected void onError(ApiResponse<ProfileInfo> response) {
            ResponseMessage.show(response);
        }
        @Override
        protected void onSuccess(ProfileInfo profile) {
            if (profile == null || profile.getUser() == null) {
                return;
            }
            profileInfo = profile;
            currentUser = profile.getUser();
            // On the own profile the fresh user replaces the saved logged-in user, so other
            // screens read the new counts.
            if (isSelfProfile(profile.getUser())) {
                AuthHelper.getInstance().saveCurrentUser(profile.getUser());
            }
            // RESOURCE and TIMELINE are swapped to match whether the user is a resource user; an
            // ALBUM tab is left as it is.
            if (!currentUser.isResourceUser() && profileType == ProfileType.RESOURCE) {
                profileType = ProfileType.TIMELINE;
            } else if (currentUser.isResourceUser() && profileType == ProfileType.TIMELINE) {
                profileType = ProfileType.RESOURCE;
            }
            // The rebind runs 300 ms later through the handler; resetAdapter then makes sure the
            // holder for the corrected type exists and is shown.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    resetAdapter();
                    bindUserInfo(currentUser);
                    bindFooter(currentUser);
                    updateTabColors(indicator);
                    updateTabColors(topIndicator);
                }
            }, 300);
        }

    }

}
