/*
 * Three settings scenarios run against the shared server: feedback and cache clearing, the
 * private-message choice, and the like-sync switch while the server is stopped. The third test
 * stops the server and restarts it in finally, so the class's other tests still reach it.
 */
package me.papa.setting.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import java.io.File;
import java.util.List;
import java.util.Map;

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
 * Settings. Feedback typed in settings reaches the server; clearing the cache empties the
 * app's cache directory. Who can send private messages, chosen on a new install, shows at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class SettingFragmentTest {

    @BeforeClass
    public static void start() {
        startServer();
    }

    @AfterClass
    public static void stop() {
        stopServer();
    }

    @Test
    public void feedbackReachesTheServerAndClearCacheEmptiesTheCache() throws Exception {
        user("13800000551", "Alice");
        FragmentActivity home = launch();
        signIn(home, "13800000551");
        FragmentActivity settings = openSettings(home);

        tap(settings.getWindow().getDecorView(), settings.getString(R.string.feedback_actionbar_title));
        FragmentActivity feedback = next(settings);
        ((EditText) feedback.findViewById(R.id.shareEditText)).setText("the player stops");
        feedback.findViewById(R.id.actionbar_compose).performClick();
        // received gives the bodies the server got at the feedback path as maps. Exactly one,
        // holding the typed text, must arrive.
        idleUntil(() -> !server.received("feedback").isEmpty());
        List<Map<String, Object>> received = server.received("feedback");
        assertEquals(1, received.size());
        assertTrue(received.get(0).get("content").toString().contains("the player stops"));

        // A file is placed in the cache directory so that clearing has something to remove. If the
        // file already existed, createNewFile returns false and the assertion fails.
        File cached = new File(settings.getCacheDir(), "cached.png");
        assertTrue(cached.createNewFile());
        tap(settings.getWindow().getDecorView(), settings.getString(R.string.clear_cache_title));
        String done = settings.getString(R.string.clean_cache_done);
        // the feedback's own thanks may come after it: any toast shown counts
        idleUntil(() -> ShadowToast.showedToast(done));
        assertFalse(cached.exists());
    }

    @Test
    public void privateMessagesChoiceShowsAtOnce() throws Exception {
        user("13901200001", "Pia");
        FragmentActivity settings = openSettings(signedIn("13901200001"));
        View root = settings.getWindow().getDecorView();
        // Both choices are picked in turn. The second must replace the first, so a value left over
        // from before cannot pass both rounds.
        for (int choice : new int[]{R.string.allow_my_following_send_inbox_msg, R.string.allow_all_send_inbox_msg}) {
            tap(root, settings.getString(R.string.private_msg_setting_title));
            String value = settings.getString(choice);
            tap(dialog(), value);
            // A width above zero means the value's view has been laid out, not just present in the
            // tree.
            idleUntil(() -> find(root, value) != null && find(root, value).getWidth() > 0);
            assertTrue(screenNote(), find(root, value) != null && find(root, value).getWidth() > 0);
        }
    }

    @Test
    public void likeSyncSwitchGoesBackOnceAndStaysWhenTheServerCannotBeReached() throws Exception {
        user("13901200002", "Lia");
        FragmentActivity settings = openSettings(signedIn("13901200002"));
        assertTrue("Settings shows no like-sync row", find(settings.getWindow().getDecorView(), settings.getString(R.string.sync_like_to_weibo)) != null);
        CompoundButton sync = settings.findViewById(R.id.setting_like_sync);
        // The state before the click is the target: with the server stopped, the switch must come
        // back to it.
        boolean before = sync.isChecked();
        server.stop(); // the server can no longer be reached, as when the phone is offline
        try {
            sync.performClick();
            idleUntil(() -> sync.isChecked() == before);
            assertEquals("the like-sync switch did not go back to where it was", before, sync.isChecked());
            // for two seconds more, the switch stays where it went back to
            long end = System.currentTimeMillis() + 2000;
            // flipped records whether the switch left its restored state at any check during the
            // next 2000 ms. The |= keeps it true once set, and the wait ends on a flip or at the
            // deadline.
            boolean[] flipped = new boolean[1];
            idleUntil(() -> (flipped[0] |= sync.isChecked() != before) || System.currentTimeMillis() > end);
            assertFalse("the like-sync switch kept flipping: the app kept sending the setting", flipped[0]);
        } finally {
            // The restart runs even when an assertion fails, keeping the shared server up for
            // later tests.
            server.restart();
        }
    }
}
