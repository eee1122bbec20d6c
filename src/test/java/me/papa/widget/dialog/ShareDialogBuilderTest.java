/*
 * Shares Gus's own post from its detail screen against a server started once for the class. The
 * share dialog is opened twice in order: first the WeChat entry, which must show the
 * install-WeChat prompt, then the copy-link entry, whose result is read back from the system
 * clipboard and the latest toast. The post id returned by the server ties the copied text to this
 * post.
 */
package me.papa.widget.dialog;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import me.papa.PapaApplication;
import me.papa.R;

/**
 * Share a post from its detail screen. WeChat is not installed (stand-in), so the app asks to
 * install it; copying the link puts the post's web address on the clipboard.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class ShareDialogBuilderTest {

    @BeforeClass
    public static void start() {
        startServer();
    }

    @AfterClass
    public static void stop() {
        stopServer();
    }

    @Test
    public void wechatAsksForInstallAndLinkIsCopied() throws Exception {
        // post returns the new post's id, which the clipboard text must later contain.
        String postId = post(user("13800000421", "Gus")[0], "city at night", "Music");
        FragmentActivity home = launch();
        signIn(home, "13800000421");
        home.findViewById(R.id.home_discovery).performClick();
        scrollTo(home.getWindow().getDecorView(), "city at night");
        tap(home.getWindow().getDecorView(), "city at night");
        FragmentActivity detail = next(home);
        View root = detail.getWindow().getDecorView();
        // The share icon is added only after the detail loads, so it is awaited before the first
        // click.
        idleUntil(() -> root.findViewById(R.id.share_icon) != null);

        root.findViewById(R.id.share_icon).performClick();
        tap(dialog(), detail.getString(R.string.share_wechat));
        assertNotNull(find(dialog(), detail.getString(R.string.need_install_weixin_title)));

        // Advances the main looper's clock by two seconds so that delayed tasks left by the WeChat
        // attempt run before the share dialog opens a second time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        root.findViewById(R.id.share_icon).performClick();
        tap(dialog(), detail.getString(R.string.share_link));
        ClipboardManager clip = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        // String.valueOf keeps an empty clipboard from throwing here, turning it into the text
        // "null", which fails the check.
        assertTrue(String.valueOf(clip.getText()).contains(postId));
        assertEquals(detail.getString(R.string.copy_success), ShadowToast.getTextOfLatestToast());
    }
}
