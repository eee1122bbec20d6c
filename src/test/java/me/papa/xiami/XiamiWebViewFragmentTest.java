package me.papa.xiami;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.PapaApplication;
import me.papa.Preferences;
import me.papa.R;
import me.papa.JobRig;
import me.papa.detail.fragment.FeedDetailFragment;
import me.papa.pendingpost.PendingPost;
import me.papa.service.PendingPostService;

/**
 * The Xiami song link of a post. With the server's Xiami switch on (its constants, fetched
 * at start), the detail of a post over a Xiami song shows the Xiami row, which opens the Xiami web
 * page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class XiamiWebViewFragmentTest {

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
    }

    @Test
    public void xiamiRowOpensTheXiamiPage() throws Exception {
        user("13800000541", "Zoe");
        FragmentActivity home = signedIn("13800000541");
        idleUntil(() -> Preferences.getInstance().getConstants().contains("\"xm\":true"));

        // as the Xiami music screen hands a chosen song on: the post's audio is the song
        File voice = wav(new File(home.getCacheDir(), "x.wav"));
        PendingPost post = PendingPost.create("x" + System.nanoTime(), jpeg(new File(home.getCacheDir(), "x.jpg")).getPath(),
                voice.getPath(), voice.getPath());
        post.setXiami(true);
        post.setAudioId("xiami-song-7");
        post.setCaption("an old favourite");
        PendingPostService.putPendingPost(post);
        PendingPostService.configure(post);
        String postId = runPendingPost();
        assertTrue(get("post?id=" + postId).contains("xiami-song-7"));

        FragmentActivity detail = openDetail(home, postId, "an old favourite");
        View row = detail.findViewById(R.id.xiami_layout);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        Intent web = shadowOf(detail).getNextStartedActivity();
        assertEquals(XiamiWebViewFragment.class.getName(), web.getStringExtra("me.papa.activity.ARGUMENT_EXTRA_FRAGMENT_NAME"));
        assertEquals(FeedDetailFragment.FROM_XIAMI_URL,
                web.getBundleExtra("me.papa.activity.ARGUMENT_EXTRA_BUNDLE").getString("web_url"));
    }
}
