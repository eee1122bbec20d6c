package me.papa.login.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import me.papa.PapaApplication;
import me.papa.R;
import me.papa.activity.LoginRegisterActivity;
import me.papa.service.AuthHelper;
import me.papa.utils.FragmentUtils;

/**
 * Jobs 6 and 7: with no Weibo app signed in, the Sina button falls back to the Weibo web sign-in
 * on the next tap; the QQ button opens the QQ web sign-in. A sign-in page that fails leaves the
 * user signed out with a notice.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class LoginRegisterFragmentThirdPartyTest {

    private static ShadowActivity.IntentForResult authorizePage(Activity login, Class<?> fragment, String host) {
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult page = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(fragment.getName(), page.intent.getStringExtra(FragmentUtils.ARGUMENT_EXTRA_FRAGMENT_NAME));
        assertTrue(page.intent.getBundleExtra(FragmentUtils.ARGUMENT_EXTRA_BUNDLE)
                .getString("BaseAuthorizeWebViewFragment.ARGUMENT_URL").contains(host));
        return page;
    }

    private static void failSignIn(Activity login, ShadowActivity.IntentForResult page) {
        shadowOf(login).receiveResult(page.intent, 10002, null);
        ShadowLooper.idleMainLooper();
        assertEquals(login.getString(R.string.authorization_err), ShadowToast.getTextOfLatestToast());
        assertFalse(AuthHelper.getInstance().isLogined());
    }

    @Test
    public void sinaWithoutWeiboAppFallsBackToWebSignIn() {
        ActivityController<LoginRegisterActivity> controller = Robolectric.buildActivity(LoginRegisterActivity.class).setup();
        LoginRegisterActivity login = controller.get();
        login.findViewById(R.id.sina_login_button).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(login).getNextStartedActivityForResult());
        assertFalse(login.findViewById(R.id.sina_login_button).isEnabled());

        controller.pause().resume();
        login.findViewById(R.id.sina_login_button).performClick();
        failSignIn(login, authorizePage(login, SinaAuthorizeWebViewFragment.class, "open.weibo.cn"));
    }

    @Test
    public void qqOpensWebSignIn() {
        LoginRegisterActivity login = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
        login.findViewById(R.id.qq_login_button).performClick();
        assertEquals(1, LoginRegisterFragment.sLoginCode);
        failSignIn(login, authorizePage(login, QQAuthorizeWebViewFragment.class, "graph.qq.com"));
    }
}
