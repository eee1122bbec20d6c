package me.papa.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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

/**
 * From the launcher: a post played to 1.1 s on Discover → Posts, then the other post, paused; after
 * the user leaves the app and starts it again, the first post goes on from 1.1 s, and Me → History lists both.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class, qualifiers = "h960dp")
public class PlayHistoryFragmentTest {

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
    }

    @Test
    public void firstPostResumesAfterARelaunchAndBothAreInTheHistory() throws Exception {
        FragmentActivity home = postsTab("13800000611");
        playRow(home, "first tune");
        listen(() -> playingPosition() > 1100);
        int left = playingPosition();
        playRow(home, "second tune");
        listen(() -> "second tune, pause".equals(playingNotification()));
        playRow(home, "second tune");
        listen(() -> "second tune, play".equals(playingNotification()));

        // back twice leaves the app; the system finishes the screen
        home.onBackPressed();
        home.onBackPressed();
        finished(home);
        FragmentActivity again = launch();
        listen(() -> find(again.getWindow().getDecorView(), "first tune") != null);
        playRow(again, "first tune");
        listen(() -> playingPosition() > 0);
        assertTrue(playingPosition() + " after " + left, playingPosition() >= left);
        assertEquals("first tune, pause", playingNotification());

        again.findViewById(R.id.home_self).performClick();
        tap(again.getWindow().getDecorView(), "History");
        View history = next(again).getWindow().getDecorView();
        listen(() -> find(history, "second tune") != null && find(history, "first tune") != null);
        assertNotNull(find(history, "second tune"));
        assertTrue(find(history, "first tune").getWidth() > 0);
    }
}
