package me.papa.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import me.papa.PapaApplication;
import me.papa.R;
import me.papa.server.SignInServer;

/**
 * Share a post to Weibo. With Weibo bound in Settings → Linked accounts, a post's share → Sina Weibo
 * opens the Share page; what is typed there goes with the post's link to the Weibo account's timeline, and the
 * page closes with the success toast, for each of two posts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class ShareFragmentTest {

    private static SignInServer services;

    @BeforeClass
    public static void start() {
        startServer();
        services = SignInServer.start();
    }

    @AfterClass
    public static void stop() {
        stopServer();
        services.stop();
    }

    @Test
    public void sharedPostsGoToTheBoundWeibo() throws Exception {
        String ann = user("13901200002", "Ann")[0];
        String first = post(ann, "first tune", "Music");
        String second = post(ann, "second tune", "Music");
        user("13901200003", "Ben");
        FragmentActivity home = signedIn("13901200003");
        FragmentActivity settings = openSettings(home);
        back(bindWeibo(settings, "ben-at-weibo"), settings);
        back(settings, home);
        String uid = field(api(null, "extra/sina/code", "code", "ben-at-weibo"), "uid");
        home.findViewById(R.id.home_discovery).performClick();
        shareToWeibo(home, "first tune", "hear this");
        shareToWeibo(home, "second tune", "and this");
        assertEquals(List.of("hear this http://app.example/post/" + first, "and this http://app.example/post/" + second),
                services.timeline(uid));
    }

    /**
     * From Discover, the post's detail → share → Sina Weibo → the Share page: the text typed over its default,
     * Share tapped; once the page has closed with the success toast, back to Discover.
     */
    private static void shareToWeibo(FragmentActivity home, String title, String text) throws Exception {
        scrollTo(home.getWindow().getDecorView(), title);
        tap(home.getWindow().getDecorView(), title);
        FragmentActivity detail = next(home);
        View root = detail.getWindow().getDecorView();
        idleUntil(() -> find(root, title) != null);
        // share does nothing until the post has loaded: tapped again until its dialog shows
        android.app.Dialog before = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        idleUntil(() -> root.findViewById(R.id.share_icon).performClick()
                && org.robolectric.shadows.ShadowDialog.getLatestDialog() != before);
        tap(dialog(), detail.getString(R.string.share_weibo));
        FragmentActivity share = next(detail);
        EditText edit = share.findViewById(R.id.shareEditText);
        idleUntil(() -> edit.getText().toString().equals("Listen to Ann on Papa"));
        edit.setText(text);
        view(share.getWindow().getDecorView(), R.id.actionbar_compose, View.class).performClick();
        idleUntil(share::isFinishing);
        assertEquals(share.getString(R.string.share_success), ShadowToast.getTextOfLatestToast());
        finished(share);
        back(detail, home);
    }
}
