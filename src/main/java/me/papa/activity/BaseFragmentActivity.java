/*
 * Base activity for the app's screens: it hosts a content fragment inside a ScrollableView page
 * holder that also has a sidebar page, and it shows a bottom "banner" player bar that follows
 * MediaController's play state. onCreate builds the page holder (which sets the content view),
 * looks up the player views, creates the first fragment and registers the kick-off and
 * finish-others receivers for the activity's whole life. onResume registers the remaining
 * receivers and the play listener, hands ClickManager this activity's fragment manager, activity
 * and handler, configures the action bar and syncs the player bar; onPause undoes each of these.
 * Play-state callbacks and action-bar broadcasts are posted to the activity's handler before they
 * touch any views.
 */
package me.papa.activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;

import java.util.List;

import me.papa.AppContext;
import me.papa.R;
import me.papa.actionbar.ActionBarConfigurerProxy;
import me.papa.analytics.AnalyticsManager;
import me.papa.animation.PausableAnimationSet;
import me.papa.audio.task.DownloadController;
import me.papa.controller.MediaController;
import me.papa.controller.PlayListController;
import me.papa.controller.PreviewController;
import me.papa.database.MySqlLiteDataBase;
import me.papa.detail.enums.FromType;
import me.papa.detail.fragment.PlayerFragment;
import me.papa.enumeration.FeedType;
import me.papa.fragment.BaseFragment;
import me.papa.fragment.OfflineHolderFragment;
import me.papa.home.activity.HomeActivity;
import me.papa.home.fragment.SidebarFragment;
import me.papa.listener.OnActionbarClickListener;
import me.papa.listener.OnInterceptKeyListener;
import me.papa.model.AudioInfo;
import me.papa.model.PostInfo;
import me.papa.service.ActionBarService;
import me.papa.service.AudioProgressStoreService;
import me.papa.service.ClickManager;
import me.papa.service.PushService;
import me.papa.service.ReverseListStatusService;
import me.papa.service.SensorController;
import me.papa.store.FeedStore;
import me.papa.utils.AudioHelper;
import me.papa.utils.FootPrintUtil;
import me.papa.utils.FragmentUtils;
import me.papa.utils.GatherUtil;
import me.papa.utils.HomeActivityUtils;
import me.papa.utils.StringUtils;
import me.papa.utils.Utils;
import me.papa.widget.image.PaImageView;
import me.papa.widget.sidebar.ScrollableView;

/**
 * @description 基础Activity，用于管理Fragment，为各种通用特性提供基类。
 *              <p>
 *              “横幅”播放控制条相关代码放在此类
 */
public class BaseFragmentActivity extends FragmentActivity implements MediaController.PlayStateChangeListener, OnActionbarClickListener, ScrollableView.PageEventObserver, ScrollableView.PageProvider {

    public static final String ANIMATION_TO_ADDTEXT = "me.papa.activity.TO_ADDTEXT";

    public static final String ARGUMENTS_FRAGMENT_REPLACE = "ARGUMENTS_FRAGMENT_REPLACE";
    public static final String ARGUMENTS_ENTER_ANIMATION = "me.papa.activity.ARGUMENTS_ENTER_ANIMATION";
    public static final String ARGUMENTS_EXIT_ANIMATION = "me.papa.activity.ARGUMENTS_EXIT_ANIMATION";
    public static final String ARGUMENTS_FULL_SCREEN = "me.papa.activity.ARGUMENTS_FULL_SCREEN";
    /**
     * Read in onCreate into fragmentClassName; later showFragment calls overwrite it.
     */
    public static final String ARGUMENT_EXTRA_FRAGMENT_NAME = "me.papa.activity.ARGUMENT_EXTRA_FRAGMENT_NAME";
    public static final String ARGUMENT_EXTRA_BUNDLE = "me.papa.activity.ARGUMENT_EXTRA_BUNDLE";
    /**
     * navigateToPlayer always sets this to true in the bundle it passes to the player screen.
     */
    public static final String ARGUMENT_EXTRA_ANIMATION_UP = "me.papa.activity.ARGUMENT_EXTRA_ANIMATION_UP";
    public static final String ARGUMENT_EXTRA_ANIMATION_CUSTOM = "me.papa.activity.ARGUMENT_EXTRA_ANIMATION_CUSTOM";
    public static final String ARGUMENT_EXTRA_ANIMATION_PA_CAMERA = "me.papa.activity.ARGUMENT_EXTRA_ANIMATION_PA_CAMERA";
    public static final String ARGUMENT_EXTRA_ANIMATION_FADE = "me.papa.activity.ARGUMENT_EXTRA_ANIMATION_FADE";
    public static final String ARGUMENT_EXTRA_NO_ANIMATION = "me.papa.activity.ARGUMENT_EXTRA_NO_ANIMATION";
    /**
     * Local broadcast that finishReceiver listens for. It is sent on logout, and on relogin before
     * Honeycomb, to close every screen that has it registered.
     */
    public static final String ACTION_KICK_OFF = "me.papa.BaseFragmentActivity.ACTION_KICK_OFF";
    /**
     * Uses the same action string as HomeActivityUtils, so the senders there and the filter here
     * match.
     */
    public static final String ACTION_FINISH_OTHERS = HomeActivityUtils.ACTION_FINISH_OTHERS;

    protected boolean finishingOthers; // 用于控制是否要关闭其他activity
    protected ViewGroup playerLayout; // 播放控制条容器(横幅)
    protected ScrollableView pageView; // 滑动容器
    /**
     * Starts as the intent extra; each showFragment call replaces it with the class name of the
     * fragment it shows.
     */
    protected String fragmentClassName; // 当前Fragment的类名
    /**
     * Set together with contentFragment in attachFragment.
     */
    protected BaseFragment currentFragment;
    protected BaseFragment fragment;
    protected boolean noAnimation;
    protected boolean isTranslucent;
    protected BaseFragment contentFragment; // 主屏Fragment
    protected SidebarFragment sidebarFragment; // 侧边栏Fragment
    protected String clickedPostId;
    /**
     * Stops fadeInPlayer or fadeOutPlayer from starting while another fade runs. The fade's
     * onAnimationEnd sets it back to false.
     */
    protected boolean animating;
    private PaImageView playerPhoto;
    private ViewGroup animationLayout;
    private ViewGroup animationLayoutFake;
    private LayoutAnimationController layoutAnimation;
    /**
     * Built once, then paused and resumed instead of restarted, so the photo keeps its angle
     * across pauses.
     */
    private PausableAnimationSet rotateAnimation;
    private PausableAnimationSet pulseAnimation;
    /**
     * Nothing in this class sets this back to false, so the layoutAnimation.start() guarded by it
     * in updatePlayerBar and onPlayStateChange runs at most once per activity.
     */
    private boolean rotating;
    private AudioManager audioManager;
    private OnInterceptKeyListener keyInterceptor;
    /**
     * Created with the activity, so work posted to it runs on the activity's thread. ClickManager
     * also holds it while the activity is resumed.
     */
    private Handler handler = new Handler();
    /**
     * -1 means no position has been recorded.
     */
    protected int clickedPosition = -1;// 点击的position

    /**
     * 监听退出广播<br>
     * 此广播 包括 单点登录 和 用户主动登出 两种行为
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every BaseFragmentActivity keeps this registered from onCreate to onDestroy, so one
            // ACTION_KICK_OFF closes every such screen, HomeActivity included.
            finish();
        }
    };

    /**
     * 监听finishOthers广播，非主页调用的finish方法，就关闭后面堆积起来的页面
     */
    private BroadcastReceiver finishOthersReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // HomeActivity ignores this broadcast and stays as the root, and so does a screen that
            // is closing already (its finish may be what sent it). finishingOthers is set before
            // finish() so code run during finishing can tell this case from a normal close.
            if (!(BaseFragmentActivity.this instanceof HomeActivity) && !isFinishing()) {
                finishingOthers = true;
                finish();
            }
        }
    };

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onResume for the NOT_WIFI action. The user is asked about downloading
            // only when the database reports a pending download task.
            if (MySqlLiteDataBase.getInstance().hasDownLoadingTask()) {
                DownloadController.getInstance().askDownLoad(BaseFragmentActivity.this);
            }
        }
    };

    private BroadcastReceiver actionBarReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Posted to the handler so the action bar is configured on the activity's thread after
            // onReceive returns.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ActionBarService.getInstance().configureActionBar(findActionBarView());
                }
            });

        }
    };

    private BroadcastReceiver reloginReceiver = new BroadcastReceiver() {

        @Override
        @SuppressLint("InlinedApi")
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // 不合法，需要重新登陆
            if ("me.papa.intent.action.RELOGIN".equals(action)) {

                // This activity stops audio and finishes before the login screen is started below.
                clearSessionAndFinish(context);

                Intent loginIntent = new Intent(BaseFragmentActivity.this, LoginRegisterActivity.class);

                // From Honeycomb on, NEW_TASK|CLEAR_TASK clears the task when login starts, which
                // takes the other screens with it. Older versions lack CLEAR_TASK, so the kick-off
                // broadcast closes them instead.
                if (Utils.hasHoneycomb()) {
                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                } else {
                    // 2.3通过广播方式关闭
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_KICK_OFF));
                }

                startActivity(loginIntent);

            }
            // 用户手动退出
            else if ("me.papa.intent.action.LOGOUT".equals(action)) {

                clearSessionAndFinish(context);

                // No login screen is opened on logout; the kick-off closes every registered
                // screen.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BaseFragmentActivity.ACTION_KICK_OFF));
            }
        }
    };

    /**
     * A layout may carry the real action bar or a placeholder with the id actionbar_fake. If it
     * has neither, null goes on to ActionBarService.
     */
    private View findActionBarView() {
        View actionbarView = findViewById(R.id.actionbar);
        if (actionbarView == null) {
            actionbarView = findViewById(R.id.actionbar_fake);
        }
        return actionbarView;
    }

    /**
     * The pulse scales Y from 0 to 1 with its pivot at the bottom edge (pivotY 1 relative to
     * self). It lasts 500 ms, repeats forever and reverses, so each bar grows up and shrinks back
     * about once a second.
     */
    private Animation getPulseAnimation() {
        if (pulseAnimation == null) {
            pulseAnimation = new PausableAnimationSet(true);
            pulseAnimation.setInterpolator(new LinearInterpolator());

            Animation scaleAnimation = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF, 1);
            scaleAnimation.setDuration(500);
            scaleAnimation.setRepeatCount(Animation.INFINITE);
            scaleAnimation.setRepeatMode(Animation.REVERSE);
            pulseAnimation.addAnimation(scaleAnimation);
        }

        return pulseAnimation;
    }

    /**
     * Nothing happens without playerPhoto. The set is loaded once from R.anim.rotate_animation.
     */
    private void startRotateAnimation() {

        if (playerPhoto != null) {

            if (rotateAnimation == null) {

                rotateAnimation = new PausableAnimationSet(true);
                rotateAnimation.setInterpolator(new LinearInterpolator());

                Animation anim = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.rotate_animation);
                rotateAnimation.addAnimation(anim);
            }

            // The animation is started only when nothing is attached, so repeated calls don't
            // restart it. resume() then continues a paused rotation from where it stopped.
            if (playerPhoto.getAnimation() == null) {

                playerPhoto.startAnimation(rotateAnimation);
            }

            rotateAnimation.resume();
        }
    }

    private void pauseRotateAnimation() {
        if (rotateAnimation != null) {
            rotateAnimation.pause();
        }
    }

    /**
     * Removes the rotation from the photo after 500 ms, so the next startRotateAnimation finds
     * getAnimation() null and starts it again.
     */
    private void clearPhotoAnimationDelayed() {
        if (playerPhoto != null) {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    playerPhoto.clearAnimation();
                }
            }, 500);
        }
    }

    /**
     * Swaps the fake placeholder for the real animated layout and reattaches and restarts the
     * pulse controller. This expects animationLayoutFake to exist whenever animationLayout does.
     */
    private void showAnimationLayout() {

        if (layoutAnimation != null && animationLayout != null) {
            animationLayoutFake.setVisibility(View.GONE);
            animationLayout.setVisibility(View.VISIBLE);
            animationLayout.setLayoutAnimation(layoutAnimation);
            layoutAnimation.start();
        }
    }

    /**
     * The reverse of showAnimationLayout: it detaches the controller, hides the animated layout
     * and shows the placeholder in its place.
     */
    private void hideAnimationLayout() {

        if (animationLayout != null) {
            animationLayout.setLayoutAnimation(null);
            animationLayout.setVisibility(View.GONE);
            animationLayoutFake.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 更新播放控制条
     */
    private void updatePlayerBar() {
        // Called from onResume to bring the bar in line with the player's current state. It needs
        // initPlayerViews to have run. The bar shows only when this screen opts in, a post has
        // been played and a play list exists.
        MediaController controller = MediaController.getInstance();
        if (shouldShowPlayer() && controller.hasPlayedPost() && PlayListController.getInstance().hasPlayList()) {
            PostInfo postInfo = controller.getCurrentPlayPost();
            AudioInfo audioInfo = controller.getActiveAudio();
            playerLayout.setVisibility(View.VISIBLE);

            // STOPPED leaves the animated layout as it is. PLAYING shows the pulse, and any other
            // state hides it.
            int state = audioInfo.getState();
            if (state != AudioInfo.STOPPED) {
                if (!rotating) {
                    rotating = true;
                    layoutAnimation.start();
                }

                if (state == AudioInfo.PLAYING) {
                    showAnimationLayout();
                } else {
                    hideAnimationLayout();
                }
            }

            // The rotation is started only while playing; otherwise it keeps whatever state
            // onPause left it in.
            if (state == AudioInfo.PLAYING) {
                startRotateAnimation();
            }
            playerPhoto.setUrl(postInfo.getImageSmall());
        } else {
            // The fades use fillAfter, so any fade left attached is cleared before the bar goes
            // GONE.
            playerLayout.clearAnimation();
            playerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Called once from onCreate to put the first fragment in place. The screens name this step
     * createFragment, loadFragment, createContentFragment or initFragment; each default hands on
     * to the next, so the one a screen overrides runs.
     */
    protected BaseFragment getDefaultFragment() {
        return createFragment();
    }

    protected BaseFragment createFragment() {
        return loadFragment();
    }

    protected BaseFragment loadFragment() {
        return createContentFragment();
    }

    /**
     * Relies on initFragment to set contentFragment, normally through attachFragment. With the
     * default empty initFragment this returns null and no fragment is shown.
     */
    protected BaseFragment createContentFragment() {
        initFragment();
        return contentFragment;
    }

    protected void initFragment() {
    }

    /**
     * The ways the screens put a fragment into the content container: it replaces what is there
     * and becomes the content fragment.
     */
    protected void attachFragment(Fragment fragment, Bundle args) {
        showFragment(fragment, args);
        if (fragment instanceof BaseFragment) {
            contentFragment = (BaseFragment) fragment;
            currentFragment = contentFragment;
        }
    }

    protected void attachFragment(Fragment fragment) {
        attachFragment(fragment, null);
    }

    protected void addFragment(Fragment fragment) {
        attachFragment(fragment, null);
    }

    protected void setContentFragment(Fragment fragment) {
        attachFragment(fragment, null);
    }

    protected void replaceFragment(Fragment fragment) {
        attachFragment(fragment, null);
    }

    /**
     * Screens that draw their own full page; read only by the screens that name them.
     */
    protected boolean isStandaloneFragment() {
        return false;
    }

    protected boolean isFullScreenFragment() {
        return false;
    }

    /**
     * The older screens answer their header bar through these: back goes the way of the action
     * bar's back button.
     */
    public void goBack() {
        onActionbarBack();
    }

    public void handleBackKey() {
        goBack();
    }

    /**
     * Does nothing here; screens with a header action override it.
     */
    public void onHeaderAction() {
    }

    public void onNavigateBack() {
        goBack();
    }

    public void openFriendship() {
    }

    public void onPublishClick() {
    }

    /**
     * Cancels all of the app's notifications and force-stops and resets the shared
     * MediaController, so nothing keeps playing after sign-out. It then finishes only this
     * activity; the callers close the others.
     */
    protected void clearSessionAndFinish(Context context) {

        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

        MediaController.getInstance().forceStopAudio(true);
        MediaController.getInstance().reset();

        finish();
    }

    /**
     * Unlike the two-argument form, this one always uses layout_container_main with null arguments
     * and has no null check.
     */
    protected void showFragment(Fragment fragment) {
        fragmentClassName = fragment.getClass().getName();
        FragmentUtils.replaceFragment(R.id.layout_container_main, getSupportFragmentManager(), fragment, null);
    }

    protected void showFragment(Fragment fragment, Bundle args) {
        // A null fragment leaves nothing to show, so the activity closes.
        if (fragment == null) {
            // 没有Fragment需要关掉当前的activity
            finish();
            return;
        }
        fragmentClassName = fragment.getClass().getName();
        FragmentUtils.replaceFragment(getContainerId(), getSupportFragmentManager(), fragment, args);
    }

    /**
     * The main container, or the single one of the content-only layout (R.id.fragment).
     */
    private int getContainerId() {
        if (findViewById(R.id.layout_container_main) == null && findViewById(R.id.fragment) != null) {
            return R.id.fragment;
        }
        return R.id.layout_container_main;
    }

    /**
     * Default false. It gates updatePlayerBar's display, the play-listener registration and the
     * animation cleanup in onPause.
     */
    protected boolean shouldShowPlayer() {
        return false;
    }

    /**
     * The ScrollableView becomes the content view, with this activity as its page observer and
     * provider. The content page is inflated from getLayoutId(), so views in that layout can be
     * found only after this runs.
     */
    protected void setupScrollableView() {
        pageView = new ScrollableView(this);
        pageView.setPageEventObserver(this);
        pageView.setPageProvider(this);
        pageView.addContentPage(getLayoutId());
        setContentView(pageView);
    }

    /**
     * Builds the page holder; screens with a page holder of their own override it.
     */
    protected void initPager() {
        setupScrollableView();
    }

    /**
     * Runs on resume and after each back-stack change, so the key interceptor and the action bar
     * follow the fragment now in layout_container_main. It assumes that fragment is a
     * BaseFragment. With no fragment there, keyInterceptor keeps its earlier value.
     */
    public void configureActionBar() {

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.layout_container_main);
        if (fragment != null) {

            // 输入键拦截
            if (fragment instanceof OnInterceptKeyListener) {
                keyInterceptor = (OnInterceptKeyListener) fragment;
            } else {
                keyInterceptor = null;
            }

            // ActionBar 设置
            if (((BaseFragment) fragment).getActionBarConfigurer() != null) {

                // The fragment's configurer is wrapped in a proxy before it is attached to the
                // shared ActionBarService.
                ActionBarService.getInstance().attach(
                        new ActionBarConfigurerProxy(((BaseFragment) fragment).getActionBarConfigurer()) {
                            @Override
                            public boolean showBackButton() {
                                return super.showBackButton() ? Boolean.TRUE : Boolean.FALSE;
                            }
                        });
            }
        }
    }

    /**
     * The content view must already contain player_layout, player_photo, animation_layout and
     * animation_layout_fake. A tap on the bar opens the player with no extra arguments.
     */
    protected void initPlayerViews() {
        playerLayout = (ViewGroup) findViewById(R.id.player_layout);
        playerLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                navigateToPlayer(null);
            }
        });

        playerPhoto = (PaImageView) findViewById(R.id.player_photo);
        animationLayout = (ViewGroup) findViewById(R.id.animation_layout);
        animationLayoutFake = (ViewGroup) findViewById(R.id.animation_layout_fake);
        // The delay is a fraction of the child animation's 500 ms, so each child of
        // animationLayout starts 0.25 × 500 = 125 ms after the one before it.
        layoutAnimation = new LayoutAnimationController(getPulseAnimation(), 0.25f);
        animationLayout.setLayoutAnimation(layoutAnimation);

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A Back press while the sidebar page is showing returns to the content page and is
        // consumed. Any other event goes first to the current fragment's interceptor; if that
        // returns true, the event is consumed and super never sees it.
        if (KeyEvent.KEYCODE_BACK == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN && pageView != null &&
                pageView.getCurrentPageIndex() == ScrollableView.PageIndex.Sidebar.getValue()) {

            showContent();
        } else if (keyInterceptor == null || !keyInterceptor.isInterceptKey(event)) {
            return super.dispatchKeyEvent(event);
        }
        return true;
    }

    /**
     * Screens override this to inflate their own layout into the content page.
     */
    protected int getLayoutId() {
        return R.layout.activity_base;
    }

    /**
     * Fades in over 150 ms. The bar is made VISIBLE before the animation starts, otherwise the
     * fade would not be seen. Nothing happens if a fade is running or the bar is already visible.
     */
    protected void fadeInPlayer() {
        if (!animating && playerLayout.getVisibility() != View.VISIBLE) {
            animating = true;
            Animation animation = new AlphaAnimation(0f, 1f);
            animation.setFillAfter(true);
            animation.setDuration(150l);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            playerLayout.setVisibility(View.VISIBLE);
            playerLayout.startAnimation(animation);
        }
    }

    /**
     * fillAfter keeps the bar transparent until onAnimationEnd clears the animation and sets it
     * GONE. Only a visible bar is faded.
     */
    protected void fadeOutPlayer() {
        if (!animating && playerLayout.getVisibility() == View.VISIBLE) {
            animating = true;
            Animation animation = new AlphaAnimation(1f, 0f);
            animation.setFillAfter(true);
            animation.setDuration(150l);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    playerLayout.clearAnimation();
                    playerLayout.setVisibility(View.GONE);
                    animating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            playerLayout.startAnimation(animation);
        }
    }

    public int getClickedPosition() {
        return clickedPosition;
    }

    public String getClickedPostId() {
        return clickedPostId;
    }

    /**
     * Does nothing when no view has focus, since there is no window token to hide the keyboard
     * from.
     */
    public void hideKeyboard() {

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View focusView = getCurrentFocus();
        if (focusView != null) {
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }
    }

    /**
     * The app counts as foreground only if a running process whose name equals the package name,
     * ignoring case, has IMPORTANCE_FOREGROUND. For a package "a.b", a process named "a.b:push"
     * does not match. A null process list gives false.
     */
    public boolean isAppOnForeground() {
        // Returns a list of application processes that are running on the
        // device
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
            return false;

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (StringUtils.equalsIgnoreCase(appProcess.processName, packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns without opening anything when nothing is playing. The current post is put into
     * FeedStore if absent, so the store holds the post whose id is in the bundle. A caller's
     * bundle is reused and extended; otherwise a new one is made. The refer tag is added only when
     * it is non-empty.
     */
    public void navigateToPlayer(Bundle bundle) {
        PreviewController.getInstance().fillWithMediaPid();
        PostInfo postInfo = MediaController.getInstance().getCurrentPlayPost();
        if (postInfo == null) {
            return;
        }
        FeedStore.getInstance().putIfAbsent(postInfo);
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putBoolean(BaseFragmentActivity.ARGUMENT_EXTRA_ANIMATION_UP, true);
        bundle.putString("me.papa.fragment.ARGUMENT_EXTRA_POST_ID", postInfo.getId());
        bundle.putString("me.papa.fragment.ARGUMENT_EXTRA_FEED_TYPE", FeedType.Post.getValue());
        bundle.putInt("me.papa.fragment.ARGUMENT_EXTRA_FROM", FromType.FROM_NAV_PLAYER.getValue());
        bundle.putInt("me.papa.fragment.ARGUMENT_EXTRA_PREVIEW_INDEX", PlayListController.getInstance().getIndex());
        String refer = PlayListController.getInstance().getTag();
        if (!TextUtils.isEmpty(refer)) {
            bundle.putString("me.papa.fragment.ARGUMENTS_KEY_EXTRA_REFER", refer);
        }
        FragmentUtils.navigateToInNewActivity(this, new PlayerFragment(), bundle);
    }

    @Override
    public void onActionbarBack() {
        // The keyboard is hidden before going back. An IllegalStateException from onBackPressed,
        // which a fragment transaction after the state is saved can throw, is logged instead of
        // crashing.
        try {
            hideKeyboard();
            onBackPressed();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ids other than these two are ignored.
     */
    public void onActionbarClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_transparent_back:
                onActionbarBack();
                break;
            case R.id.actionbar_transparent_offline:
                FragmentUtils.navigateToInNewActivity(this, new OfflineHolderFragment(), null);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is handed to the fragment in the main container first, then super's own
        // handling runs.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.layout_container_main);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onContentPageShown(ViewGroup group) {
        // do nothing
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null && getIntent().getExtras() != null) {
            fragmentClassName = getIntent().getExtras().getString(ARGUMENT_EXTRA_FRAGMENT_NAME);
        }
        // initPager sets the content view, so it has to come before initPlayerViews looks up the
        // player views.
        initPager();
        initPlayerViews();
        // The return value is not used; the call attaches the first fragment as a side effect.
        getDefaultFragment();
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                configureActionBar();
            }
        });
        // Used by onKeyDown to change the volume.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // finishReceiver is registered on every version; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter(ACTION_KICK_OFF));
        LocalBroadcastManager.getInstance(this).registerReceiver(finishOthersReceiver, new IntentFilter(ACTION_FINISH_OTHERS));
    }

    @Override
    protected void onDestroy() {
        // Unregisters the two receivers that onCreate registered.
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishOthersReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the audio play service exists, the volume keys change the stream SensorController
        // reports instead of the default one, show the system volume UI and are consumed. All
        // other keys, and every key when there is no service, go to super.
        if (MediaController.getInstance().getAudioPlayService() == null) {
            return super.onKeyDown(keyCode, event);
        }
        int stream = SensorController.getInstance().getStream();
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            audioManager.adjustStreamVolume(stream, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            audioManager.adjustStreamVolume(stream, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public void onPageLoaded() {
        // do nothing
    }

    @Override
    protected void onPause() {
        // Undoes onResume, using the same shouldShowPlayer condition for the listener.
        // ClickManager's references are cleared so it doesn't keep a paused activity.
        super.onPause();
        if (shouldShowPlayer()) {
            MediaController.getInstance().unregisterBasePlayListener(this);
            hideAnimationLayout();
            pauseRotateAnimation();
            clearPhotoAnimationDelayed();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(actionBarReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reloginReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
        ClickManager.getInstance().setFragmentManager(null);
        ClickManager.getInstance().setCurrentActivity(null);
        ClickManager.getInstance().setHandler(null);
    }

    @Override
    public void onPlayStateChange(final PostInfo post, boolean setImage, final AudioHelper.State state) {

        handler.post(new Runnable() {

            @Override
            public void run() {

                MediaController controller = MediaController.getInstance();
                AudioInfo audioInfo = controller.getActiveAudio();

                // A null post means nothing is current: the bar is faded out.
                if (post == null) {

                    hideAnimationLayout();
                    pauseRotateAnimation();
                    fadeOutPlayer();

                } else if (audioInfo != null && (audioInfo.isPostAudio() || audioInfo.getState() != AudioInfo.STOPPED)) {
                    // The bar animates only when the helper is Playing or Preparing, the audio is
                    // PLAYING and the controller really plays.
                    boolean preparing = state == AudioHelper.State.Playing || state == AudioHelper.State.Preparing;

                    if (preparing && audioInfo.getState() == AudioInfo.PLAYING && controller.isPlaying()) {

                        fadeInPlayer();
                        playerPhoto.setUrl(post.getImageSmall());

                        if (!rotating) {
                            rotating = true;
                            layoutAnimation.start();
                        }

                        showAnimationLayout();

                        startRotateAnimation();
                    } else if (state == AudioHelper.State.Stopped && !controller.isPlaying() && PlayListController.getInstance().isLast()) {

                        hideAnimationLayout();
                        pauseRotateAnimation();

                        if (PlayListController.getInstance().isEmpty()) {
                            fadeOutPlayer();
                        }
                    } else {

                        fadeInPlayer();
                        playerPhoto.setUrl(post.getImageSmall());
                        hideAnimationLayout();
                        pauseRotateAnimation();
                    }
                } else {

                    // Audio that is neither post audio nor running hides the bar.
                    hideAnimationLayout();
                    pauseRotateAnimation();
                    fadeOutPlayer();
                }
            }
        });
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // After a restore, the content page is shown again and the content fragment is updated.
        showContent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returns to the content page passing false, unlike showContent, which passes true and
        // also updates the fragment.
        setNeedShowContent();
        if (shouldShowPlayer()) {
            MediaController.getInstance().registerBasePlayListener(this);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(actionBarReceiver, new IntentFilter("me.papa.service.action_bar_updated"));
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, new IntentFilter("me.papa.intent.action.NOT_WIFI"));

        IntentFilter filter = new IntentFilter();
        filter.addAction("me.papa.intent.action.RELOGIN");
        filter.addAction("me.papa.intent.action.LOGOUT");
        LocalBroadcastManager.getInstance(this).registerReceiver(reloginReceiver, filter);

        ClickManager.getInstance().setFragmentManager(getSupportFragmentManager());
        ClickManager.getInstance().setCurrentActivity(this);
        ClickManager.getInstance().setHandler(handler);

        // configureActionBar attaches the top fragment's configurer, then the service applies it
        // to this layout's action bar view. Only after that is the player bar synced.
        configureActionBar();
        ActionBarService.getInstance().configureActionBar(findActionBarView());

        updatePlayerBar();
    }

    @Override
    public void onSidebarPageShown(ViewGroup group) {
        // do nothing
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsManager.getAnalyticsLogger().onStartSession(this);
        PushService.setAppForeGround(true);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The background work runs only once no foreground process of the app is left, not on
        // every stop. The analytics session ends on every stop.
        if (!isAppOnForeground()) {

            PushService.setAppForeGround(false);

            // 发送日志
            GatherUtil.sendLog();
            AudioProgressStoreService.start(101);
            ReverseListStatusService.startService(101);
            FootPrintUtil.getInstance().sendFootPrint();
        }

        AnalyticsManager.getAnalyticsLogger().onEndSession(this);
    }

    /**
     * Has no effect until a content fragment is attached.
     */
    public void refresh() {

        if (contentFragment != null) {
            contentFragment.onRefresh();
        }
    }

    @Override
    public boolean requestContent(ViewGroup group) {

        // Nothing
        return false;
    }

    /**
     * On the first build the group is empty, so a SidebarFragment is created once and put into
     * R.id.sidebar. A failed transaction is logged, not thrown. Later calls only re-layout the
     * group. Both paths return false.
     */
    @Override
    public boolean requestSidebar(ViewGroup group) {

        if (group.getChildCount() == 0) {

            // 首次构建，创建并加入新 Fragment 到视图中
            if (sidebarFragment == null) {
                sidebarFragment = new SidebarFragment();
            }

            try {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.sidebar, sidebarFragment);
                fragmentTransaction.commit();

            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            group.requestLayout();
        }
        return false;
    }

    public boolean resetView() {
        // false when there is no page holder.
        return pageView != null ? pageView.reset() : false;
    }

    public void setClickedPosition(int clickedPosition) {
        this.clickedPosition = clickedPosition;
    }

    public void setClickedPostId(String clickedPostId) {
        this.clickedPostId = clickedPostId;
    }

    /**
     * The content page is switched to only when it is not already showing.
     */
    public void setNeedShowContent() {
        if (pageView != null && !pageView.isShowContent()) {
            pageView.showContent(false);
        }
    }

    public void showContent() {
        if (pageView != null) {
            pageView.showContent(true);
            if (contentFragment != null) {
                contentFragment.onUpdate();
            }
        }
    }

    /**
     * The post id is recorded before the sidebar opens. The album reaches the sidebar only if
     * sidebarFragment already exists, which requestSidebar arranges on the first build.
     */
    public void showSidebar(String postId, String album) {
        if (pageView != null) {
            setClickedPostId(postId);
            pageView.showSidebar(true);
            if (sidebarFragment != null) {
                sidebarFragment.setAlbum(album);
                sidebarFragment.onUpdate();
            }
        }
    }
}
