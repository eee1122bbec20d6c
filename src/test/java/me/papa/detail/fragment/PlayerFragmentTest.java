package me.papa.detail.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.AppContext;
import me.papa.JobRig;
import me.papa.PapaApplication;
import me.papa.R;

/**
 * From the launcher, a post played on Discover → Posts; the mini-player opens the player, which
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

    /** Back from the player while a post of Posts plays; Featured then shows that post's row with its progress. */
    @Test
    public void backFromThePlayerWhileEachPostPlays() throws Exception {
        // posts of their own, as Featured lists every post of the server
        String[] bo = user("13900100001", "Bo");
        post(bo[0], "low hum", "Music");
        post(bo[0], "high hum", "Music");
        devicePlayer();
        // voices long enough to play on while the player opens and closes
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60000, 0));
        FragmentActivity home = launch();
        signIn(home, "13900100001");
        home.findViewById(R.id.home_discovery).performClick();
        for (String title : new String[]{"low hum", "high hum"}) {
            tap(home.getWindow().getDecorView(), AppContext.getString(R.string.feed));
            listen(() -> {
                try {
                    return find(page(home, me.papa.home.fragment.TimelineFragment.class), title) != null;
                } catch (AssertionError notYetMade) {
                    return false;
                }
            });
            View posts = page(home, me.papa.home.fragment.TimelineFragment.class);
            view(row(posts, title), R.id.post_audio_play_button, View.class).performClick();
            listen(() -> (title + ", pause").equals(playingNotification()));
            home.findViewById(R.id.player_layout).performClick();
            back(next(home), home);
            tap(home.getWindow().getDecorView(), AppContext.getString(R.string.slim));
            View featured = page(home, me.papa.home.fragment.HomeDiscoveryFragment.class);
            android.widget.ProgressBar bar = view(row(featured, title), R.id.play_seekbar, android.widget.ProgressBar.class);
            listen(() -> bar.getProgress() > 0);
            assertTrue(title, bar.isShown() && bar.getWidth() > 0 && bar.getProgress() > 0);
        }
    }

    /** Moving between the posts in the player, then back: the player keeps one download-state listener, then none. */
    @Test
    public void movingBetweenPostsKeepsOneDownloadListenerUntilThePlayerCloses() throws Exception {
        FragmentActivity home = postsTab("13902000031");
        // voices long enough to play on while the player moves between them
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60000, 0));
        playRow(home, "first tune");
        listen(() -> "first tune, pause".equals(playingNotification()));
        int before = offlineListeners();
        home.findViewById(R.id.player_layout).performClick();
        FragmentActivity player = next(home);
        // a second, as a hand goes, before the first tap
        listen(() -> false, 1000);
        player.findViewById(R.id.play_previous).performClick();
        listen(() -> "second tune, pause".equals(playingNotification()));
        player.findViewById(R.id.play_next).performClick();
        listen(() -> "first tune, pause".equals(playingNotification()));
        assertEquals(before + 1, offlineListeners());
        back(player, home);
        assertEquals(before, offlineListeners());
    }

    private static int offlineListeners() {
        java.util.List<?> listeners = org.robolectric.util.ReflectionHelpers.getField(
                me.papa.controller.OfflineController.getInstance(), "stateChangeListeners");
        return listeners == null ? 0 : listeners.size();
    }
}
