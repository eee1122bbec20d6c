package me.papa.detail.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.JobRig;
import me.papa.PapaApplication;
import me.papa.R;

/**
 * Job 12: from the launcher, a post played on Discover → Posts; the mini-player opens the player, which
 * shows the time played, and its play list shows both posts and plays the one chosen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class, qualifiers = "h960dp")
public class PlayerFragmentTest {

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
    }

    @Test
    public void playerShowsTheTimeAndItsPlayListPlaysTheChosenPost() throws Exception {
        FragmentActivity home = postsTab("13800000241");
        playRow(home, "first tune");
        listen(() -> "first tune, pause".equals(playingNotification()));
        home.findViewById(R.id.player_layout).performClick();
        FragmentActivity player = next(home);
        TextView past = view(player.getWindow().getDecorView(), R.id.past_time, TextView.class);
        listen(() -> "00:01".equals(past.getText().toString()));
        assertEquals("00:01", past.getText().toString());

        player.findViewById(R.id.play_list).performClick();
        int[] widths = new int[2];
        answer(player, list -> {
            // a frame lays out the rows
            org.robolectric.shadows.ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            widths[0] = find(list.getWindow().getDecorView(), "first tune").getWidth();
            widths[1] = find(list.getWindow().getDecorView(), "second tune").getWidth();
            tap(list.getWindow().getDecorView(), "second tune");
        });
        // both rows show their captions beside the pictures
        assertTrue(widths[0] > 0 && widths[1] > 0);
        listen(() -> "second tune, pause".equals(playingNotification()));
        assertEquals("second tune, pause", playingNotification());
    }
}
