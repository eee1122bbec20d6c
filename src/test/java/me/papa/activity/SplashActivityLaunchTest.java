package me.papa.activity;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.PapaApplication;
import me.papa.Preferences;
import me.papa.home.activity.HomeActivity;
import me.papa.service.SplashService;

/**
 * Job 1: the launcher opens the main screen and fetches the start ad in the background (a stale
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
}
