package me.papa.login.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import me.papa.R;
import me.papa.activity.LoginRegisterActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginRegisterFragmentWechatTest {

    @Test
    public void wechatLoginWithoutWechatEndsInInstallNotice() {
        LoginRegisterActivity activity = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();

        activity.findViewById(R.id.wechat_login_button).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(2, LoginRegisterFragment.sLoginCode);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.need_install_weixin_title),
                ((TextView) dialog.findViewById(R.id.alert_title)).getText().toString());
        assertEquals(activity.getString(R.string.need_install_weixin_content),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());

        dialog.findViewById(R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }
}
