/*
 * Taps the WeChat button on the login screen of a phone without WeChat. The test expects a dialog
 * whose title and body are the install-WeChat strings. After its button1 is clicked, the login
 * screen must stay open and no access token may be stored.
 */
package me.papa.login.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.support.v4.app.FragmentActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.PapaApplication;
import me.papa.R;
import me.papa.service.AuthHelper;

/** WeChat sign-in on a phone without WeChat ends in the notice to install it; the user stays signed out. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class LoginRegisterFragmentWechatTest {

    @BeforeClass
    public static void start() {
        startServer();
    }

    @AfterClass
    public static void stop() {
        stopServer();
    }

    @Test
    public void wechatLoginWithoutWechatEndsInInstallNotice() throws Exception {
        FragmentActivity login = openLogin(launch());

        // The dialog is checked directly after the click, without waiting, so it has to appear as
        // part of handling the click.
        login.findViewById(R.id.wechat_login_button).performClick();
        assertNotNull(screenNote(), find(dialog(), login.getString(R.string.need_install_weixin_title)));
        assertNotNull(find(dialog(), login.getString(R.string.need_install_weixin_content)));
        // button1 is the dialog's first button; after it is clicked the user must still be on the
        // login screen, not sent elsewhere.
        clickInDialog(R.id.button1);
        assertFalse(login.isFinishing());
        assertNull(AuthHelper.getInstance().getAccessToken());
    }
}
