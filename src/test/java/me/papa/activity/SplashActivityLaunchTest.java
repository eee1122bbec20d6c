package me.papa.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import me.papa.PapaApplication;
import me.papa.Preferences;
import me.papa.server.ApiServer;
import me.papa.service.SplashService;

/**
 * Job 1: the launcher fetches the start ad in the background (a stale one is dropped when the
 * server has none) and sends a low-density screen to the forbidden page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class SplashActivityLaunchTest {

    private static ApiServer server;

    @BeforeClass
    public static void startServer() {
        String host = System.getProperty("papa.api.host");
        server = host == null ? ApiServer.start() : ApiServer.start(Integer.parseInt(host.substring(host.indexOf(':') + 1)));
        System.setProperty("papa.api.host", server.hostAndPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void splashRefreshesTheStartAd() throws Exception {
        Preferences.getInstance().saveAdStart("{\"image\":\"http://127.0.0.1:1/gone.png\"}");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        Intent fetch;
        do {
            fetch = shadowOf(splash).getNextStartedService();
            assertNotNull(fetch);
        } while (!SplashService.class.getName().equals(fetch.getComponent().getClassName()));
        Robolectric.buildService(SplashService.class, fetch).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 10000;
        while (!Preferences.getInstance().getAdStart().isEmpty() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals("", Preferences.getInstance().getAdStart());
    }

    @Test
    @Config(qualifiers = "ldpi")
    public void lowDensityScreenIsSentToTheForbiddenPage() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(ForbiddenActivity.class.getName(), next.getComponent().getClassName());
    }
}
