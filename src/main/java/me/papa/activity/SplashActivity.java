/*
 * Shows the launch screen, then chooses where to go from the screen density and the stored
 * authorization, and finishes. onCreate lays out the logo, reads any widget extras, starts the
 * fetch service and calls initLaunchTask, which loads the saved ad and builds launchRunnable.
 * onResume posts that runnable 1.5 seconds later, and onStop cancels it and finishes. If the ad
 * image is already cached, the runnable plays a fade-and-zoom sequence whose end calls
 * navigateAfterSplash. Otherwise it navigates at once. handler and launchRunnable exist only after
 * onCreate, so onResume relies on that order.
 */
package me.papa.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import me.papa.AppContext;
import me.papa.Configure;
import me.papa.PapaApplication;
import me.papa.Preferences;
import me.papa.R;
import me.papa.cache.PaImageCache;
import me.papa.enumeration.LaunchStatus;
import me.papa.home.activity.HomeActivity;
import me.papa.home.fragment.HomeDiscoveryFragment;
import me.papa.model.AdStartInfo;
import me.papa.model.PushInfo;
import me.papa.model.PushParam;
import me.papa.push.GotoPageName;
import me.papa.push.PushType;
import me.papa.service.AuthHelper;
import me.papa.service.ReverseListStatusService;
import me.papa.service.SplashService;
import me.papa.utils.GatherUtil;
import me.papa.utils.StringUtils;
import me.papa.utils.ViewUtils;
import me.papa.widget.image.PaImageView;

/**
 * 进入app的第一个页面，用于加载开机图片和获取用户的授权状态
 * 
 * 
 */
public class SplashActivity extends FragmentActivity {

    private ViewGroup splashLayout;

    private ViewGroup splashLogo;

    private ImageView channelImage;

    private PaImageView adImage;

    private Handler handler;

    private Runnable launchRunnable;

    private AdStartInfo adStartInfo;

    private int screenDensity;

    /**
     * getLaunchStatus sends any device whose density is at or below this value, e.g. 120, to the
     * forbidden screen.
     */
    private int minScreenDensity = 120;

    /**
     * Set only when a saved ad parses and its image is in the cache; it decides between the
     * animated path and immediate navigation.
     */
    private boolean adImageCached;

    /**
     * widgetType and widgetId are read only for the RemoteConfiger action; 0 or an empty id means
     * no widget target.
     */
    private int widgetType;

    private String widgetId;

    /**
     * Keeps showStarCustomizedBg from looking up and inflating the stub a second time.
     */
    private boolean starCustomizedShown;

    /**
     * The ad image fades in while the splash layout fades out. When the fade-in ends, the zoom
     * runs, and its end navigates. fillAfter holds the zoomed frame until the activity finishes.
     */
    private void startSplashAnimation() {
        final Animation animZoom = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.zoom_center);
        animZoom.setFillAfter(true);
        animZoom.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation arg0) {
                navigateAfterSplash();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }

        });

        Animation animFadeIn = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.fade_in_long);
        animFadeIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                // Chains the zoom after the fade-in, so navigation waits for both animations.
                adImage.startAnimation(animZoom);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }

        });

        Animation animFadeOut = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.fade_out_long);
        animFadeOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                splashLayout.clearAnimation();
                splashLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }

        });

        // The ad view must be visible before its fade-in starts, or nothing would be seen.
        adImage.setVisibility(View.VISIBLE);
        adImage.startAnimation(animFadeIn);
        splashLayout.startAnimation(animFadeOut);
    }

    /**
     * Navigation for the animated path. Logged-in users get the home screen, and the rest get
     * discovery, unless the introduction flag is set. This path does not read the widget extras or
     * override the transition.
     */
    private void navigateAfterSplash() {
        // 根据指定的launchState进行导航
        if (getLaunchStatus() == LaunchStatus.LaunchStatusToHome) {
            // The list-status service is started only for authorized users.
            ReverseListStatusService.startService(100);
            if (Preferences.getInstance().getIntroductionFlag()) {
                IntroductionActivity.show(SplashActivity.this);
            } else {
                HomeDiscoveryFragment.setNeedRefresh(true);
                HomeActivity.show(SplashActivity.this);
            }
        } else {
            if (Preferences.getInstance().getIntroductionFlag()) {
                IntroductionActivity.show(SplashActivity.this);
            } else {
                HomeDiscoveryFragment.setNeedRefresh(true);
                HomeActivity.showDiscovery(SplashActivity.this);
            }
        }
        // Finishing removes the splash from the back stack.
        finish();
    }

    /**
     * Parses the ad JSON saved in preferences. When it yields null, adImageCached stays false and
     * the runnable retries this before navigating. Each successful parse saves the ad's
     * statistics.
     */
    private void loadAdStart() {
        String savedAdJson = Preferences.getInstance().getAdStart();
        adStartInfo = AdStartInfo.serializedData(savedAdJson);
        if (adStartInfo != null) {
            adImage.setUrl(adStartInfo.getImage());
            adImageCached = PaImageCache.getInstance().isImageCached(adStartInfo.getImage());
            GatherUtil.saveStatisticLog(adStartInfo.getStatistics());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // 预先加载AsyncTask相关的类
        try {
            // Loading these classes here, on the main thread, runs their static initializers
            // before any background thread uses them.
            Class.forName("android.os.AsyncTask");
            Class.forName("me.papa.cache.PaAsyncTask");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_splash);
        screenDensity = ViewUtils.getScreenDensity();
        splashLayout = (ViewGroup) findViewById(R.id.splash_layout);
        channelImage = (ImageView) findViewById(R.id.channel);
        channelImage.setVisibility(Configure.channelSign() ? View.VISIBLE : View.GONE);
        splashLogo = (ViewGroup) findViewById(R.id.splash_logo);
        int screenHeight = PapaApplication.getScreenHeight();
        // Multiplying before dividing keeps integer precision. For example, a 1920 px screen with
        // resource values 3 and 10 gives 1920*3/10 = 576 px. Dividing first would truncate 3/10 to
        // 0.
        int marginTop = screenHeight
                * AppContext.getInteger(R.integer.splash_margin_top) / AppContext.getInteger(R.integer.splash_height);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, marginTop, 0, 0);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        splashLogo.setLayoutParams(layoutParams);
        adImage = (PaImageView) findViewById(R.id.ad_image);

        // The customized background is considered only for a customized channel build.
        if (Configure.isCustomizedChannel()) {
            showStarCustomizedBg();
        }

        Intent intent = getIntent();
        String action = intent.getAction();
        // Widget launches carry the target id and type used later by createPushIntent.
        if (StringUtils.equals("me.papa.widget.RemoteConfiger", action)) {
            widgetId = intent.getStringExtra("widget_id");
            widgetType = intent.getIntExtra("widget_type", 0);
        }

        // 启动广告图片和配置更新的抓取service
        SplashService.startSplashFetcher(this);

        // 检查用户是否已经登录及授权
        if (AuthHelper.getInstance().isLogined()) {
            // 清除已经失效的引导页信息
            if (Preferences.getInstance().getGuideFavor() == -1) {
                // A stored guide value of -1 is cleared for logged-in users.
                Preferences.getInstance().clearGuideFavor();
            }
            // 累计打开应用程序次数
            Preferences.getInstance().addOpenAppCount();
        }
        // Must run in onCreate, because onResume uses the handler and runnable created here.
        initLaunchTask();
    }

    @Override
    public void onBackPressed() {
        // 去除打开首页前的返回事件
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing before posting keeps repeated resumes from queuing several launches, and it
        // restarts the 1.5 second wait on each resume.
        handler.removeCallbacks(launchRunnable);
        handler.postDelayed(launchRunnable, 1500);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 去除掉所有的handler回调
        handler.removeCallbacksAndMessages(null);
        // The isFinishing check avoids a second finish when navigation has already finished the
        // activity. Otherwise, leaving the splash ends it.
        if (!isFinishing()) {
            finish();
        }
    }

    private void initLaunchTask() {
        // 刚进入app时尝试加载广告页面
        loadAdStart();

        handler = new Handler();
        launchRunnable = new Runnable() {

            @Override
            public void run() {
                if (adStartInfo == null) {
                    // 当加载失败时重新进行加载
                    loadAdStart();
                }

                // 屏幕密度过低时跳转到禁用页面，除此之外的其他用户进入Home
                LaunchStatus launchStatus = getLaunchStatus();
                // This branch does not finish the activity itself. onStop finishes it once the
                // forbidden screen covers it.
                if (launchStatus == LaunchStatus.LaunchStatusToForbidden) {
                    ForbiddenActivity.show(SplashActivity.this);
                } else {
                    // With a cached ad, navigation and finish happen later in navigateAfterSplash,
                    // after the zoom ends.
                    if (adImageCached) {
                        startSplashAnimation();
                    } else {
                        // 根据指定的launchState进行导航
                        if (launchStatus == LaunchStatus.LaunchStatusToHome) {
                            ReverseListStatusService.startService(100);
                            // A widget target is used only when both the id is non-empty and the
                            // type is non-zero.
                            if (!TextUtils.isEmpty(widgetId) && widgetType != 0) {
                                Intent intent = createPushIntent();
                                startActivity(intent);
                            } else {
                                if (Preferences.getInstance().getIntroductionFlag()) {
                                    IntroductionActivity
                                            .show(SplashActivity.this);
                                } else {
                                    HomeDiscoveryFragment.setNeedRefresh(true);
                                    HomeActivity.show(SplashActivity.this);
                                }

                            }

                            // Called right after starting the activity, so the fade transition
                            // applies to that launch.
                            overridePendingTransition(R.anim.fade_in_long,
                                    R.anim.fade_out_long);
                        } else {
                            if (Preferences.getInstance().getIntroductionFlag()) {
                                IntroductionActivity.show(SplashActivity.this);
                            } else {
                                HomeDiscoveryFragment.setNeedRefresh(true);
                                HomeActivity.showDiscovery(SplashActivity.this);
                            }
                            overridePendingTransition(R.anim.fade_in_long,
                                    R.anim.fade_out_long);
                        }
                        // Finishing here covers every non-animated, non-forbidden path.
                        finish();
                    }
                }
            }
        };
    }

    /**
     * If the preference is already set, the background is inflated. If it is not set and there is
     * no access token, the preference is saved as true and the background inflated. A user with a
     * token and the preference unset sees nothing.
     */
    private void showStarCustomizedBg() {
        boolean showStarCustomized = Preferences.getInstance()
                .getShowStarCustomized();
        if (showStarCustomized) {
            if (!starCustomizedShown) {
                ViewStub stubFavorite = (ViewStub) findViewById(R.id.star_customized_bg);
                stubFavorite.inflate();
                starCustomizedShown = true;
            }
        } else {
            String accessToken = AuthHelper.getInstance().getAccessToken();
            if (TextUtils.isEmpty(accessToken) && !showStarCustomized) {
                Preferences.getInstance().saveShowStarCustomized(true);
                if (!starCustomizedShown) {
                    ViewStub stubFavorite = (ViewStub) findViewById(R.id.star_customized_bg);
                    stubFavorite.inflate();
                    starCustomizedShown = true;
                }
            }
        }
    }

    /**
     * 生成PostFragmentActivity或者GotoPageFragmentActivity的intent
     */
    private Intent createPushIntent() {
        Intent intent = null;
        // Type 1 opens a profile page through GotoPageFragmentActivity. Any other non-zero type
        // opens post playback with the widget id as the post id.
        if (widgetType == 1) {
            /** Action值：action_smart_jump；将pushinfo serializable后传入 */
            final Intent gotoIntent = new Intent(this, GotoPageFragmentActivity.class);
            gotoIntent.setAction("action_smart_jump");
            gotoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // Describes a GotoPage push whose title is the Profile page value and whose message is
            // the widget id, passed below as push_info.
            PushParam param = new PushParam();
            param.setApptitle(String.valueOf(GotoPageName.Profile.getValue()));
            param.setAppmsg(widgetId);
            PushInfo info = new PushInfo();
            info.setType(PushType.GotoPage.getValue());
            info.setParam(param);
            intent = gotoIntent;
            intent.setAction("action_smart_jump");
            intent = new Intent(this, GotoPageFragmentActivity.class);
            intent.setAction("action_smart_jump");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("push_info", info);
        } else {
            intent = new Intent(this, PostFragmentActivity.class);
            intent.setAction("action_playing_notification");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("extra_key_post_id", widgetId);
        }
        // Both kinds of intent ask the target to return to home on back.
        intent.putExtra("extra_key_push_back_home", true);
        return intent;
    }

    /**
     * Density is checked first, so a low-density device is forbidden even when authorized. For
     * example, density 120 gives forbidden, density 160 with an authorization gives home, and
     * density 160 without one gives the unlogged status.
     */
    public LaunchStatus getLaunchStatus() {
        String authorization = AuthHelper.getInstance().getAuthorization();
        LaunchStatus launchStatus = LaunchStatus.LaunchStatusToUnLogin;
        if (screenDensity <= minScreenDensity) {
            launchStatus = LaunchStatus.LaunchStatusToForbidden;
        } else if (!TextUtils.isEmpty(authorization)) {
            launchStatus = LaunchStatus.LaunchStatusToHome;
        }
        return launchStatus;
    }
}
