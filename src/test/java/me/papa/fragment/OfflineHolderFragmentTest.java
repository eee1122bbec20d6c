/*
 * Three tests of offline downloads, run on a screen qualified as 960dp tall. Each starts from the
 * posts tab, plays a row, opens the player and downloads through the helper, which waits until the
 * local database marks the audio DONE; the Me tab's Downloads entry then opens the lists. Playback
 * is followed through the playing notification's text, a caption or author plus pause or play. The
 * tests cover the time and author listings with storage figures, a download state write that must
 * raise no alert, and Delete all after the screen is rebuilt by turning the phone.
 */
package me.papa.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import me.papa.JobRig;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.controller.MediaController;
import me.papa.database.MySqlLiteDataBase;
import me.papa.enumeration.OfflineState;
import me.papa.model.AudioOfflineInfo;

/**
 * From the launcher: the player's download button fetches both posts of Discover → Posts for
 * offline listening; Me → Downloads lists them by download time with the space used and free, and by
 * author, whose list plays a post.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class, qualifiers = "h960dp")
public class OfflineHolderFragmentTest {

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
    }

    /** Downloads the post the player shows, over the mobile network (not on Wi-Fi the app asks first). */
    private static void download(FragmentActivity player) throws Exception {
        // The id is read before the click, while the player still shows this post, so the wait
        // targets the right database row.
        String audioId = MediaController.getInstance().getActiveAudio().getId();
        player.findViewById(R.id.download).performClick();
        tap(dialog(), "Download");
        listen(() -> {
            AudioOfflineInfo info = MySqlLiteDataBase.getInstance().queryByAudioId(audioId);
            // A row can exist before its download ends, so both a non-null row and the DONE state
            // are required.
            return info != null && info.getState() == OfflineState.DONE.getValue();
        });
    }

    @Test
    public void downloadedPostsAreListedByTimeAndByAuthorAndPlay() throws Exception {
        // the device's storage, with 1.02 GB free
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null), 1000000, 500000, 250000);
        FragmentActivity home = postsTab("13800000621");
        playRow(home, "first tune");
        listen(() -> "first tune, pause".equals(playingNotification()));
        home.findViewById(R.id.player_layout).performClick();
        FragmentActivity player = next(home);
        download(player);
        // Previous moves the player to second tune, so the two downloads cover both posts of the
        // tab.
        player.findViewById(R.id.play_previous).performClick();
        listen(() -> "second tune, pause".equals(playingNotification()));
        download(player);
        // Pressing play while playing pauses, and the notification then offers play.
        player.findViewById(R.id.audio_play_button).performClick();
        listen(() -> "second tune, play".equals(playingNotification()));

        home.findViewById(R.id.home_self).performClick();
        tap(home.getWindow().getDecorView(), "Downloads (2)");
        FragmentActivity offline = next(home);
        View lists = offline.getWindow().getDecorView();
        // 1.02 GB free follows from the registered stats: 250000 available blocks of Robolectric's
        // 4096 bytes make 1,024,000,000 bytes.
        listen(() -> find(lists, "Used 64.09 kB, 1.02 GB free") != null);
        // A positive width shows each title is laid out, not merely present in the view tree.
        assertTrue(find(lists, "first tune").getWidth() > 0 && find(lists, "second tune").getWidth() > 0);

        tap(lists, "By author");
        // The author row counts that author's downloads, so both posts here share one author.
        tap(lists, "2 posts downloaded");
        FragmentActivity author = next(offline);
        listen(() -> find(author.getWindow().getDecorView(), "second tune") != null);
        tap(author.getWindow().getDecorView(), "first tune");
        View detail = next(author).getWindow().getDecorView();
        listen(() -> find(detail, "first tune") != null);
        view(detail, R.id.audio_play_button, View.class).performClick();
        // the offline copy's notification names its author
        listen(() -> "Ann, pause".equals(playingNotification()));
        assertEquals("Ann, pause", playingNotification());
        // The caption confirms the player took first tune, the row just tapped, not second tune,
        // which it last paused.
        assertEquals("first tune", MediaController.getInstance().getCurrentPlayPost().getCaption());
    }

    @Test
    public void aDownloadStateChangeOnTheDownloadsShowsNoCannotPlayAlert() throws Exception {
        FragmentActivity home = postsTab("13800000623");
        playRow(home, "first tune");
        listen(() -> "first tune, pause".equals(playingNotification()));
        String audioId = MediaController.getInstance().getActiveAudio().getId();
        home.findViewById(R.id.player_layout).performClick();
        download(next(home));

        home.findViewById(R.id.home_self).performClick();
        tap(home.getWindow().getDecorView(), "Downloads (1)");
        FragmentActivity offline = next(home);
        // Checked on the time list and again on the author list, since each screen follows
        // download state changes.
        writeStateShowsNoAlert(audioId);
        tap(offline.getWindow().getDecorView(), "By author");
        tap(offline.getWindow().getDecorView(), "1 posts downloaded");
        FragmentActivity author = next(offline);
        listen(() -> find(author.getWindow().getDecorView(), "first tune") != null);
        writeStateShowsNoAlert(audioId);
        assertNotNull(find(author.getWindow().getDecorView(), "first tune"));
        back(author, offline);
        back(offline, home);
    }

    /** A download task writes its row's state, as each one does when it starts or ends: no alert follows. */
    private static void writeStateShowsNoAlert(String audioId) throws Exception {
        // The row is written back with its current values, so only the write itself, no new state,
        // reaches the screens.
        MySqlLiteDataBase.getInstance().update(MySqlLiteDataBase.getInstance().queryByAudioId(audioId));
        // The wait gives a late alert its chance to appear; the assertion after it, not the wait,
        // decides the result.
        listen(() -> dialogShows("This download is not complete yet"), 1000);
        assertFalse("a download state change showed the cannot-play alert", dialogShows("This download is not complete yet"));
    }

    @Test
    public void afterTurningThePhoneDeleteAllEmptiesTheDownloads() throws Exception {
        FragmentActivity home = postsTab("13800000622");
        playRow(home, "first tune");
        listen(() -> "first tune, pause".equals(playingNotification()));
        home.findViewById(R.id.player_layout).performClick();
        download(next(home));

        home.findViewById(R.id.home_self).performClick();
        tap(home.getWindow().getDecorView(), "Downloads (1)");
        FragmentActivity screen = next(home);
        listen(() -> find(screen.getWindow().getDecorView(), "first tune") != null);
        // turn returns the activity rebuilt after the rotation, and every later lookup uses its
        // views, not the old screen's.
        FragmentActivity turned = turn(screen);
        View lists = turned.getWindow().getDecorView();
        try {
            listen(() -> find(lists, "first tune") != null);
            tap(lists, "More");
            tap(dialog(), "Delete all");
            tap(dialog(), "OK");
            // The row is waited out with a limit, and the assertion then reports it if it stayed.
            listen(() -> find(lists, "first tune") == null, 2000);
            assertNull("after turning the phone, Delete all left 'first tune' in Downloads", find(lists, "first tune"));
            TextView empty = find(lists, "No downloads yet");
            // The empty message must be laid out with a width, not only found.
            assertTrue("after turning the phone, Delete all did not show 'No downloads yet'", empty != null && empty.getWidth() > 0);
        } finally {
            // the user leaves the screen, which stops listening to downloads
            finished(turned);
        }
    }
}
