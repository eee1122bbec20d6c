package me.papa.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import me.papa.PapaApplication;
import me.papa.R;
import me.papa.home.activity.HomeActivity;
import me.papa.home.fragment.TimelineFragment;
import me.papa.home.fragment.TimelineFragmentTest;
import me.papa.player.ListenRig;
import me.papa.service.AudioPlayService;
import me.papa.service.AudioService;
import me.papa.utils.AudioHelper;

/**
 * Jobs 11, 13, 14: the play button of a post in a list plays its voice and a second tap pauses it; the
 * playback notification's play/pause action toggles it; a phone call pauses it and hanging up resumes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class MediaControllerPlayTest {

    @BeforeClass
    public static void start() {
        ListenRig.startServer();
    }

    @AfterClass
    public static void stop() {
        ListenRig.stopServer();
    }

    /** Plays the followed user's post from the following tab; answers the home screen. */
    public static HomeActivity playFromTimeline(String mobile, AudioPlayService[] service) throws Exception {
        HomeActivity home = TimelineFragmentTest.followingTab(mobile);
        service[0] = ListenRig.connectPlayer();
        View button = ListenRig.near(ListenRig.find(ListenRig.page(home, null, TimelineFragment.class), "Bob tune"), R.id.post_audio_play_button);
        button.performClick();
        AudioService audio = service[0].getAudioService();
        ListenRig.idleUntil(() -> audio.getState() == AudioHelper.State.Playing);
        assertEquals(AudioHelper.State.Playing, audio.getState());
        return home;
    }

    @Test
    public void playButtonPlaysThePostAndPausesIt() throws Exception {
        AudioPlayService[] service = new AudioPlayService[1];
        HomeActivity home = playFromTimeline("13800000211", service);
        assertTrue(MediaController.getInstance().isPlaying());
        assertEquals("Bob tune", MediaController.getInstance().getCurrentPlayPost().getTitle());

        ListenRig.near(ListenRig.find(ListenRig.page(home, null, TimelineFragment.class), "Bob tune"), R.id.post_audio_play_button).performClick();
        ListenRig.idleUntil(() -> !MediaController.getInstance().isPlaying());
        assertFalse(MediaController.getInstance().isPlaying());
        assertEquals(AudioHelper.State.Paused, service[0].getAudioService().getState());
    }

    @Test
    public void notificationPlayPauseTogglesPlayback() throws Exception {
        AudioPlayService[] service = new AudioPlayService[1];
        playFromTimeline("13800000221", service);
        assertNotNull(shadowOf(service[0]).getLastForegroundNotification());

        Intent playPause = new Intent(AudioPlayService.ACTION_PLAY_PAUSE, null, RuntimeEnvironment.getApplication(), AudioPlayService.class);
        service[0].onStartCommand(playPause, 0, 1);
        ListenRig.idleUntil(() -> service[0].getAudioService().getState() == AudioHelper.State.Paused);
        assertEquals(AudioHelper.State.Paused, service[0].getAudioService().getState());

        service[0].onStartCommand(playPause, 0, 2);
        ListenRig.idleUntil(() -> service[0].getAudioService().getState() == AudioHelper.State.Playing);
        assertEquals(AudioHelper.State.Playing, service[0].getAudioService().getState());
    }

    @Test
    public void phoneCallPausesAndHangingUpResumes() throws Exception {
        AudioPlayService[] service = new AudioPlayService[1];
        playFromTimeline("13800000231", service);

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        ListenRig.idleUntil(() -> service[0].getAudioService().getState() == AudioHelper.State.Paused);
        assertEquals(AudioHelper.State.Paused, service[0].getAudioService().getState());

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        ListenRig.idleUntil(() -> service[0].getAudioService().getState() == AudioHelper.State.Playing);
        assertEquals(AudioHelper.State.Playing, service[0].getAudioService().getState());
    }
}
