package me.papa.setting.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import me.papa.PapaApplication;
import me.papa.R;
import me.papa.Variables;
import me.papa.profile.AppSession;
import me.papa.server.ApiServer;
import me.papa.service.UpdateService;
import me.papa.utils.FragmentUtils;

/**
 * Job: check for an update. The server's constants name no newer version, so the version row
 * tells the user he has the latest one and offers no download.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class SettingFragmentUpdateTest {

    private static ApiServer server;

    @BeforeClass
    public static void startServer() {
        server = AppSession.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void versionRowSaysTheAppIsUpToDate() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AppSession.signUp(server, activity, "13800000561", "Alice");
        AppSession.logIn(activity, "13800000561");
        FragmentUtils.navigateToInNewActivity(activity, new SettingFragment(), null);
        FragmentActivity settings = AppSession.openNext(activity);

        settings.findViewById(R.id.setting_version).performClick();
        String latest = settings.getString(R.string.latest_version);
        AppSession.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith(latest));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(latest));
        assertEquals(2, Variables.getMsgUpdate());
        for (Intent started; (started = shadowOf(settings).getNextStartedService()) != null; ) {
            assertFalse(UpdateService.class.getName().equals(started.getComponent().getClassName()));
        }
    }
}
