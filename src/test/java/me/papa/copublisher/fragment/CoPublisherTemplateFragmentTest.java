package me.papa.copublisher.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.JobRig;

/**
 * Job: co-publish photo templates. Me, Settings, Co-publish opens my templates, which list the
 * two I made under their invite codes. From Featured's banner, Co-publish uploads a template of a
 * photo in a frame's slot with a voice, and Enter code voices another user's template as a duet post.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class CoPublisherTemplateFragmentTest {

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
    }

    @Test
    public void myTemplatesAreListedWithTheirCodes() throws Exception {
        String me = user("13800000531", "Vic")[0];
        String[] codes = new String[2];
        for (int i = 0; i < codes.length; i++) {
            String image = field(api(me, "upload/image", "image"), "response");
            codes[i] = field(api(me, "photo/template", "image", image, "publish", "true"), "inviteCode");
        }
        FragmentActivity home = launch();
        signIn(home, "13800000531");
        view(home.findViewById(R.id.actionbar_custom_right_container), R.id.actionbar_compose, View.class).performClick();
        FragmentActivity settings = next(home);
        tap(settings.getWindow().getDecorView(), "Co-publish");
        View mine = next(settings).getWindow().getDecorView();
        for (String code : codes) {
            String title = AppContext.getString(R.string.co_invite_code_format, code);
            idleUntil(() -> find(mine, title) != null);
            assertNotNull(title, find(mine, title));
        }
    }

    // real decoding: the legacy graphics shadows make a picture of any path, even one that names no file
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void templatesFromTheFeaturedBannerAreUploadedAndListed() throws Exception {
        user("13900600001", "Vic");
        FragmentActivity home = signedIn("13900600001");
        for (int made = 1; made <= 2; made++) {
            FragmentActivity co = banner(home, "Co-publish");
            voicePhoto(co, 3);
            listen(() -> co.isFinishing());
            String mine = get("photo/template/user");
            // each of my templates so far, in frame f1 with its voice
            assertEquals(mine, made, mine.split("\"photoFrame\":\\{\"id\":\"f1\"", -1).length - 1);
            assertEquals(mine, made, mine.split("\"audio\":\\{\"id\"", -1).length - 1);
            String code = field(mine.substring(mine.indexOf("\"templates\"")), "code");
            FragmentActivity list = next(co);
            String title = AppContext.getString(R.string.co_invite_code_format, code);
            idleUntil(() -> find(list.getWindow().getDecorView(), title) != null);
            back(list, home);
        }
    }

    @Test
    public void duetByAnotherUsersInviteCodeIsPosted() throws Exception {
        String ann = user("13900600002", "Ann")[0];
        String image = field(api(ann, "upload/image", "image"), "response");
        String audio = field(api(ann, "upload/audio", "audio"), "response");
        String code = field(api(ann, "photo/template", "image", image, "audio", audio, "photoFrame", "f2",
                "sticker", "s1", "publish", "true"), "inviteCode");
        user("13900600003", "Wes");
        FragmentActivity home = signedIn("13900600003");
        FragmentActivity enter = banner(home, "Enter code");
        ((android.widget.EditText) enter.findViewById(R.id.co_publish_code)).setText(code);
        enter.findViewById(R.id.do_next).performClick();
        idleUntil(() -> enter.isFinishing());
        FragmentActivity co = next(enter);
        voicePhoto(co, 2.5);
        listen(() -> co.isFinishing());
        FragmentActivity commit = next(co);
        view(commit.getWindow().getDecorView(), R.id.title, android.widget.EditText.class).setText("our duet");
        publish(home, commit);
        String post = get("post?id=" + runPendingPost());
        assertTrue(post, post.contains("\"title\":\"our duet\"") && post.contains("\"image\":{\"id\""));
        // Ann's 2 s, fetched as MP3, and Wes's take after it (his alone is at most 3 s)
        int length = Integer.parseInt(field(post.substring(post.indexOf("\"audio\"")), "length"));
        assertTrue(post, length >= 4 && length <= 5);
        home.findViewById(R.id.home_self).performClick();
        tap(home.getWindow().getDecorView(), "Wes");
        View profile = forward(home).getWindow().getDecorView();
        scrollTo(profile, "our duet");
    }

    /** Home, Featured: taps the banner's button and answers the screen it opens. */
    private static FragmentActivity banner(FragmentActivity home, String button) throws Exception {
        home.findViewById(R.id.home_discovery).performClick();
        idleUntil(() -> find(home.getWindow().getDecorView(), button) != null);
        tap(home.getWindow().getDecorView(), button);
        return forward(home);
    }

    /** On the co-publish screen: a gallery photo into the free slot, a take of the seconds, Done. */
    private static void voicePhoto(FragmentActivity co, double seconds) throws Exception {
        View root = co.getWindow().getDecorView();
        ViewGroup slots = (ViewGroup) root.findViewById(R.id.photo_container);
        idleUntil(() -> slots.getChildAt(slots.getChildCount() - 1) instanceof me.papa.widget.RotationLayout);
        pickPhoto(co, slots.getChildAt(slots.getChildCount() - 1));
        tap(root, AppContext.getString(R.string.do_next));
        take(root.findViewById(R.id.co_publish_record), seconds);
        idleUntil(() -> find(root, AppContext.getString(R.string.done)) != null);
        tap(root, AppContext.getString(R.string.done));
    }
}
