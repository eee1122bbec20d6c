/*
 * Hosts the app's main screen: a ScrollableView whose page provider puts a left menu fragment
 * beside a content fragment chosen by menu id. Launch and new intents carry pushes,
 * playing-notification taps, smart jumps, returns from publishing and pending share actions. At
 * creation these are mostly routed by presetting currentMenuId and pendingArguments before the
 * provider builds the first page; later they replace the content fragment or stack one on top at
 * once. The back key needs two presses within two seconds to exit, and static flags hold one-shot
 * return and refresh signals for other screens.
 */
package me.papa.activity;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;

import java.io.File;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.Preferences;
import me.papa.R;
import me.papa.Variables;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.BindInfoRequest;
import me.papa.api.request.ProfileRequest;
import me.papa.fragment.CommonWebViewFragment;
import me.papa.fragment.DailySpankDetailFragment;
import me.papa.fragment.DailySpankHolderFragment;
import me.papa.fragment.DraftFragment;
import me.papa.fragment.FeedHolderFragment;
import me.papa.fragment.FeedDetailFragment;
import me.papa.fragment.FinderStarfragment;
import me.papa.fragment.FinderTopFragment;
import me.papa.fragment.InviteHolderFragment;
import me.papa.fragment.LeftFragment;
import me.papa.fragment.MessageHolderFragment;
import me.papa.fragment.ProfileFragment;
import me.papa.fragment.RecommendNormalFragment;
import me.papa.fragment.SettingFragment;
import me.papa.fragment.TopicFragment;
import me.papa.fragment.BaseFragment;
import me.papa.listener.OnNavSelectedListener;
import me.papa.model.BindInfo;
import me.papa.model.ProfileInfo;
import me.papa.model.FeedInfo.FeedType;
import me.papa.model.PlayAudioInfo;
import me.papa.model.PostInfo;
import me.papa.model.PushInfo;
import me.papa.model.UserInfo;
import me.papa.push.GotoPageName;
import me.papa.push.PushType;
import me.papa.service.AudioPlayControler;
import me.papa.service.AudioProgressStoreService;
import me.papa.service.AuthHelper;
import me.papa.service.AutoClearCacheService;
import me.papa.service.PushService;
import me.papa.utils.FileUtils;
import me.papa.utils.FragmentUtils;
import me.papa.utils.GalleryUtil;
import me.papa.utils.PublisherHelper;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.utils.Updater;
import me.papa.utils.Utils;
import me.papa.utils.ViewUtils;
import me.papa.widget.dialog.PapaDialogBuilder;
import me.papa.widget.ScrollableView;

public class MainFragmentActivity extends BaseFragmentActivity implements OnNavSelectedListener {
    /**
     * Uptime in milliseconds of the last warning back press; static, so the double-press window
     * survives a recreated activity.
     */
    private static long lastBackPressTime = 0;

    public ScrollableView pager;
    /**
     * Menu id of the content page. It is restored from mCurrMenuId after recreation, and on a cold
     * start a push or smart jump may replace it before the provider builds the first page.
     */
    int currentMenuId = R.id.menu_timeline;
    LeftFragment leftFragment;
    /**
     * Arguments the page provider gives the content fragment it builds. Routing methods overwrite
     * it, and a later rebuild of the main page reuses whatever was stored last.
     */
    Bundle pendingArguments;
    /**
     * Set when launched from the playing notification; the provider's onIdle consumes it by
     * opening the playing feed.
     */
    boolean playingNotification;

    ScrollableView.PageEventObserver pageEventObserver = new MainFragmentActivity$PageObserver(this);

    ScrollableView.PageProvider pageProvider = new MainFragmentActivity$MainPageProvider(this);

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // 抽屉主页面展开和关闭动画
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);

        // 获取用户信息
        UserInfo userInfo = AuthHelper.getInstance().getCurrentUser();
        // The profile is fetched only when a user id exists but the cached user is missing or has
        // no register source; ProfileCallback stores the returned user.
        if ((null == userInfo || TextUtils.isEmpty(userInfo
                .getRegisterSource()))
                && !TextUtils.isEmpty(AuthHelper.getInstance().getUserId())) {
            ProfileRequest request = new ProfileRequest(this,
                    getSupportLoaderManager(), new ProfileCallback(this));
            request.perform();
        }

        // If any one of the four stored binding statuses is empty, all of them are requested
        // again, and BindInfoCallback writes back those the response holds.
        if (TextUtils.isEmpty(Preferences.getInstance(this).getBindWeibo())
                || TextUtils.isEmpty(Preferences.getInstance(this).getBindQQ())
                || TextUtils.isEmpty(Preferences.getInstance(this).getBindRenren())
                || TextUtils.isEmpty(Preferences.getInstance(this).getBindMobile())) {
            BindInfoRequest bRequest = new BindInfoRequest(this,
                    getSupportLoaderManager(), new BindInfoCallback(this));
            bRequest.perform();
        }

        if (savedInstance != null) {
            // Restored before the pager exists, so the provider rebuilds the same menu page after
            // recreation, unless a push or jump below changes it.
            currentMenuId = savedInstance.getInt("mCurrMenuId");
        }
        // The pager is the whole content view; its observer and provider are attached before
        // setContentView.
        pager = new ScrollableView(this);
        pager.setPageEventObserver(pageEventObserver);
        pager.setPageProvider(pageProvider);
        setContentView(pager);

        // 检查更新
        Updater updater2 = new Updater(this);
        if (updater2.shouldCheckUpdate())
            updater2.checkUpdate();

        Intent intent = getIntent();
        // Cold start from a push: it is acted on only while its type still has unread items, so a
        // push whose count was already cleared opens nothing, and the count is cleared afterwards.
        if (StringUtils.equals(intent.getAction(), "action_receive_push")) {
            // Any exception here, such as a missing or wrongly typed push_info extra or a
            // non-numeric page number in handleGotoPage, is only logged, and the default page
            // shows.
            try {
                PushInfo pushInfo = (PushInfo) intent
                        .getSerializableExtra("push_info");
                String pushType = pushInfo.getType();
                PushService mgr = PushService.getInstance(this);
                if (mgr.getUnreadCount(pushType) > 0) {
                    handlePush(pushInfo, true);
                    mgr.clearUnreadCount(pushType);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (StringUtils.equals(intent.getAction(),
                "action_playing_notification")) {

            // The feed opens later from the provider's onIdle, once the main page is in place.
            playingNotification = true;
        } else if (StringUtils.equals(intent.getAction(), "action_smart_jump")) {
            handleSmartJump(intent, true);
        } else {
            // With no recognised action, a smart-jump intent saved in preferences is replayed once
            // and then cleared.
            Preferences preferences = Preferences.getInstance(getApplicationContext());
            Intent centerIntent = preferences.getSmartJumpActionIntent();
            if (centerIntent != null) {
                handleSmartJump(centerIntent, true);
                Preferences.getInstance(getApplicationContext()).clearSmartJumpActionIntent();
            }
        }

        new Handler().postDelayed(new MainFragmentActivity$UpdateDataStarter(this), 5000L);

        // 获取屏幕宽高
        PapaApplication.setScreenWidth(ViewUtils.getScreenWidth(this));
        PapaApplication.setScreenHeight(ViewUtils.getScreenHeight(this));

        AudioProgressStoreService.setStoreInterval(100);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Return from publishing: the back stack is popped up to and including entry id 0, the
        // timeline is requested with a local-cache flag, and the finish-publish broadcast goes out
        // once the queue is idle.
        if (intent.hasExtra("data")) {
            Bundle data = intent.getBundleExtra("data");
            String from = data.getString("from");
            if (StringUtils.equals(from, "publish")) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.popBackStackImmediate(0,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);

                Bundle bundle = new Bundle();
                bundle.putInt(
                        "me.papa.activity.ARGUMENTS_KEY_EXTRA_MENU_ID",
                        R.id.menu_timeline);
                bundle.putBoolean(
                        "me.papa.fragment.ARGUMENTS_KEY_LOAD_FROM_LOCAL_CACHE",
                        true);
                // If the timeline is already current, showMenuFragment keeps the existing fragment
                // because no reload flag is set, so the cache flag only reaches a newly created
                // one.
                showMenuFragment(bundle);

                // Deferred to the next idle moment of this thread's queue, after the fragment swap
                // above has run synchronously.
                Looper.myQueue().addIdleHandler(new MainFragmentActivity$FinishPublishIdleHandler(this));
            }
        } else if (StringUtils.equals(intent.getAction(), "action_receive_push")) {
            // launchFromPush sets this extra to true, so those launches keep the back stack; other
            // push intents clear it first.
            boolean backStackDisable = intent.getBooleanExtra(
                    "push_back_stack_disable", false);
            if (!backStackDisable) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.popBackStackImmediate(0,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            // Failures, including a non-numeric goto-page number, are only logged.
            try {
                PushInfo pushInfo = (PushInfo) intent
                        .getSerializableExtra("push_info");
                handlePush(pushInfo, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (StringUtils.equals(intent.getAction(),
                "action_playing_notification")) {
            String playingPostId = intent
                    .getStringExtra("extra_key_post_id");
            // Opens the playing post unless the content page is already the detail page of that
            // same post id.
            Fragment fragment = getSupportFragmentManager().findFragmentById(
                    R.id.content_fragment);
            String postId = null;
            if (fragment != null && fragment instanceof FeedDetailFragment) {
                FeedDetailFragment fFragment = ((FeedDetailFragment) fragment);
                PostInfo postInfo = fFragment.getPost();
                if (postInfo != null) {
                    postId = postInfo.getId();
                }
            }
            if (!StringUtils.equals(playingPostId, postId)) {
                openPlayingFeed();
            }
        } else if (StringUtils.equals(intent.getAction(), "action_smart_jump")) {
            handleSmartJump(intent, false);
        } else {
            // Any other new intent only checks for a pending share to import.
            handleShareAction();
        }
    }

    private void handleSmartJump(Intent intent, boolean onCreate) {
        // The data extra holds a tag, a user id, a link for UrlHandlerActivity or a web url,
        // depending on the type; an unknown type does nothing.
        String jumpType = intent
                .getStringExtra("extra_key_type");
        if (StringUtils.equals(jumpType, "action_smart_jump_type_tag")) {
            String tag = intent.getStringExtra("extra_key_data");
            Bundle args = new Bundle();
            args.putString("me.papa.activity.ARGUMENTS_KEY_TOPIC_TAG", tag);
            FragmentUtils.showFragment(this,
                    new TopicFragment(), args);
        } else if (StringUtils.equals(jumpType, "action_smart_jump_type_profile")) {
            String userId = intent
                    .getStringExtra("extra_key_data");
            Bundle args = new Bundle();
            args.putString("me.papa.fragment.ProfileFragment.EXTRA_USER_ID", userId);
            // The profile and web-page jumps also store their arguments as pendingArguments for
            // the provider's next build.
            pendingArguments = args;
            FragmentUtils.showFragment(this, new ProfileFragment(),
                    args);
        } else if (StringUtils.equals(jumpType, "action_smart_jump_type_post")) {
            UrlHandlerActivity.handleUrl(this, intent
                    .getStringExtra("extra_key_data"));
        } else if (StringUtils.equals(jumpType, "action_smart_jump_type_embedurl")) {
            String url = intent.getStringExtra("extra_key_data");
            Bundle args = new Bundle();
            args.putString("web_url", url);
            args.putBoolean("show_share_button",
                    true);
            args.putBoolean("resume_reload",
                    true);
            pendingArguments = args;
            FragmentUtils.showFragment(this,
                    new CommonWebViewFragment(), args);
        } else if (StringUtils.equals(jumpType, "action_smart_jump_type_invite")) {
            UrlHandlerActivity.handleUrl(this, intent
                    .getStringExtra("extra_key_data"));
        } else if (StringUtils.equals(jumpType, "action_smart_jump_type_bindmobile")) {
            UrlHandlerActivity.handleUrl(this, intent
                    .getStringExtra("extra_key_data"));
        } else if (StringUtils.equals(jumpType, "action_smart_jump_type_daily_spank")) {
            // At creation only the first page's menu id changes; later the daily spank page is
            // replaced at once with a forced reload.
            if (onCreate) {
                currentMenuId = R.id.menu_daily_spank;
            } else {
                Bundle bundle = new Bundle();
                bundle.putInt(
                        "me.papa.activity.ARGUMENTS_KEY_EXTRA_MENU_ID",
                        R.id.menu_daily_spank);
                bundle.putBoolean(
                        "me.papa.activity.ARGUMENTS_KEY_EXTRA_RELOAD_FRAGMENT",
                        true);
                pendingArguments = bundle;
                showMenuFragment(bundle);
            }
        }
    }

    // 处理推送跳转
    private void handlePush(PushInfo pushInfo, boolean isJumpOnCreate) {
        // Following and follow-suggest pushes open the friendship screen on tabs 1 and 2, alert
        // pushes show daily spank, message-type pushes show messages, show pushes open a dialog
        // and goto-page pushes go to handleGotoPage; an empty or unknown type does nothing.
        final String pushType = pushInfo.getType();
        String aps = null;
        // The alert text is used only by the show-type dialog; it stays null when aps or its alert
        // is missing.
        if (pushInfo != null && pushInfo.getAps() != null
                && !TextUtils.isEmpty(pushInfo.getAps().getAlert())) {
            aps = pushInfo.getAps().getAlert();
        }
        if (!TextUtils.isEmpty(pushType)) {
            if (StringUtils.equals(pushType, PushType.Following.getValue())) {
                FriendshipActivity.start(this, 1);
                PushService.getInstance(this).clearUnreadCount(pushType);
            } else if (StringUtils.equals(pushType, PushType.FollowSuggest.getValue())) {
                FriendshipActivity.start(this, 2);
                PushService.getInstance(this).clearUnreadCount(pushType);
            } else if (StringUtils.equals(pushType, PushType.Alert.getValue())) {
                // When true, the first page isn't built yet, so setting currentMenuId is enough;
                // otherwise the menu page is switched right away.
                if (isJumpOnCreate) {
                    currentMenuId = R.id.menu_daily_spank;
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putInt(
                            "me.papa.activity.ARGUMENTS_KEY_EXTRA_MENU_ID",
                            R.id.menu_daily_spank);
                    showMenuFragment(bundle);
                }
            } else {
                PushService.getInstance(getApplicationContext());
                if (PushService.isMessageType(pushType)) {
                    // 未读消息推送
                    if (isJumpOnCreate) {
                        currentMenuId = R.id.menu_messages;
                        // 为私信设置item
                        if(StringUtils.equals(pushType, PushType.PrivateMessage.getValue())){
                          Bundle arguments = new Bundle();
                          // Tab position 1 selects private messages; other message types leave
                          // pendingArguments unchanged.
                          arguments.putInt("pager_pager_position", 1);
                          pendingArguments = arguments;
                        }
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putInt(
                                "me.papa.activity.ARGUMENTS_KEY_EXTRA_MENU_ID",
                                R.id.menu_messages);
                        // 为私信设置item
                        if(StringUtils.equals(pushType, PushType.PrivateMessage.getValue())){
                          bundle.putInt("pager_pager_position", 1);
                        }
                        showMenuFragment(bundle);
                        MessageHolderFragment.setResumeFromPush(true);
                    }
                    // Whichever message push arrived, the notifications for at, comment, like,
                    // private message, recommend and tag are all cancelled, and the message counts
                    // are reset.
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    PushService.getInstance(this);
                    notificationManager.cancel(PushService.getNotificationId(
                            PushType.At.getValue()));
                    PushService.getInstance(this);
                    notificationManager.cancel(PushService.getNotificationId(
                            PushType.Comment.getValue()));
                    PushService.getInstance(this);
                    notificationManager.cancel(PushService.getNotificationId(
                            PushType.Like.getValue()));
                    PushService.getInstance(this);
                    notificationManager.cancel(PushService.getNotificationId(
                            PushType.PrivateMessage.getValue()));
                    PushService.getInstance(this);
                    notificationManager.cancel(PushService.getNotificationId(
                            PushType.Recommend.getValue()));
                    PushService.getInstance(this);
                    notificationManager.cancel(PushService.getNotificationId(
                            PushType.Tag.getValue()));

                    PushService.getInstance(this).resetMessageCounts();
                } else if (StringUtils.equals(pushType, PushType.Show.getValue())) {
                    // Without alert text no dialog appears; the OK button carries no listener.
                    if (!TextUtils.isEmpty(aps)) {
                        PapaDialogBuilder amBuilder = new PapaDialogBuilder(
                                this);
                        amBuilder
                                .setTitle(getString(R.string.me_papa_push_alert_message_title))
                                .setMessage(aps)
                                .setPositiveButton(R.string.me_papa_push_alert_message_ok, null)
                                .create()
                                .show();
                    }
                } else if (StringUtils.equals(pushType, PushType.GotoPage.getValue())) {
                    handleGotoPage(pushInfo, isJumpOnCreate);
                }
            }
        }
    }

    // 跳转页面推送
    private void handleGotoPage(PushInfo pushInfo, boolean isJumpOnCreate) {
        // The page number travels as text in apptitle, so a non-numeric value throws here, and
        // both callers catch and log it.
        int gotoPageName = Integer.parseInt(pushInfo.getParam().getApptitle());
        // Linear search for the constant with that number. No match leaves targetPageName null, so
        // the switch is skipped but the goto-page unread count is still cleared at the end.
        GotoPageName values[] = GotoPageName.values();
        GotoPageName targetPageName = null;
        for (int i = 0; i < values.length; ++i) {
            if (values[i].getValue() == gotoPageName) {
                targetPageName = values[i];
                break;
            }
        }
        Bundle bundle;
        if (targetPageName != null) switch (targetPageName) {
        // Feed tabs are Timeline 1, Hot 2 and Nearby 3, with OffLine 0 further down. No fragment
        // is shown for them here, so they act only through pendingArguments when the provider next
        // builds the main page.
        case Timeline:
            bundle = new Bundle();
            bundle.putInt("pager_pager_position", 1);
            pendingArguments = bundle;
            break;
        case Hot:
            bundle = new Bundle();
            bundle.putInt("pager_pager_position", 2);
            pendingArguments = bundle;
            break;
        case Nearby:
            bundle = new Bundle();
            bundle.putInt("pager_pager_position", 3);
            pendingArguments = bundle;
            break;
        case UserRank:
            Bundle uRank = new Bundle();
            // The title comes from the push extras; a value that isn't a String makes the cast
            // throw.
            String rankTitle = (String) pushInfo.getExtra("Title");
            uRank.putString("me.papa.FinderTopFragment.TITLE", rankTitle);
            // noAnimation is set on the fragments opened straight from a push.
            uRank.putBoolean("noAnimation", true);
            FragmentUtils.showFragment(
                    this, new FinderTopFragment(), uRank);
            break;
        case UserRecommend:
            Bundle uRecommend = new Bundle();
            String recommendTitle = (String) pushInfo.getExtra("Title");
            uRecommend.putString("me.papa.FinderTopFragment.TITLE", recommendTitle);
            uRecommend.putBoolean("noAnimation", true);
            FragmentUtils.showFragment(this, new FinderStarfragment(),
                    uRecommend);
            break;
        case InviteFriends:
            Bundle inviteFriend = new Bundle();
            inviteFriend.putBoolean("noAnimation",
                    true);
            FragmentUtils.showFragment(this,
                    new InviteHolderFragment(), inviteFriend);
            break;
        case TagTimeline:
            Bundle tTag = new Bundle();
            String tagText = pushInfo.getParam().getAppmsg();
            tTag.putString("me.papa.activity.ARGUMENTS_KEY_TOPIC_TAG", tagText);
            tTag.putBoolean("noAnimation", true);
            FragmentUtils.showFragment(this, new TopicFragment(), tTag);
            break;
        case Post:
            String postUri = pushInfo.getParam().getAppmsg();
            UrlHandlerActivity.handleUrl(this, postUri);
            break;
        case Profile:
            Bundle uProfile = new Bundle();
            String userId = pushInfo.getParam().getAppmsg();
            uProfile.putString("me.papa.fragment.ProfileFragment.EXTRA_USER_ID", userId);
            uProfile.putBoolean("noAnimation", true);
            pendingArguments = uProfile;
            FragmentUtils.showFragment(this, new ProfileFragment(),
                    uProfile);
            break;
        case Following: {
            // Friendship tabs here are Following 0, ConnectUserRecommend 2 and Follower 1.
            FriendshipActivity.start(this, 0);
            break;
        }
        case ConnectUserRecommend: {
            FriendshipActivity.start(this, 2);
            break;
        }
        case Follower: {
              FriendshipActivity.start(this, 1);
              break;
        }
        case Message:
            // 消息
            if (isJumpOnCreate) {
                currentMenuId = R.id.menu_messages;
                // At creation only the tab goes into pendingArguments. Later the bundle also
                // carries the menu id and a reload flag, and showMenuFragment sets it on the new
                // fragment, so the messages page is rebuilt even when it is already current.
                Bundle arguments = new Bundle();
                arguments.putInt("pager_pager_position", 0);
                pendingArguments = arguments;
            } else {
                Bundle arguments = new Bundle();
                arguments.putInt(
                        "me.papa.activity.ARGUMENTS_KEY_EXTRA_MENU_ID",
                        R.id.menu_messages);
                arguments.putInt("pager_pager_position", 0);
                arguments.putBoolean(
                        "me.papa.activity.ARGUMENTS_KEY_EXTRA_RELOAD_FRAGMENT",
                        true);
                pendingArguments = arguments;
                showMenuFragment(arguments);
            }
            break;
        case PrivateMessage:
            // 私信
            if (isJumpOnCreate) {
                currentMenuId = R.id.menu_messages;
                Bundle arguments = new Bundle();
                arguments.putInt("pager_pager_position", 1);
                pendingArguments = arguments;
            } else {
                Bundle arguments = new Bundle();
                arguments.putInt(
                        "me.papa.activity.ARGUMENTS_KEY_EXTRA_MENU_ID",
                        R.id.menu_messages);
                arguments.putInt("pager_pager_position", 1);
                arguments.putBoolean(
                        "me.papa.activity.ARGUMENTS_KEY_EXTRA_RELOAD_FRAGMENT",
                        true);
                pendingArguments = arguments;
                showMenuFragment(arguments);
            }
            break;
        case Setting:
            // 设置
            if (isJumpOnCreate) {
                // Same pattern as messages, but with no tab position.
                currentMenuId = R.id.menu_setting;
            } else {
                Bundle arguments = new Bundle();
                arguments.putInt(
                        "me.papa.activity.ARGUMENTS_KEY_EXTRA_MENU_ID",
                        R.id.menu_setting);
                arguments.putBoolean(
                        "me.papa.activity.ARGUMENTS_KEY_EXTRA_RELOAD_FRAGMENT",
                        true);
                pendingArguments = arguments;
                showMenuFragment(arguments);
            }
            break;
        case EmbedUrl:
            // Web page from the url in appmsg, with a share button and reload on resume.
            Bundle webArguments = new Bundle();
            webArguments.putString(
                    "web_url",
                    pushInfo.getParam().getAppmsg());
            webArguments.putBoolean(
                    "show_share_button",
                    true);
            webArguments.putBoolean(
                    "resume_reload",
                    true);
            webArguments.putBoolean(
                    "noAnimation",
                    true);
            pendingArguments = webArguments;
            FragmentUtils.showFragment(this,
                    new CommonWebViewFragment(), webArguments);
            break;
        case DailySpank:
            if (isJumpOnCreate) {
                currentMenuId = R.id.menu_daily_spank;
            } else {
                Bundle arguments = new Bundle();
                arguments.putInt(
                        "me.papa.activity.ARGUMENTS_KEY_EXTRA_MENU_ID",
                        R.id.menu_daily_spank);
                arguments.putBoolean(
                        "me.papa.activity.ARGUMENTS_KEY_EXTRA_RELOAD_FRAGMENT",
                        true);
                pendingArguments = arguments;
                showMenuFragment(arguments);
            }
            break;
        case HotFeed:
            Bundle hotFeedBundle = new Bundle();
            hotFeedBundle.putBoolean(
                    "noAnimation", true);
            FragmentUtils.showFragment(this,
                    new RecommendNormalFragment(), hotFeedBundle);
            break;
        case GeneralUserList:
            // appmsg is split on the bar into URI and title: 'a|Top users' gives URI a and title
            // 'Top users'; a bare 'a' gives a single-space title; in 'a|b|c' the c is dropped.
            String generalUserList = pushInfo.getParam().getAppmsg();
            Bundle generalUserListBundle = new Bundle();
            String[] generalUserList2 = generalUserList.split("\\|");
            if (generalUserList2.length == 1) {
                generalUserListBundle.putString("me.papa.FinderTopFragment.TITLE", " ");
            } else {
                generalUserListBundle.putString("me.papa.FinderTopFragment.TITLE",
                        generalUserList2[1]);
            }
            generalUserListBundle.putString("me.papa.FinderTopFragment.URI",
                    generalUserList2[0]);
            generalUserListBundle.putBoolean(
                    "noAnimation", true);
            FragmentUtils.showFragment(this,
                    new FinderStarfragment(), generalUserListBundle);
            break;
        case SpecialTag:
            String bigImageUrl = (String) pushInfo.getExtra("BigImageUrl");
            String tag = (String) pushInfo.getExtra("Tag");
            // Only a true Hot value sets view type 1; null or false leave the fragment's default.
            Boolean hot = (Boolean) pushInfo.getExtra("Hot");
            Bundle tagBundle = new Bundle();
            tagBundle.putString("big_image_url",
                    bigImageUrl);
            tagBundle.putString("tag", tag);
            if (Boolean.TRUE.equals(hot)) {
                tagBundle.putInt("view_type", 1);
            }
            tagBundle.putBoolean("noAnimation", true);
            FragmentUtils.showFragment(this,
                    new DailySpankDetailFragment(), tagBundle);
            break;
        case OffLine:
            Bundle offline = new Bundle();
            offline.putInt("pager_pager_position", 0);
            pendingArguments = offline;
            break;
        default:
            break;
        }
        // Runs after every branch, including when no page matched.
        PushService.getInstance(this).clearUnreadCount(PushType.GotoPage.getValue());
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog id 0 is the exit confirmation, whose positive button finishes the activity; any
        // other id gives null.
        Dialog dialog = null;
        switch (id) {
        case 0:
            dialog = new PapaDialogBuilder(this)
                    .setTitle(R.string.me_papa_activity_main_exit_title)
                    .setPositiveButton(R.string.me_papa_activity_main_exit_confirm,
                            new MainFragmentActivity$ExitConfirmListener(this))
                    .setNegativeButton(R.string.me_papa_cancel, null)
                    .create();
            break;
        default:
            break;
        }
        return dialog;
    }

    public static void launchDefault(Context context) {
        launch(context, null);
    }

    /**
     * CLEAR_TOP removes activities stacked above this one. The optional data bundle is read by
     * onNewIntent when this instance receives the intent, where from=publish starts the return
     * from publishing.
     */
    public static void launch(Context context, Bundle data) {
        Intent intent = new Intent(context, MainFragmentActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (data != null) {
            intent.putExtra("data", data);
        }

        context.startActivity(intent);
    }

    public static void restartAndFinishOthers(Context context) {
        Intent intent = new Intent(context, MainFragmentActivity.class);
        // The activity is started first, then the finish-others broadcast is sent synchronously to
        // local receivers registered for that action.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        context.startActivity(intent);
        LocalBroadcastManager.getInstance(AppContext.getContext())
                .sendBroadcastSync(
                        new Intent("me.papa.MainFragmentActivity.finish.others"));
    }

    public static void launchFromPush(Context context, PushInfo pushInfo) {
        // NEW_TASK lets a non-activity context start it. The from extra sits at the top level, not
        // inside the data bundle that onNewIntent checks first, so the push action branch handles
        // these intents.
        Intent intent = new Intent(context, MainFragmentActivity.class);
        intent.putExtra("from", "push");
        intent.putExtra("push_info", pushInfo);
        intent.putExtra("push_back_stack_disable", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction("action_receive_push");

        context.startActivity(intent);
    }

    /**
     * The swipe guide of the post screens shows until the user has seen it (Preferences flag 1).
     */
    public static boolean isGuideEnabled() {
        return Preferences.getInstance().getGuideChangePost() == 1;
    }

    public static void setReturnFlag() {
        returnFlag = true;
    }

    /**
     * Returns the flag and clears it, so each set is seen by one consumer only.
     */
    public static boolean consumeReturnFlag() {
        boolean ret = returnFlag;
        returnFlag = false;

        return ret;
    }

    private static boolean returnFlag = false;

    public static void setRefreshFlag() {
        refreshFlag = true;
    }

    /**
     * Same read-and-clear contract as consumeReturnFlag.
     */
    public static boolean consumeRefreshFlag() {
        boolean ret = refreshFlag;
        refreshFlag = false;

        return ret;
    }

    private static boolean refreshFlag = false;

    private void showMenuFragment(Bundle data) {
        // 处理item id
        int id = R.id.menu_timeline;
        boolean mReload = false;
        if (data != null) {
            id = data.getInt("me.papa.activity.ARGUMENTS_KEY_EXTRA_MENU_ID");
            mReload = data.getBoolean("me.papa.activity.ARGUMENTS_KEY_EXTRA_RELOAD_FRAGMENT");
        }
        // A fragment is rebuilt only when the id changes or reload is requested; for example,
        // choosing messages twice without reload keeps the existing page.
        if (mReload || currentMenuId != id) {
            Fragment fragment = createFragment(id);
            if (fragment != null) {
                if (data != null) {
                    // The whole incoming bundle, routing keys included, becomes the new fragment's
                    // arguments.
                    fragment.setArguments(data);
                }
                FragmentTransaction ft = getSupportFragmentManager()
                        .beginTransaction();
                ft.replace(R.id.content_fragment, fragment, fragment.getClass()
                        .getName());
                ft.commitAllowingStateLoss();
                // Executing now lets refreshCurrentPage find the new fragment by id.
                getSupportFragmentManager().executePendingTransactions();
                refreshCurrentPage();
            }
        }
        // Updated even when createFragment returned null.
        currentMenuId = id;
        pager.showLeftSideBar(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same key.
        outState.putInt("mCurrMenuId", currentMenuId);
    }

    @Override
    public final void onNavSelected(Bundle data) {
        showMenuFragment(data);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getSupportFragmentManager().findFragmentById(
                R.id.content_fragment);
        if (fragment != null && fragment instanceof SettingFragment) {
            ((SettingFragment) fragment).handleActivityResult(requestCode,
                    resultCode, data);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Starts true, so an event whose dispatch threw IllegalStateException is reported as
        // handled.
        boolean handled = true;
        try {
            // 比如网页等在当前栈的情况下不处理
            if (getSupportFragmentManager().getBackStackEntryCount() <= 0
                    && KeyEvent.KEYCODE_BACK == event.getKeyCode()
                    && event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getRepeatCount() == 0) {
                // A press more than 2000 ms after the recorded one only warns and returns to the
                // main page. Presses at 10000 and 11500 ms exit; presses at 10000 and 12500 ms
                // warn twice.
                if (SystemClock.uptimeMillis() - lastBackPressTime > 2000) {
                    Toaster.show(getApplicationContext(),
                            R.string.me_papa_press_again_exit_app);
                    lastBackPressTime = SystemClock.uptimeMillis();
                    pager.showMainPage();
                } else {
                    finish();
                    // On exit the cache-clearing service runs when the saved value has not passed
                    // Utils' current one. Saving current plus one first makes it run once per
                    // value: with saved 3 and current 3, 4 is saved and the cache is cleared; on
                    // the next exit 4 is above 3, so it is skipped.
                    int cacheFinishFlag = Utils.getForceClearCache();
                    int saveFlag = Preferences.getInstance(AppContext.getContext())
                            .getForceClearCache();
                    if (saveFlag <= cacheFinishFlag) {
                        Preferences.getInstance(AppContext.getContext()).saveForceClearCache(
                                cacheFinishFlag + 1);
                        Intent intent = new Intent(AppContext.getContext(),
                                AutoClearCacheService.class);
                        intent.putExtra("clear_old", true);
                        AppContext.getContext().startService(intent);
                    }
                }
            } else {
                handled = super.dispatchKeyEvent(event);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return handled;
    }

    final boolean handleShareAction() {
        Preferences preferences = Preferences.getInstance(getApplicationContext());
        // A share intent saved in preferences is imported into a temp image file through the
        // current content fragment with request code 13. It is then marked as coming from a share
        // and cleared, so it runs once. The method always returns false.
        Intent shareActionIntent = preferences.getShareActionIntent();
        if (shareActionIntent != null) {
            File destFile = FileUtils.getTempImageFile(this);
            Fragment fragment = getSupportFragmentManager().findFragmentById(
                    R.id.content_fragment);
            GalleryUtil.importFromIntent(fragment, shareActionIntent, destFile,
                    13);

            PublisherHelper.setFromShareAction(true);
            Preferences.getInstance(getApplicationContext()).clearShareActionIntent();
        }

        return false;
    }

    final void openPlayingFeed() {
        // Opens the detail page of the post now playing as a post-type feed; with nothing playing
        // it does nothing.
        PlayAudioInfo playAudioInfo = AudioPlayControler.fromContext(
                AppContext.getContext()).getCurrPlayInfo();
        if (playAudioInfo != null) {
            Bundle args = new Bundle();
            args.putString("me.papa.fragment.ARGUMENTS_KEY_EXTRA_FEED_ID",
                    playAudioInfo.getPostId());
            args.putString("me.papa.fragment.ARGUMENTS_KEY_EXTRA_FEED_TYPE",
                    FeedType.FeedTypePost.getValue());
            FragmentUtils.showFragment(
                    getSupportFragmentManager(), new FeedDetailFragment(), args);
            pager.showLeftSideBar(true);
        }
    }

    @Override
    public final void onNavigateBack() {
        // From page index 1 the main page is shown and the sidebar's ads are refreshed; from any
        // other index showLeftSideBar(true) is called.
        if (pager.getCurrentPageIndex() == 1) {
            pager.showMainPage();
            if (leftFragment != null) {
                leftFragment.refreshAds();
            }
        } else {
            pager.showLeftSideBar(true);
        }
    }

    @Override
    public final void goBack() {
        try {
            // onBackPressed can throw IllegalStateException once the state is saved; it is only
            // logged.
            onBackPressed();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void openFriendship() {
        FriendshipActivity.start(this, 0);
    }

    /**
     * The fragment for a menu id: the left menu (6), the feed (timeline or home), daily spank,
     * messages, settings, the user's profile, a topic, the left-bar ad's big image, and drafts.
     * Other ids give null, and the menu stays as it is.
     */
    static Fragment createFragment(int menuId) {
        if (menuId == 6) {
            return new LeftFragment();
        } else if (menuId == R.id.menu_timeline || menuId == R.id.label_home) {
            return new FeedHolderFragment();
        } else if (menuId == R.id.menu_daily_spank) {
            return new DailySpankHolderFragment();
        } else if (menuId == R.id.menu_messages) {
            return new MessageHolderFragment();
        } else if (menuId == R.id.menu_setting || menuId == R.id.label_settings) {
            return new SettingFragment();
        } else if (menuId == R.id.layout_user || menuId == R.id.label_user) {
            return new ProfileFragment();
        } else if (menuId == R.id.menu_item_topic || menuId == R.id.button_topic_tag) {
            return new TopicFragment();
        } else if (menuId == R.id.img_ad_left_bar) {
            return new DailySpankDetailFragment();
        } else if (menuId == R.id.draft_layout) {
            return new DraftFragment();
        }
        return null;
    }

    static Fragment createFragment(int menuId, Bundle arguments) {
        // Arguments are set only on a non-null fragment, so an unknown id still gives null.
        Fragment fragment = createFragment(menuId);
        if (fragment != null) {
            fragment.setArguments(arguments);
        }
        return fragment;
    }

    /**
     * Tells the fragment now on the main page to refresh.
     */
    final void refreshCurrentPage() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_fragment);
        // instanceof is false for null, so an empty content slot is skipped.
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).onRefresh();
        }
    }

    /**
     * The main page's fragment may bring other menu items; the options menu is built again.
     */
    final void refreshMenu() {
        supportInvalidateOptionsMenu();
    }

    static final class ProfileCallback extends AbstractApiCallbacks<ProfileInfo> {
        final MainFragmentActivity activity;

        ProfileCallback(MainFragmentActivity activity) {
            this.activity = activity;
        }

        @Override
        protected void onSuccess(ProfileInfo profileInfo) {
            // Only a response with a user replaces the stored current user; an empty response
            // changes nothing.
            if (profileInfo != null && profileInfo.getUser() != null) {
                AuthHelper.getInstance().saveCurrentUser(profileInfo.getUser());
            }
        }
    }

    /**
     * Keeps each binding status the response holds, in the preferences onCreate checks and in
     * Variables. A binding missing from the response stays empty, so the next start asks again.
     */
    static final class BindInfoCallback extends AbstractApiCallbacks<BindInfo> {
        final MainFragmentActivity activity;

        BindInfoCallback(MainFragmentActivity activity) {
            this.activity = activity;
        }

        @Override
        protected void onSuccess(BindInfo bindInfo) {
            // A null response leaves the preferences and Variables as they were.
            if (bindInfo == null) {
                return;
            }
            Preferences preferences = Preferences.getInstance(activity);
            if (bindInfo.getWeibo() != null) {
                preferences.saveBindWeibo(bindInfo.getWeibo().getStatus());
                Variables.setBindSinaStatus(bindInfo.getWeibo().getStatus());
            }
            if (bindInfo.getQQconnect() != null) {
                preferences.saveBindQQ(bindInfo.getQQconnect().getStatus());
                Variables.setBindQQStatus(bindInfo.getQQconnect().getStatus());
            }
            if (bindInfo.getMobile() != null) {
                preferences.saveBindMobile(bindInfo.getMobile().getStatus());
                Variables.setBindMobileStatus(bindInfo.getMobile().getStatus());
            }
            if (bindInfo.getRenren() != null) {
                // Renren's status is written only to Variables.
                Variables.setBindRenrenStatus(bindInfo.getRenren().getStatus());
            }
        }
    }
}
