package me.papa.widget.dialog;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.JobRig;
import me.papa.home.activity.HomeActivity;

/**
 * Job: share a post from its detail screen. WeChat is not installed (stand-in), so the app asks to
 * install it; copying the link puts the post's web address on the clipboard.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class ShareDialogBuilderTest {

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
    }

    @Test
    public void wechatAsksForInstallAndLinkIsCopied() throws Exception {
        FragmentActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        signUp(home, "13800000421", "Gus");
        logIn(home, "13800000421");
        String postId = publishPost(home, "city at night");
        FragmentActivity detail = openDetail(home, postId, "city at night");
        View root = detail.getWindow().getDecorView();

        root.findViewById(R.id.share_icon).performClick();
        tap(dialog(), AppContext.getString(R.string.share_wechat));
        assertNotNull(find(dialog(), AppContext.getString(R.string.need_install_weixin_title)));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        root.findViewById(R.id.share_icon).performClick();
        tap(dialog(), AppContext.getString(R.string.share_link));
        ClipboardManager clip = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(true, String.valueOf(clip.getText()).contains(postId));
        assertEquals(AppContext.getString(R.string.copy_success), ShadowToast.getTextOfLatestToast());
    }
}
