/*
 * Covers two ways a session ends: Sign out in settings, and a session logged out on the server
 * alone. The helper accepted tells whether a token still works by asking the server for the user.
 * The second test expects the login screen at the next tab change, then a wrong-password toast,
 * then a working token once the right password is typed.
 */
package me.papa.setting.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import me.papa.JobRig;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.activity.LoginRegisterActivity;
import me.papa.service.AuthHelper;

/**
 * Signing out from the settings ends the session on the server too; a session the server
 * dropped sends the user to the login screen at his next step, where he signs in again (after a
 * mistyped password).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class SettingFragmentLogoutTest {

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
    }

    private static boolean accepted(String as) throws Exception {
        // A rejected token gets a reply containing "login needed". Any other reply counts as
        // accepted.
        return !api(as, "user").contains("login needed");
    }

    @Test
    public void signOutFromSettings() throws Exception {
        user("13800000401", "Finn");
        FragmentActivity home = signedIn("13800000401");
        // The token is copied before signing out so it can still be tried against the server
        // afterwards.
        String session = token;
        FragmentActivity settings = openSettings(home);
        tap(settings.getWindow().getDecorView(), "Sign out");

        idleUntil(settings::isFinishing);
        assertTrue(settings.isFinishing());
        assertFalse(AuthHelper.getInstance().isLogined());
        assertFalse(accepted(session));
    }

    @Test
    public void droppedSessionLeadsToSignInAgain() throws Exception {
        user("13800000402", "Gail");
        FragmentActivity home = signedIn("13800000402");
        // Only the server ends the session here. The app keeps its token until its next step.
        api(token, "logout");

        home.findViewById(R.id.home_discovery).performClick();
        home.findViewById(R.id.home_self).performClick();
        // The switch from Discover back to Me is the user's next step. The test expects that step
        // to start the login screen.
        idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        FragmentActivity login = next(home);
        assertEquals(LoginRegisterActivity.class, login.getClass());
        assertFalse(AuthHelper.getInstance().isLogined());

        typeLogin(login, "13800000402", "wrong");
        String wrong = login.getString(R.string.account_valid_err);
        // The wrong-password toast must appear before the right password is typed, so the second
        // attempt starts only after the first has failed.
        idleUntil(() -> wrong.equals(ShadowToast.getTextOfLatestToast()));
        typeLogin(login, "13800000402", "secret");
        idleUntil(login::isFinishing);
        assertTrue(accepted(AuthHelper.getInstance().getAccessToken()));
    }
}
