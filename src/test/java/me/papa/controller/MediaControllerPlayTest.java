/*
 * Drives the app's player under Robolectric against a local server that JobRig shares across the
 * class. Each test signs in its own number on the Posts tab and starts playback by tapping a row.
 * It then works the player through row taps, notification buttons, a media-button broadcast or
 * phone-state broadcasts, and polls the playing notification's text and the player position. By
 * the assertions, the notification pairs the title with the action its button offers: "pause"
 * while playing, "play" while paused. A listen whose condition never holds acts as a fixed wait,
 * after which an unchanged position shows playback is stopped.
 */
package me.papa.controller;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import me.papa.JobRig;
import me.papa.PapaApplication;
import me.papa.R;

/**
 * From the launcher, on Discover → Posts with two posts: a row's play button plays and
 * pauses its post, and another row's takes over; the playing notification's buttons and the headset's
 * button pause, play and close; a phone call pauses and hanging up resumes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class, qualifiers = "h960dp")
public class MediaControllerPlayTest {

    /**
     * Runs once before any test, so every test in the class talks to the same server.
     */
    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    /**
     * Runs once after all tests have finished.
     */
    @AfterClass
    public static void stop() {
        JobRig.stopServer();
    }

    /**
     * Goes through the application context, so the app's receivers for the action get it the way
     * they would get a system broadcast.
     */
    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    @Test
    public void playButtonsPlayAndPauseTwoPosts() throws Exception {
        FragmentActivity home = postsTab("13800000211");
        playRow(home, "first tune");
        // Waiting until the position passes 800 makes sure the voice really advances before the
        // notification and bar are checked.
        listen(() -> playingPosition() > 800);
        assertEquals("first tune, pause", playingNotification());
        // the playing row's bar follows the voice
        android.widget.ProgressBar bar = view(row(home.getWindow().getDecorView(), "first tune"), R.id.play_seekbar,
                android.widget.ProgressBar.class);
        assertTrue(bar.isShown() && bar.getWidth() > 0 && bar.getProgress() > 0);

        // A second tap on the playing row pauses it, so the button now offers "play".
        playRow(home, "first tune");
        listen(() -> "first tune, play".equals(playingNotification()));
        int paused = playingPosition();
        // The condition never holds, so listen just spends its 300 and returns; an equal position
        // afterwards proves the pause holds.
        listen(() -> false, 300);
        assertEquals(paused, playingPosition());

        // Another row's button takes over the player, and its title replaces the first in the
        // notification.
        playRow(home, "second tune");
        listen(() -> "second tune, pause".equals(playingNotification()) && playingPosition() > 300);
        assertEquals("second tune, pause", playingNotification());

        // the first post goes on from where it was paused
        playRow(home, "first tune");
        listen(() -> playingPosition() > 0);
        // The first post resumes at or after its paused position rather than from zero; the
        // message prints both numbers if it fails.
        assertTrue(playingPosition() + " after " + paused, playingPosition() >= paused);
        assertEquals("first tune, pause", playingNotification());
    }

    @Test
    public void notificationAndHeadsetButtonsPauseResumeAndClose() throws Exception {
        FragmentActivity home = postsTab("13800000221");
        playRow(home, "first tune");
        listen(() -> "first tune, pause".equals(playingNotification()));

        // The notification's play/pause button pauses the playing post.
        tapPlayingNotification(R.id.play_notification_play_pause);
        listen(() -> "first tune, play".equals(playingNotification()));
        assertEquals("first tune, play", playingNotification());

        // A headset-hook key down sent as a media button toggles back to playing.
        broadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
        listen(() -> "first tune, pause".equals(playingNotification()));
        assertEquals("first tune, pause", playingNotification());

        // Close removes the notification entirely, and a fixed wait then shows the position no
        // longer moves.
        tapPlayingNotification(R.id.close);
        listen(() -> playingNotification() == null);
        assertNull(playingNotification());
        int closed = playingPosition();
        listen(() -> false, 300);
        assertEquals(closed, playingPosition());
    }

    @Test
    public void phoneCallPausesAndHangingUpResumes() throws Exception {
        FragmentActivity home = postsTab("13800000231");
        // the voice takes 300 ms to prepare, as a stream does, so the call comes in while it prepares
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(2000, 300));
        playRow(home, "first tune");
        listen(() -> "first tune, pause".equals(playingNotification()));

        // A ringing phone pauses playback, even though the player is still preparing.
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        listen(() -> "first tune, play".equals(playingNotification()));
        int paused = playingPosition();
        // Answering the call keeps it paused.
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        // nothing plays on once the player is prepared
        listen(() -> playingPosition() != paused, 1000);
        assertEquals("first tune, play", playingNotification());
        assertEquals(paused, playingPosition());

        // Going idle after the call resumes the post, which must then move past the paused
        // position.
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        listen(() -> "first tune, pause".equals(playingNotification()) && playingPosition() > paused);
        assertEquals("first tune, pause", playingNotification());

        // An outgoing call pauses playback as well.
        broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "10086"));
        listen(() -> "first tune, play".equals(playingNotification()));
        assertEquals("first tune, play", playingNotification());
    }
}
