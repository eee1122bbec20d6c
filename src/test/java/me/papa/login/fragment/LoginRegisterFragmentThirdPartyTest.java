/*
 * Drives the login screen's Weibo and QQ buttons against two local servers started once for the
 * class: the JobRig server and a SignInServer. Each test first seeds the account or token it needs
 * through api and service calls, then opens the login screen. It clicks a button and checks
 * through expectPage that a web sign-in page for the right host was started. It then answers that
 * page with a back press or a redirect and checks who ends up signed in. signInWithQq bundles the
 * QQ click, page check and redirect, so both QQ tests go through the same steps.
 */
package me.papa.login.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import me.papa.home.activity.HomeActivity;
import me.papa.login.utils.SinaAccount;
import me.papa.server.SignInServer;
import me.papa.service.AuthHelper;
import me.papa.utils.FragmentUtils;

/**
 * On a phone without the Weibo app: Weibo opens the app's own Weibo web sign-in (backing
 * out of it leaves the user signed out with the button ready again), QQ the QQ web sign-in. The page's
 * redirect signs in the user that the Weibo or QQ account belongs to; a new QQ account registers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class LoginRegisterFragmentThirdPartyTest {

    /**
     * Shared by every test in the class; it is started in start after the JobRig server and
     * stopped in stop.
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

    /**
     * Checks that the login activity started a page for the given fragment whose URL argument
     * contains the host, failing the test otherwise.
     */
    private static void expectPage(FragmentActivity login, Class<?> fragment, String host) throws Exception {
        // The second wait dereferences the started-for-result record, so this first wait makes
        // sure a start has been recorded before that record is read.
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        idleUntil(() -> fragment.getName().equals(shadowOf(login).peekNextStartedActivityForResult()
                .intent.getStringExtra(FragmentUtils.ARGUMENT_EXTRA_FRAGMENT_NAME)));
        Intent page = shadowOf(login).peekNextStartedActivityForResult().intent;
        assertEquals(fragment.getName(), page.getStringExtra(FragmentUtils.ARGUMENT_EXTRA_FRAGMENT_NAME));
        // A substring check, so any URL that contains the host anywhere passes; the argument key
        // is the literal string the web sign-in fragment reads.
        assertTrue(page.getBundleExtra(FragmentUtils.ARGUMENT_EXTRA_BUNDLE)
                .getString("BaseAuthorizeWebViewFragment.ARGUMENT_URL").contains(host));
    }

    /** The QQ web sign-in of the token: its page redirects to the app's address with the token. */
    private static void signInWithQq(FragmentActivity login, String token) throws Exception {
        login.findViewById(R.id.qq_login_button).performClick();
        expectPage(login, QQAuthorizeWebViewFragment.class, "graph.qq.com");
        // The token travels in the URL fragment after '#', next to an expires_in value, as the QQ
        // page returns it.
        answer(login, page -> redirect(page, "http://app.example/?#access_token=" + token + "&expires_in=7776000"));
        // Either ending is accepted: the login screen finishing, as when the token's account
        // already exists, or the login screen starting another screen, as the profile step for a
        // new account does, so both QQ tests can share this step.
        idleUntil(() -> login.isFinishing() || shadowOf(login).peekNextStartedActivity() != null);
    }

    @Test
    public void weiboSignsInItsUser() throws Exception {
        // The token comes from the server's exchange of the same code that the redirect carries
        // below, so the account registered here is the one that redirect resolves to.
        String token = field(api(null, "extra/sina/code", "code", "kim-at-weibo"), "access_token");
        api(null, "register/sina", "accesstoken", token, "name", "Kim");
        FragmentActivity login = openLogin(launch());

        login.findViewById(R.id.sina_login_button).performClick();
        expectPage(login, SinaAuthorizeWebViewFragment.class, "open.weibo.cn");
        // Backing out of the first page must leave the button enabled and nobody signed in, or the
        // second attempt below could not start.
        answer(login, page -> page.onBackPressed());
        assertTrue(login.findViewById(R.id.sina_login_button).isEnabled());
        assertFalse(AuthHelper.getInstance().isLogined());

        login.findViewById(R.id.sina_login_button).performClick();
        expectPage(login, SinaAuthorizeWebViewFragment.class, "open.weibo.cn");
        answer(login, page -> redirect(page, SinaAccount.SINA_RedirectURI + "?code=kim-at-weibo"));
        // The sign-in finishes asynchronously, so the name is compared only once a current user
        // exists.
        idleUntil(() -> AuthHelper.getInstance().getCurrentUser() != null);
        assertEquals(screenNote(), "Kim", AuthHelper.getInstance().getCurrentUser().getName());
    }

    @Test
    public void qqSignsInItsUser() throws Exception {
        // The openid is what the QQ "me" service reports for this token, so the registered account
        // is bound to the same QQ identity that the redirect later presents.
        String openId = field(service("graph.qq.com/oauth2.0/me", "quinn-qq-token"), "openid");
        api(null, "register/qqconnect", "openid", openId, "accesstoken", "quinn-qq-token", "name", "Quinn");
        FragmentActivity login = openLogin(launch());

        signInWithQq(login, "quinn-qq-token");
        idleUntil(() -> AuthHelper.getInstance().getCurrentUser() != null);
        assertEquals(screenNote(), "Quinn", AuthHelper.getInstance().getCurrentUser().getName());
    }

    @Test
    public void newQqAccountRegistersWithItsName() throws Exception {
        // No account is registered for the token used below, so the redirect leads to the profile
        // step instead of a sign-in.
        FragmentActivity login = openLogin(launch());

        signInWithQq(login, "new-qq-token");
        FragmentActivity profile = next(login);
        // The expected nickname is read from the QQ user-info service for the same token rather
        // than written into the test, so it matches whatever that service returns.
        String name = field(service("graph.qq.com/user/get_simple_userinfo", "new-qq-token"), "nickname");
        assertEquals(name, ((EditText) profile.findViewById(R.id.nickname)).getText().toString());
        profile.findViewById(R.id.confirm).performClick();
        idleUntil(profile::isFinishing);
        // Confirming registers the account and finishes the profile step; the next screen must be
        // home, with the QQ nickname as the signed-in user's name.
        assertEquals(screenNote(), HomeActivity.class, next(profile).getClass());
        assertEquals(name, AuthHelper.getInstance().getCurrentUser().getName());
    }
}
