package me.papa.login.fragment;

import static me.papa.JobRig.*;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.JobRig;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.service.AuthHelper;
import me.papa.utils.FragmentUtils;

/**
 * Jobs 6 and 7 on a phone without the Weibo app: the first tap on Weibo opens the app's own Weibo
 * web sign-in; backing out of it leaves the user signed out with the button ready again. The QQ
 * button opens the QQ web sign-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class LoginRegisterFragmentThirdPartyTest {

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
    }

    private static void expectPage(FragmentActivity login, Class<?> fragment, String host) throws Exception {
        idleUntil(() -> fragment.getName().equals(shadowOf(login).peekNextStartedActivityForResult()
                .intent.getStringExtra(FragmentUtils.ARGUMENT_EXTRA_FRAGMENT_NAME)));
        Intent page = shadowOf(login).peekNextStartedActivityForResult().intent;
        assertEquals(fragment.getName(), page.getStringExtra(FragmentUtils.ARGUMENT_EXTRA_FRAGMENT_NAME));
        assertTrue(page.getBundleExtra(FragmentUtils.ARGUMENT_EXTRA_BUNDLE)
                .getString("BaseAuthorizeWebViewFragment.ARGUMENT_URL").contains(host));
    }

    @Test
    public void weiboAndQqOpenTheirWebSignIn() throws Exception {
        FragmentActivity login = openLogin(launch());

        login.findViewById(R.id.sina_login_button).performClick();
        expectPage(login, SinaAuthorizeWebViewFragment.class, "open.weibo.cn");
        answer(login, page -> page.onBackPressed());
        assertTrue(login.findViewById(R.id.sina_login_button).isEnabled());
        assertFalse(AuthHelper.getInstance().isLogined());

        login.findViewById(R.id.qq_login_button).performClick();
        expectPage(login, QQAuthorizeWebViewFragment.class, "graph.qq.com");
    }
}
