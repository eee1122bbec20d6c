/*
 * Sets up one post of Alice's, a like from Bob and a comment from Cid, all through the API, then
 * signs Alice in and taps the compose button in the left action-bar container of her Me tab. The
 * opened activity's class is asserted before any text search, so a wrong screen fails on its class
 * rather than on a wait for texts that never come.
 */
package me.papa.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.JobRig;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.activity.NotificationActivity;

/**
 * Bob likes Alice's post and Cid comments on it; the message button of Alice's Me tab
 * opens her notifications with both.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class MessageBoxFragmentTest {

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
    }

    @Test
    public void likesAndCommentsShowInTheNotifications() throws Exception {
        String alice = user("13800000521", "Alice")[0];
        String postId = post(alice, "Evening song", "Music");
        api(user("13800000522", "Bob")[0], "favor", "post", postId);
        api(user("13800000523", "Cid")[0], "comments", "post", postId, "comment", "lovely");
        FragmentActivity home = signedIn("13800000521");

        home.findViewById(R.id.home_self).performClick();
        home.findViewById(R.id.actionbar_custom_left_container).findViewById(R.id.actionbar_compose).performClick();
        FragmentActivity box = next(home);
        assertEquals(NotificationActivity.class, box.getClass());
        View root = box.getWindow().getDecorView();
        // Cid's entry joins his name and comment with a fullwidth colon, so the search text must
        // use that character, not an ASCII colon.
        idleUntil(() -> find(root, "Bob") != null && find(root, "Cid\uff1alovely") != null);
        assertNotNull(find(root, "Bob"));
        assertNotNull(find(root, "liked your photo"));
        assertNotNull(find(root, "Cid\uff1alovely"));
    }
}
