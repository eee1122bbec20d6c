/*
 * Drives the update check. At start the app saves constants naming this server, and the version
 * row then reports 1.0 as latest. After the server releases a newer version, a fresh launch offers
 * it and UpdateService downloads the package and starts the installer. The second test points
 * downloads at a closed port and expects the error toast. The server starts and stops around each
 * test, so each test begins with a new server.
 */
package me.papa.setting.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import java.io.File;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import me.papa.JobRig;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.service.UpdateService;

/**
 * At start the app reads the server's constants: with the installed version the latest,
 * nothing is offered and the settings' version row says so. Once the server names version 1.1, the
 * next start offers it, and OK downloads the package from the server and hands it to the installer.
 * With the download host unreachable, the download ends in the app's error message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class SettingFragmentUpdateTest {

    @Before
    public void start() {
        JobRig.startServer();
    }

    @After
    public void stop() {
        JobRig.stopServer();
    }

    @Test
    public void updateOfferedAtStartDownloadsFromTheServer() throws Exception {
        FragmentActivity home = launch();
        // The version check below relies on the saved constants, so the test waits until they
        // contain this server's host and port.
        idleUntil(() -> me.papa.Preferences.getInstance().getConstants().contains(server.hostAndPort()));
        // With 1.0 installed and nothing newer, start shows no offer dialog.
        assertNull(ShadowDialog.getLatestDialog());
        user("13800000561", "Alice");
        signIn(home, "13800000561");
        home.findViewById(R.id.home_discovery).performClick();
        home.findViewById(R.id.home_self).performClick();
        home.findViewById(R.id.actionbar_custom_right_container).findViewById(R.id.actionbar_compose).performClick();
        FragmentActivity settings = next(home);
        settings.findViewById(R.id.setting_version).performClick();
        // The expected toast is the latest-version text followed by " (1.0", the installed
        // version.
        String latest = settings.getString(R.string.latest_version) + " (1.0";
        idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(latest));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(latest));

        server.release("1.1");
        // A second launch reads the constants again and now finds 1.1 offered.
        launch();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && find(dialog(), "Latest version 1.1") != null);
        tap(dialog(), "OK");
        File apk = new File(me.papa.utils.FileUtils.getAppFolderPath() + "papa.apk");
        // The service runs until the application starts an activity. That activity must be the
        // installer: an APK-type Intent pointing at papa.apk in the app folder, with a non-empty
        // file.
        runService(UpdateService.class, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(install);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("file://" + apk.getPath(), install.getDataString());
        assertTrue(apk.length() > 0);
    }

    @Test
    public void unreachableDownloadHostShowsTheError() throws Exception {
        int closed;
        // Port 0 asks the system for a free port. Closing the socket at once leaves a port with
        // nothing listening, which downloads are then moved to.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        server.release("1.2");
        server.moveDownloads(closed);
        launch();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && find(dialog(), "Latest version 1.2") != null);
        tap(dialog(), "OK");
        String error = RuntimeEnvironment.getApplication().getString(R.string.update_download_error);
        runService(UpdateService.class, () -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        // A failed download must not start the installer.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }
}
