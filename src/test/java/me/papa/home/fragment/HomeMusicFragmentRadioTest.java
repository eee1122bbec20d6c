/*
 * Checks that the play button on a channel row of the home channel page replaces the play queue
 * with that channel's posts. It posts one tune as Bob in "Music", switches to the device player,
 * opens the channel tab and climbs from the "Music" label to the row that holds the play button.
 * It then polls the shared PlayListController queue until the posted tune shows up, and compares
 * the queued titles as a set, so the shuffled order does not matter.
 */
package me.papa.home.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.PapaApplication;
import me.papa.R;
import me.papa.controller.PlayListController;

/** The play button of a channel on the home channel page queues the channel's posts and plays them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class HomeMusicFragmentRadioTest {

    @BeforeClass
    public static void start() {
        startServer();
    }

    @AfterClass
    public static void stop() {
        stopServer();
    }

    @Test
    public void playButtonQueuesTheChannelFeed() throws Exception {
        post(user("13800000181", "Bob")[0], "Rain tune", "Music");
        devicePlayer();
        FragmentActivity home = launch();
        View root = home.getWindow().getDecorView();
        tap(root, home.getString(R.string.channel));
        idleUntil(() -> find(root, "Music") != null);
        // The label is also looked up inside the HomeMusicFragment page, so the row taken below
        // belongs to that page and not to some other view with the same text.
        View channels = page(home, HomeMusicFragment.class);
        idleUntil(() -> find(channels, "Music") != null);
        View row = find(channels, "Music");
        // The label sits inside the row, so the climb stops at the first ancestor that holds a
        // play button, which is that channel's row.
        while (row.findViewById(R.id.audio_play_button) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.audio_play_button).performClick();
        // the channel's two posts, in a shuffled order, in place of what played before
        java.util.Set<String> titles = new java.util.HashSet<String>();
        idleUntil(() -> {
            // Cleared on every poll so the set holds only the current queue, not titles left over
            // from a queue seen earlier.
            titles.clear();
            // The queue is null until something has been queued, and then there is nothing to read
            // yet.
            if (PlayListController.getInstance().getPlayList() != null) {
                PlayListController.getInstance().getPlayList().forEach(post -> titles.add(post.getTitle()));
            }
            return titles.contains("Rain tune");
        });
        // "Morning song" is not posted by this test; the channel must already hold it on the
        // server.
        assertEquals(java.util.Set.of("Morning song", "Rain tune"), titles);
    }
}
