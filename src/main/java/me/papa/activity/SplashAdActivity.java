/*
 * Shows a launch advertisement image for a delay, then moves on to the introduction, the home
 * screen or the discovery tab. The image address, the delay in seconds and a statistics address
 * come in through the bundle given to show, and the statistics address is logged once on create. A
 * delayed task posted in onResume does the navigation. Both finish and onStop drop pending tasks,
 * so leaving the screen early cancels the move, and onStop also closes the screen. The back key is
 * ignored, and an analytics event for the ad runs from onStart to onDestroy.
 */
package me.papa.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import me.papa.Preferences;
import me.papa.R;
import me.papa.analytics.AnalyticsManager;
import me.papa.enumeration.LaunchStatus;
import me.papa.home.activity.HomeActivity;
import me.papa.home.fragment.HomeDiscoveryFragment;
import me.papa.service.AuthHelper;
import me.papa.service.ReverseListStatusService;
import me.papa.utils.GatherUtil;
import me.papa.widget.image.PaImageView;

/**
 * 展示启动广告页面
 */
public class SplashAdActivity extends FragmentActivity {
    /**
     * ad image url
     */
    public static final String ARGUMENTS_KEY_EXTRA_AD_IMAGE = "ad_image";

    /**
     * ad delay
     */
    public static final String ARGUMENTS_KEY_EXTRA_AD_DELAY = "ad_delay";

    /**
     * ad statistics
     */
    public static final String ARGUMENTS_KEY_EXTRA_AD_STATISTICS = "statistics";

    /**
     * handler
     */
    private Handler handler = new Handler();

    /**
     * ad delay default 3s
     */
    private int adDelay = 3;

    public static void show(Context context, Bundle bundle) {
        Intent intent = new Intent(context, SplashAdActivity.class);
        if (null != bundle) {
            intent.putExtras(bundle);
        }
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back presses are swallowed so the ad cannot be dismissed this way. The screen only
        // closes through the timer or by being stopped.
        return;
    }

    @Override
    public void finish() {
        // Dropping the pending navigation here stops it from starting another screen after this
        // one closes.
        handler.removeCallbacksAndMessages(null);
        super.finish();
    }

    public LaunchStatus getLaunchStatus() {
        // A non-empty stored authorization counts as logged in, and anything else, including an
        // empty value, is treated as logged out.
        if (!TextUtils.isEmpty(AuthHelper.getInstance().getAuthorization())) {
            return LaunchStatus.LaunchStatusToHome;

        } else {
            return LaunchStatus.LaunchStatusToUnLogin;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String adImageUrl = null;
        String adStatisticsUrl = null;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            adImageUrl = bundle.getString(ARGUMENTS_KEY_EXTRA_AD_IMAGE);
            // The 3-second default is kept when the bundle has no delay. The value is in seconds
            // and is converted to milliseconds in onResume.
            adDelay = bundle.getInt(ARGUMENTS_KEY_EXTRA_AD_DELAY, adDelay);
            adStatisticsUrl = bundle.getString(ARGUMENTS_KEY_EXTRA_AD_STATISTICS);
        }

        setContentView(R.layout.fragment_splash_ad);
        final PaImageView paImageView = (PaImageView) findViewById(R.id.image);
        // With no image address, the view keeps whatever the layout gives it.
        if (!TextUtils.isEmpty(adImageUrl)) {
            paImageView.setUrl(adImageUrl);
        }

        GatherUtil.saveStatisticLog(adStatisticsUrl);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AnalyticsManager.getAnalyticsLogger().endTimedEvent("splashad");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new task is posted on each resume, and a delay of 3 waits 3000 ms. Both branches show
        // the introduction when its flag is set, so only the choice between home and discovery
        // depends on login. Logged-in users also start the list status service with 100.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (getLaunchStatus() == LaunchStatus.LaunchStatusToHome) {
                    ReverseListStatusService.startService(100);
                    if (Preferences.getInstance().getIntroductionFlag()) {
                        IntroductionActivity.show(SplashAdActivity.this);
                    } else {
                        HomeDiscoveryFragment.setNeedRefresh(true);
                        HomeActivity.show(SplashAdActivity.this);
                    }
                } else {
                    if (Preferences.getInstance().getIntroductionFlag()) {
                        IntroductionActivity.show(SplashAdActivity.this);
                    } else {
                        HomeDiscoveryFragment.setNeedRefresh(true);
                        HomeActivity.showDiscovery(SplashAdActivity.this);
                    }
                }

                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                finish();
            }
        }, adDelay * 1000);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsManager.getAnalyticsLogger().logEvent("splashad", true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacksAndMessages(null);

        // Stopping cancels the timer and closes the screen unless it is already finishing, so the
        // ad is not shown again on return.
        if (!isFinishing())
            finish();
    }

}
