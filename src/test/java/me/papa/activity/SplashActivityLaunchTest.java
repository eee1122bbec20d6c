package me.papa.activity;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import me.papa.PapaApplication;
import me.papa.Preferences;
import me.papa.home.activity.HomeActivity;
import me.papa.service.SplashService;

/**
 * The launcher opens the main screen and fetches the start ad in the background (a stale
 * one is dropped when the server has none); a low-density screen gets the forbidden page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class SplashActivityLaunchTest {

    @BeforeClass
    public static void start() {
        startServer();
    }

    @AfterClass
    public static void stop() {
        stopServer();
    }

    @Test
    public void launchOpensHomeAndRefreshesTheStartAd() throws Exception {
        Preferences.getInstance().saveAdStart("{\"image\":\"http://127.0.0.1:1/gone.png\"}");
        assertTrue(launch() instanceof HomeActivity);
        runService(SplashService.class, () -> Preferences.getInstance().getAdStart().isEmpty());
        assertEquals("", Preferences.getInstance().getAdStart());
    }

    @Test
    @Config(qualifiers = "ldpi")
    public void lowDensityScreenIsSentToTheForbiddenPage() throws Exception {
        assertTrue(launch() instanceof ForbiddenActivity);
    }

    @Test
    public void aSystemDialogOverTheSplashStillOpensTheMainScreenOnce() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        // The OS's part: a system dialog covers the splash from 0.2 s to 0.5 s, within its 1.5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        splash.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        splash.resume();
        idleUntil(() -> shadowOf(splash.get()).peekNextStartedActivity() != null);
        // The OS pauses the finishing splash, shows the main screen and stops the splash after its 800 ms fade.
        splash.pause();
        assertTrue(next(splash.get()) instanceof HomeActivity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        splash.stop().destroy();
        Intent again = shadowOf(splash.get()).getNextStartedActivity();
        assertNull("the splash started a second screen: " + again, again);
    }
}
