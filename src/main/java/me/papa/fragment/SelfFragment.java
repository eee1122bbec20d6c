/*
 * Shows the signed-in user's own page: a header with avatar, name, verification badges, signature
 * and four counts, a grid of shortcut cells, and action-bar buttons for notifications and
 * settings. onCreateView inflates the layout, wires every view through initViews and fills it at
 * once from the user data cached in AuthHelper. On each resume the fragment chooses between the
 * logged-in layout and the login prompt. When logged in, it fires a SelfRequest, and
 * SelfInfoCallback writes the fresh data back into AuthHelper and Variables before redrawing. The
 * badge dots read shared counters in Variables and are redrawn by bindTipView on resume, after a
 * successful fetch, and on every local "ACTION_UPDATE_SELF_COUNT" broadcast received while the
 * fragment is resumed.
 */
package me.papa.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.Preferences;
import me.papa.R;
import me.papa.Variables;
import me.papa.activity.LoginRegisterActivity;
import me.papa.activity.NotificationActivity;
import me.papa.activity.PublishActivity;
import me.papa.analytics.AnalyticsManager;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.SelfRequest;
import me.papa.database.MySqlLiteDataBase;
import me.papa.enumeration.PublishType;
import me.papa.http.ResponseMessage;
import me.papa.listener.OnMessageCountListener;
import me.papa.model.BindInfo;
import me.papa.model.QQInfo;
import me.papa.model.SelfInfo;
import me.papa.model.UserInfo;
import me.papa.model.WeiboInfo;
import me.papa.profile.fragment.ProfileFragment;
import me.papa.service.AuthHelper;
import me.papa.setting.fragment.SettingFragment;
import me.papa.utils.FragmentUtils;
import me.papa.utils.NumberUtils;
import me.papa.utils.ViewUtils;
import me.papa.widget.image.CircleImageView;

/**
 * The fragment itself is the click listener for every cell and the login button, which all route
 * through one onClick switch. It is also the touch listener, used only to give the login button
 * its pressed look.
 */
public class SelfFragment extends BaseListFragment implements View.OnTouchListener {
    public static final String ARGUMENTS_KEY_EXTRA_SHOW_UPDATE_TIP = "me.papa.fragment.SelfFragment.ARGUMENTS_KEY_EXTRA_SHOW_UPDATE_TIP";
    public static final String ARGUMENTS_KEY_EXTRA_SHOW_NEARBY_TIP = "me.papa.fragment.SelfFragment.ARGUMENTS_KEY_EXTRA_SHOW_NEARBY_TIP";
    public static final String PAPA_VERIFY_URL = "http://app.example/user/verify/faq";

    private CircleImageView userAvatar;
    private ImageView avatarMask;
    private TextView username;
    private ImageView papaVIcon;
    private ImageView sinaVIcon;
    private ImageView qqVIcon;
    private TextView signature;

    private ViewGroup operationLayout;
    private TextView followedCount;
    private ViewGroup followedLayout;
    private TextView followerCount;

    private ViewGroup followerLayout;
    private ViewGroup followerTip;
    private TextView followerTipText;
    private TextView playCount;
    private ViewGroup playCountLayout;
    private TextView papaCount;
    private ViewGroup papaCountLayout;

    private ViewGroup downloadLayout;
    private TextView downloadCountText;
    private ViewGroup albumLayout;
    private ViewGroup historyLayout;
    private ViewGroup favorLayout;
    private TextView favorCount;
    private ImageView channelTip;
    private ViewGroup channelLayout;
    private ViewGroup infoLayout;
    private ViewGroup draftLayout;
    private View unreadCountRight;
    private View unreadCountLeft;

    private ViewGroup unloginLayout;
    private TextView loginButton;

    /**
     * Starts null and is filled from AuthHelper in refreshUserInfo or from the server reply in
     * SelfInfoCallback, so readers must allow for null.
     */
    private UserInfo currentUser;
    /**
     * The latest self data, either cached or fetched. Its follower unread count drives the
     * follower badge, and openFollower zeroes it.
     */
    private SelfInfo selfInfo;
    /**
     * Set only when the host activity implements OnMessageCountListener; every use checks for
     * null.
     */
    private OnMessageCountListener messageCountListener;

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts redraw the badges only
     * while the page is in the foreground.
     */
    private BroadcastReceiver tipReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            bindTipView();
        }
    };

    /**
     * Returns null until a user has been loaded. openFollowed and openFollower refuse to navigate
     * on a null or empty id, while openGift passes it on unchanged.
     */
    private String currentUserId() {
        return currentUser != null ? currentUser.getId() : null;
    }

    /**
     * Like the other open methods, this does nothing when the fragment is detached, because
     * navigation needs the host activity.
     */
    private void openOffline() {
        if (getActivity() != null) {
            FragmentUtils.navigateToInNewActivity(getActivity(), new OfflineHolderFragment(), null);
            AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_download");
        }
    }

    private void openAlbum() {
        if (getActivity() != null) {
            FragmentUtils.navigateToInNewActivity(getActivity(), new SelfAlbumHolderFragment(), null);
            AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_album");
        }
    }

    private void openFavor() {
        if (getActivity() != null) {
            FragmentUtils.navigateToInNewActivity(getActivity(), new FavorPostFragment(), null);
        }
    }

    private void openSetting() {
        if (getActivity() != null) {
            FragmentUtils.navigateToInNewActivity(getActivity(), new SettingFragment(), null);
            AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_setting");
        }
    }

    private void openChannelSubscribed() {
        if (getActivity() != null) {
            // opening the channel list dismisses the channel tip
            if (Variables.getMsgChannelSubscribed() == 1) {
                // Only state 1 advances to 2, and other states are left as they are. The tip view
                // itself is not hidden here; it goes away the next time bindTipView runs, for
                // example on resume after returning from the channel list.
                Variables.setMsgChannelSubscribed(2);
            }
            FragmentUtils.navigateToInNewActivity(getActivity(), new ChannelSubscribedFragment(), null);
            AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_subscribe");
        }
    }

    /**
     * Walks user, extra and weibo with null checks and returns null if any link is missing, which
     * refreshUserInfo treats the same as not verified.
     */
    private WeiboInfo getWeiboInfo(UserInfo userInfo) {
        WeiboInfo result = null;
        if (userInfo != null && userInfo.getExtra() != null && userInfo.getExtra().getWeibo() != null) {
            result = userInfo.getExtra().getWeibo();
        }
        return result;
    }

    /**
     * The unread dot is looked up before updateMessageTip so that its visibility can be set at
     * once. Tapping the button opens notifications only when logged in; otherwise it shows the
     * login screen.
     */
    private void initLeftActionBar(View view) {
        ViewGroup leftContainer = (ViewGroup) view.findViewById(R.id.actionbar_custom_left_container);
        unreadCountLeft = leftContainer.findViewById(R.id.unread_count);
        updateMessageTip();
        ImageButton leftButton = (ImageButton) leftContainer.findViewById(R.id.actionbar_compose);
        leftButton.setImageResource(R.drawable.self_message_bg);
        leftButton.setEnabled(true);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AuthHelper.getInstance().isLogined()) {
                    if (getActivity() != null) {
                        LoginRegisterActivity.showUp(getActivity());
                    }
                } else {
                    openNotification();
                }
            }
        });
    }

    /**
     * Called only from SelfInfoCallback after a non-null result. Each platform status is copied
     * into Variables on its own, so a platform missing from the reply keeps whatever status was
     * stored before.
     */
    private void bindPlatformStatus(SelfInfo selfInfo) {
        BindInfo bindInfo = selfInfo.getBind();
        if (bindInfo != null) {
            if (bindInfo.getWeibo() != null) {
                Variables.setBindSinaStatus(bindInfo.getWeibo().getStatus());
            }
            if (bindInfo.getQQconnect() != null) {
                Variables.setBindQQStatus(bindInfo.getQQconnect().getStatus());
            }
            if (bindInfo.getWeixin() != null) {
                Variables.setBindWechatStatus(bindInfo.getWeixin().getStatus());
            }
            if (bindInfo.getMobile() != null) {
                Variables.setBindMobileStatus(bindInfo.getMobile().getStatus());
            }
        }
    }

    private void openPlayHistory() {
        if (getActivity() != null) {
            FragmentUtils.navigateToInNewActivity(getActivity(), new PlayHistoryFragment(), null);
        }
    }

    /**
     * The draft screen is opened through PublishActivity with publish type Draft, animate type 1
     * and request code 0, passed in a bundle keyed by the publisher's extra names.
     */
    private void openDraft() {
        if (getActivity() != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("me.papa.activity.PublisherActivity.INTENT_EXTRA_PUBLISH_TYPE",
                    PublishType.Draft.getValue());
            bundle.putInt("me.papa.activity.PublisherActivity.INTENT_EXTRA_ANIMATE_TYPE",
                    1);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            PublishActivity.show(getActivity(), intent, 0);
            AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_draft");
        }
    }

    private void openProfile() {
        if (getActivity() != null) {
            FragmentUtils.navigateToInNewActivity(getActivity(), new ProfileFragment(), null);
        }
    }

    /**
     * Needs a known user id, because FollowFragment is told whose list to show; with no id loaded
     * the tap is ignored.
     */
    private void openFollowed() {
        if (getActivity() != null && !TextUtils.isEmpty(currentUserId())) {
            Bundle bundle = new Bundle();
            bundle.putString("me.papa.fragment.ProfileFragment.ARGUMENTS_KEY_EXTRA_USER_ID", currentUserId());
            FragmentUtils.navigateToInNewActivity(getActivity(), new FollowFragment(), bundle);
            AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_followlist");
        }
    }

    /**
     * The follower unread count is zeroed both in the self object cached by AuthHelper and in the
     * local copy before navigating. The badge is not redrawn here; the next refreshUserInfo reads
     * the zero back from AuthHelper.
     */
    private void openFollower() {
        if (getActivity() != null && !TextUtils.isEmpty(currentUserId())) {
            if (selfInfo != null) {
                AuthHelper.getInstance().getSelf().setFollowerMessageCount(0);
                selfInfo.setFollowerMessageCount(0);
            }
            Bundle bundle = new Bundle();
            bundle.putString("me.papa.fragment.ProfileFragment.ARGUMENTS_KEY_EXTRA_USER_ID", currentUserId());
            FragmentUtils.navigateToInNewActivity(getActivity(), new FollowerFragment(), bundle);
            AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_fanslist");
        }
    }

    /**
     * Opens the gift page with type 1 and position 1 for the current user id, which may be null if
     * no user is loaded.
     */
    private void openGift() {
        if (getActivity() != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("GiftFragment.ARGUMENTS_KEY_EXTRA_TYPE", 1);
            bundle.putString("GiftFragment.ARGUMENTS_KEY_EXTRA_ID", currentUserId());
            bundle.putInt("GiftFragment.ARGUMENTS_KEY_EXTRA_POSITION", 1);
            FragmentUtils.navigateToInNewActivity(getActivity(), new GiftHolderFragment(), bundle);
        }
    }

    /**
     * The choice is stored in Preferences rather than passed in the intent. For example, message
     * count 0 with 3 private messages saves 1, while 2 messages with 3 private saves 0. Gift
     * counts do not affect the page choice.
     */
    private void openNotification() {
        if (getActivity() != null) {
            // open the second page when only private messages are unread
            boolean selectSecondPage = false;
            if (Variables.getMsgCountMessage() == 0 && Variables.getMsgCountPm() > 0) {
                selectSecondPage = true;
            }
            Preferences.getInstance().saveMessagePagerPosition(selectSecondPage ? 1 : 0);
            Intent intent = new Intent(getActivity(), NotificationActivity.class);
            getActivity().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
        }
    }

    /**
     * Same null-safe walk as getWeiboInfo, through the qqweibo entry of extra.
     */
    private QQInfo getQqInfo(UserInfo userInfo) {
        QQInfo result = null;
        if (userInfo != null && userInfo.getExtra() != null && userInfo.getExtra().getQqweibo() != null) {
            result = userInfo.getExtra().getQqweibo();
        }
        return result;
    }

    /**
     * Mirrors initLeftActionBar: the settings dot is found first, and a tap opens settings only
     * when logged in, otherwise the login screen.
     */
    private void initRightActionBar(View view) {
        ViewGroup rightContainer = (ViewGroup) view.findViewById(R.id.actionbar_custom_right_container);
        unreadCountRight = rightContainer.findViewById(R.id.unread_count);
        updateSettingTip();
        ImageButton rightButton = (ImageButton) rightContainer.findViewById(R.id.actionbar_compose);
        rightButton.setImageResource(R.drawable.profile_setting_bg);
        rightButton.setEnabled(true);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AuthHelper.getInstance().isLogined()) {
                    if (getActivity() != null) {
                        LoginRegisterActivity.showUp(getActivity());
                    }
                } else {
                    openSetting();
                }
            }
        });
    }

    /**
     * Both action bars run first so their unread dots exist before bindTipView is called below.
     * Sizes are written into the layout params before the view is returned from onCreateView, so
     * they take effect on the first layout pass.
     */
    private void initViews(View view) {
        initLeftActionBar(view);
        initRightActionBar(view);

        infoLayout = (ViewGroup) view.findViewById(R.id.info_layout);
        infoLayout.setOnClickListener(this);
        operationLayout = (ViewGroup) view.findViewById(R.id.operation_layout);

        userAvatar = (CircleImageView) view.findViewById(R.id.user_avatar);
        avatarMask = (ImageView) view.findViewById(R.id.avatar_mask);
        username = (TextView) view.findViewById(R.id.username);
        papaVIcon = (ImageView) view.findViewById(R.id.papa_v_icon);
        sinaVIcon = (ImageView) view.findViewById(R.id.sina_v_icon);
        qqVIcon = (ImageView) view.findViewById(R.id.qq_v_icon);
        signature = (TextView) view.findViewById(R.id.signature);

        papaCount = (TextView) view.findViewById(R.id.papa_count);
        papaCountLayout = (ViewGroup) view.findViewById(R.id.papa_count_layout);

        followedLayout = (ViewGroup) view.findViewById(R.id.followed_layout);
        followedLayout.setOnClickListener(this);
        followedCount = (TextView) view.findViewById(R.id.followed_count);

        followerLayout = (ViewGroup) view.findViewById(R.id.follower_layout);
        followerLayout.setOnClickListener(this);
        followerCount = (TextView) view.findViewById(R.id.follower_count);

        playCountLayout = (ViewGroup) view.findViewById(R.id.play_count_layout);
        playCountLayout.setOnClickListener(this);
        playCount = (TextView) view.findViewById(R.id.play_count);

        followerTip = (ViewGroup) view.findViewById(R.id.follower_tip);
        followerTipText = (TextView) followerTip.findViewById(R.id.text);

        // channelTip must be assigned before adjustChannelTipMargin and bindTipView, because both
        // touch it.
        channelTip = (ImageView) view.findViewById(R.id.channel_tip);
        adjustChannelTipMargin();
        bindTipView();

        downloadLayout = (ViewGroup) view.findViewById(R.id.download_layout);
        downloadLayout.setOnClickListener(this);
        albumLayout = (ViewGroup) view.findViewById(R.id.album_layout);
        albumLayout.setOnClickListener(this);
        historyLayout = (ViewGroup) view.findViewById(R.id.history_layout);
        historyLayout.setOnClickListener(this);
        draftLayout = (ViewGroup) view.findViewById(R.id.draft_layout);
        draftLayout.setOnClickListener(this);
        favorLayout = (ViewGroup) view.findViewById(R.id.favor_layout);
        favorLayout.setOnClickListener(this);
        // The gift cell is only wired for clicks and is not kept in a field.
        view.findViewById(R.id.gift_count_layout).setOnClickListener(this);
        channelLayout = (ViewGroup) view.findViewById(R.id.channel_layout);
        channelLayout.setOnClickListener(this);
        downloadCountText = (TextView) view.findViewById(R.id.download);
        favorCount = (TextView) view.findViewById(R.id.favor_count);

        // Avatar and mask scale with screen width using integer division. On a 720-pixel screen
        // the avatar gets 720*126/640 = 141 and the mask 720*132/640 = 148, so the mask stays
        // slightly larger than the avatar.
        int avatarSize = PapaApplication.getScreenWidth() * 126 / 640;
        userAvatar.getLayoutParams().width = avatarSize;
        userAvatar.getLayoutParams().height = avatarSize;
        avatarSize = PapaApplication.getScreenWidth() * 132 / 640;
        avatarMask.getLayoutParams().width = avatarSize;
        avatarMask.getLayoutParams().height = avatarSize;

        // four count cells share the row width
        ViewGroup.LayoutParams papaCountParams = papaCountLayout.getLayoutParams();
        ViewGroup.LayoutParams followedParams = followedLayout.getLayoutParams();
        ViewGroup.LayoutParams followerParams = followerLayout.getLayoutParams();
        ViewGroup.LayoutParams playCountParams = playCountLayout.getLayoutParams();
        // The width left after six middle margins and two normal margins is split into four. For
        // example, on a 720-pixel screen with margins of 10 and 20 each cell gets (720-60-40)/4 =
        // 155.
        int width = (PapaApplication.getScreenWidth() - ViewUtils.getDimenPx(R.dimen.normal_middle_margin) * 6
                - ViewUtils.getDimenPx(R.dimen.normal_margin) * 2) / 4;
        playCountParams.width = width;
        followerParams.width = width;
        followedParams.width = width;
        papaCountParams.width = width;

        // operation cells are laid out three per row
        ViewGroup.LayoutParams draftParams = draftLayout.getLayoutParams();
        ViewGroup.LayoutParams downloadParams = downloadLayout.getLayoutParams();
        ViewGroup.LayoutParams albumParams = albumLayout.getLayoutParams();
        ViewGroup.LayoutParams historyParams = historyLayout.getLayoutParams();
        ViewGroup.LayoutParams favorParams = favorLayout.getLayoutParams();
        ViewGroup.LayoutParams channelParams = channelLayout.getLayoutParams();
        // Integer division may leave a remainder unused; for example, 721/3 gives 240 per cell
        // with one pixel left over.
        width = PapaApplication.getScreenWidth() / 3;
        channelParams.width = width;
        favorParams.width = width;
        historyParams.width = width;
        albumParams.width = width;
        downloadParams.width = width;
        draftParams.width = width;
    }

    /**
     * The right margin scales with screen width; on 720 pixels it is 720*60/640 = 67.5, truncated
     * to 67. It is applied only when the tip's params support margins, and otherwise the layout is
     * left as is.
     */
    private void adjustChannelTipMargin() {
        int margin = (int) (PapaApplication.getScreenWidth() * 60f / 640);
        ViewGroup.LayoutParams tipLayoutParams = channelTip.getLayoutParams();
        if (tipLayoutParams instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) tipLayoutParams).rightMargin = margin;
        }
    }

    /**
     * The null check lets this run before the action bar is built. The dot shows when the sum of
     * message, gift and private-message counts is positive; for example, 0 + 0 + 2 shows it.
     */
    private void updateMessageTip() {
        if (unreadCountLeft != null) {
            int count = Variables.getMsgCountMessage() + Variables.getMsgCountGift()
                    + Variables.getMsgCountPm();
            unreadCountLeft.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Only channel state 1 shows the tip, so moving the state to 2 in openChannelSubscribed hides
     * it on the next redraw.
     */
    private void updateChannelTip() {
        if (channelTip != null) {
            channelTip.setVisibility(Variables.getMsgChannelSubscribed() == 1 ?
                    View.VISIBLE : View.GONE);
        }
    }

    /**
     * The settings dot shows when the update flag is 1 or there are unread suggestions. The
     * suggestion count is copied into Variables by refreshUserInfo.
     */
    private void updateSettingTip() {
        if (unreadCountRight != null) {
            boolean show = Variables.getMsgUpdate() == 1
                    || Variables.getMsgCountSuggest() > 0;
            unreadCountRight.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Always re-reads the user and self data from AuthHelper, so callers that have new data must
     * save it there first. Badges and counts are left as they were when the matching object is
     * null.
     */
    private void refreshUserInfo() {
        selfInfo = AuthHelper.getInstance().getSelf();
        currentUser = AuthHelper.getInstance().getCurrentUser();
        if (currentUser != null) {
            // The large avatar URL is passed together with the small one in a one-element array.
            userAvatar.setUrl(currentUser.avatarLarge(), new String[]{currentUser.avatarSmall()});
            username.setText(currentUser.getName());
            papaVIcon.setVisibility(currentUser.getVerified() ? View.VISIBLE : View.GONE);
            WeiboInfo weiboInfo = getWeiboInfo(currentUser);
            QQInfo qqInfo = getQqInfo(currentUser);
            if (weiboInfo != null && weiboInfo.getVerified()) {
                sinaVIcon.setVisibility(View.VISIBLE);
            } else {
                sinaVIcon.setVisibility(View.GONE);
            }
            if (qqInfo != null && qqInfo.getVerified()) {
                qqVIcon.setVisibility(View.VISIBLE);
            } else {
                qqVIcon.setVisibility(View.GONE);
            }

            String strSignature = currentUser.getSignature();
            signature.setText(strSignature);
            // An empty or null signature hides the line, so no blank row remains under the name.
            signature.setVisibility(TextUtils.isEmpty(strSignature) ? View.GONE : View.VISIBLE);

            followedCount.setText(String.valueOf(currentUser.getFollowingCount()));
            followerCount.setText(String.valueOf(currentUser.getFollowerCount()));
            playCount.setText(NumberUtils.formatTenthousand(currentUser.getTotalPlayedCount()));
        }
        if (selfInfo != null) {
            papaCount.setText(String.valueOf(selfInfo.getPostCount()));
            int unreadCount = selfInfo.getFollowerMessageCount();
            // Badge size follows the number of digits: 1 to 9 use the middle size, 10 to 99 the
            // large size, and anything above 99 the super size with the text "99+". For example,
            // 42 gives the large badge with "42", and 150 gives the super badge with "99+".
            if (unreadCount != 0) {
                if (unreadCount > 99) {
                    followerTip.getLayoutParams().width = followerTip.getLayoutParams().height =
                            ViewUtils.getDimenPx(R.dimen.tip_layout_super);
                } else if (unreadCount > 9) {
                    followerTip.getLayoutParams().width = followerTip.getLayoutParams().height =
                            ViewUtils.getDimenPx(R.dimen.tip_layout_large);
                } else {
                    followerTip.getLayoutParams().width = followerTip.getLayoutParams().height =
                            ViewUtils.getDimenPx(R.dimen.tip_layout_middle);
                }
                // Needed because the size change comes after the view may already be laid out.
                followerTip.requestLayout();
                String countText = unreadCount > 99 ? "99+" : String.valueOf(unreadCount);
                followerTipText.setText(String.valueOf(countText));
                followerTip.setVisibility(View.VISIBLE);
            } else {
                followerTipText.setText("");
                followerTip.setVisibility(View.GONE);
            }
            // Copies the server counts into Variables so the tip updaters and other screens see
            // them. In SelfInfoCallback these writes happen before bindTipView, so the settings
            // dot reflects the new suggestion count.
            Variables.setMsgCountSuggest(selfInfo.getSuggestMessageCount());
            Variables.setMsgCountFollower(unreadCount);
        }
    }

    /**
     * On failure it only shows the response message and keeps the current display. A result with
     * no user is ignored entirely.
     */
    private class SelfInfoCallback extends AbstractApiCallbacks<SelfInfo> {
        @Override
        protected void onRequestFail(ApiResponse<SelfInfo> response) {
            ResponseMessage.show(response);
        }

        @Override
        protected void onSuccess(SelfInfo result) {
            if (result != null && result.getUser() != null) {
                selfInfo = result;
                currentUser = selfInfo.getUser();
                // Saving to AuthHelper has to come before refreshUserInfo, which re-reads from
                // AuthHelper; in the other order the screen would be redrawn from the old cached
                // data.
                AuthHelper.getInstance().saveCurrentUser(currentUser);
                AuthHelper.getInstance().saveSelf(selfInfo);
                bindPlatformStatus(result);
                refreshUserInfo();
                int favCount = selfInfo.getFavCount();
                // A positive favorite count is put into the label, such as the self_favor string
                // filled with 5; zero or less uses the plain favor label.
                favorCount.setText(favCount > 0 ?
                        AppContext.getString(R.string.self_favor, favCount) :
                        AppContext.getString(R.string.favor));
                if (messageCountListener != null) {
                    messageCountListener.showSelfCount();
                }
                bindTipView();
            }
        }
    }

    /**
     * A new request is built on each call and runs through the fragment's loader manager, with
     * results arriving in SelfInfoCallback.
     */
    private void requestSelfInfo() {
        new SelfRequest(getActivity(), getLoaderManager(),
                new SelfInfoCallback()).perform();
    }

    /**
     * Public so the broadcast receiver and other callers can redraw all three badges from the
     * current Variables counters. Each updater checks that its view exists.
     */
    public void bindTipView() {
        updateMessageTip();
        updateChannelTip();
        updateSettingTip();
    }

    /**
     * Left empty; the self data is loaded through requestSelfInfo in onResume instead.
     */
    @Override
    protected void constructAndPerformRequest(boolean init, boolean force) {

    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_self;
    }

    @Override
    public boolean isEnableAnalytics() {
        return true;
    }

    /**
     * The listener stays null when the activity does not implement OnMessageCountListener, and
     * every later use checks for that.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnMessageCountListener) {
            messageCountListener = (OnMessageCountListener) activity;
        }
    }

    /**
     * Ids not listed here are ignored. The action-bar buttons have their own listeners, and the
     * shortcut cells are visible only in the logged-in layout set by onResume.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_button:
                if (getActivity() != null) {
                    LoginRegisterActivity.showUp(getActivity());
                }
                break;
            case R.id.history_layout:
                openPlayHistory();
                break;
            case R.id.draft_layout:
                openDraft();
                break;
            case R.id.info_layout:
                openProfile();
                break;
            case R.id.followed_layout:
                openFollowed();
                break;
            case R.id.follower_layout:
                openFollower();
                break;
            case R.id.gift_count_layout:
                openGift();
                break;
            case R.id.download_layout:
                openOffline();
                break;
            case R.id.album_layout:
                openAlbum();
                break;
            case R.id.favor_layout:
                openFavor();
                break;
            case R.id.channel_layout:
                openChannelSubscribed();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment inflates its own layout and returns it. The base onCreateView is still
        // called, but its return value is ignored.
        View contentView = inflater.inflate(getLayoutResource(), container, false);
        unloginLayout = (ViewGroup) contentView.findViewById(R.id.unlogin_layout);
        loginButton = (TextView) contentView.findViewById(R.id.login_button);
        // The login prompt sits outside initViews, so its listeners are attached here.
        loginButton.setOnTouchListener(this);
        loginButton.setOnClickListener(this);
        super.onCreateView(inflater, container, savedInstanceState);

        initViews(contentView);
        // Fills the header from cached data at once, before the network request made in onResume
        // returns.
        refreshUserInfo();
        return contentView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume so the receiver does not outlive the visible
        // page.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(tipReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(tipReceiver,
                        new IntentFilter("ACTION_UPDATE_SELF_COUNT"));

        // Login state is checked on every resume, so logging in or out on another screen is picked
        // up when the user comes back here.
        if (AuthHelper.getInstance().isLogined()) {
            infoLayout.setVisibility(View.VISIBLE);
            operationLayout.setVisibility(View.VISIBLE);
            unloginLayout.setVisibility(View.GONE);

            // The offline count comes from the local database. A positive count goes into the
            // self_download label, and zero uses the plain download label.
            int downloadCount = MySqlLiteDataBase.getInstance().getOfflineCount();
            downloadCountText.setText(downloadCount > 0 ?
                    AppContext.getString(R.string.self_download, downloadCount) :
                    AppContext.getString(R.string.download));
            requestSelfInfo();
            if (messageCountListener != null) {
                messageCountListener.onFetch();
            }

            // Redraws the badges from the current counters right away; the fetch above redraws
            // them again when it succeeds.
            bindTipView();
        } else {
            // Logging out only swaps the layouts; the cached user fields and views are left as
            // they are.
            infoLayout.setVisibility(View.GONE);
            operationLayout.setVisibility(View.GONE);
            unloginLayout.setVisibility(View.VISIBLE);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.login_button:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    loginButton.setTextColor(AppContext.getColor(R.color.login_fade_white));
                    loginButton.setBackgroundResource(R.drawable.white_round_rect_pressed);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    loginButton.setTextColor(AppContext.getColor(R.color.white));
                    loginButton.setBackgroundResource(R.drawable.white_round_rect_normal);
                }
                break;
        }
        // Returning false leaves the event unconsumed, so the click listener still receives the
        // tap. Only DOWN and UP change the pressed look.
        return false;
    }
}
