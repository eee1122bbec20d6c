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
import me.papa.controller.MediaController;

/**
 * Job 16 from the launcher: a post played to 1.1 s on Discover → Posts, then the other post, paused; after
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

    private static int position() {
        return MediaController.getInstance().getPlayingProgress();
    }

    @Test
    public void firstPostResumesAfterARelaunchAndBothAreInTheHistory() throws Exception {
        FragmentActivity home = postsTab("13800000611");
        play(home, "first tune");
        listen(() -> position() > 1100);
        int left = position();
        play(home, "second tune");
        listen(() -> "second tune, pause".equals(notification()));
        play(home, "second tune");
        listen(() -> "second tune, play".equals(notification()));

        // back twice leaves the app; the system finishes the screen
        home.onBackPressed();
        home.onBackPressed();
        finished(home);
        FragmentActivity again = launch();
        listen(() -> find(again.getWindow().getDecorView(), "first tune") != null);
        play(again, "first tune");
        listen(() -> position() > 0);
        assertTrue(position() + " after " + left, position() >= left);
        assertEquals("first tune, pause", notification());

        again.findViewById(R.id.home_self).performClick();
        tap(again.getWindow().getDecorView(), "History");
        View history = next(again).getWindow().getDecorView();
        listen(() -> find(history, "second tune") != null && find(history, "first tune") != null);
        assertNotNull(find(history, "second tune"));
        assertTrue(find(history, "first tune").getWidth() > 0);
    }
}
