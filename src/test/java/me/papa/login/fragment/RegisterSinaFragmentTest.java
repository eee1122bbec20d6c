/*
 * Covers two Weibo paths that begin at different screens. In the first, a new Weibo code is
 * redirected from the login screen and leads to the profile step. That step must be prefilled with
 * the name that the Weibo users/show service gives for the code's token, and confirming it must
 * land on home signed in under that name. In the second, an already signed-in user opens the
 * recommendations with a Weibo register source and token. Cancelling the dialog that then appears
 * must keep the recommendations open.
 */
package me.papa.login.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.JobRig;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.fragment.RegisterRecommendFragment;
import me.papa.home.activity.HomeActivity;
import me.papa.login.utils.SinaAccount;
import me.papa.server.SignInServer;
import me.papa.service.AuthHelper;

/**
 * A Weibo account with no papa account yet, signed in on Weibo's web page from the
 * login screen, gets the profile step filled with its Weibo name; confirming registers it bound to
 * Weibo and signs the user in. On the recommendations that follow a Weibo sign-up, the user may
 * turn down the Weibo sync.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class RegisterSinaFragmentTest {

    /**
     * Started after the JobRig server and stopped in stop; shared by both tests.
     */
    private static SignInServer services;

    @BeforeClass
    public static void start() {
        JobRig.startServer();
        services = SignInServer.start();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
        services.stop();
    }

    @Test
    public void weiboNameRegistersAndSignsIn() throws Exception {
        FragmentActivity login = openLogin(launch());
        login.findViewById(R.id.sina_login_button).performClick();
        // The first wait is for the web sign-in page to be started, so that answer has a page to
        // redirect.
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        answer(login, page -> redirect(page, SinaAccount.SINA_RedirectURI + "?code=wendy-at-weibo"));
        // The second wait is for the screen started after the redirect; no account holds this
        // code, so that screen is the profile step taken by next.
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        FragmentActivity profile = next(login);

        // The same code is exchanged again here only to learn its token, so that the expected name
        // can be looked up from the Weibo service instead of being written into the test.
        String token = field(api(null, "extra/sina/code", "code", "wendy-at-weibo"), "access_token");
        String name = field(service("api.weibo.com/2/users/show.json", token), "name");
        assertEquals(screenNote(), name, ((EditText) profile.findViewById(R.id.nickname)).getText().toString());
        profile.findViewById(R.id.confirm).performClick();
        idleUntil(profile::isFinishing);
        assertTrue(profile.isFinishing());
        assertEquals(HomeActivity.class, next(profile).getClass());
        assertEquals(name, AuthHelper.getInstance().getCurrentUser().getName());
    }

    @Test
    public void cancellingTheWeiboSyncKeepsTheRecommendations() throws Exception {
        user("13800005101", "Kim");
        FragmentActivity home = launch();
        signIn(home, "13800005101");
        Bundle args = new Bundle();
        // These two arguments put the fragment in its Weibo sign-up mode, which raises the sync
        // dialog that the test cancels.
        args.putString("register_source", "weibo");
        args.putString("sina_access_token", "kim-weibo-token");
        FragmentActivity recommend = open(home, new RegisterRecommendFragment(), args);
        // The dialog shows asynchronously, so the test waits for its Cancel button before tapping
        // it.
        idleUntil(() -> dialogShows("Cancel"));
        tap(dialog(), "Cancel");
        assertFalse(screenNote(), recommend.isFinishing());
    }
}
