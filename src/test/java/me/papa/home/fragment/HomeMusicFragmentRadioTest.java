package me.papa.home.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import me.papa.PapaApplication;
import me.papa.R;
import me.papa.controller.PlayListController;
import me.papa.service.AudioPlayService;

/** Job 18: the play button of a channel on the home channel page queues the channel's posts and plays them. */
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
        FragmentActivity home = launch();
        // the system hands the app's bound connection the playback service once it runs
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        android.os.IBinder binder = Robolectric.buildService(AudioPlayService.class).create().get().onBind(null);
        for (ServiceConnection c : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
            c.onServiceConnected(new ComponentName(RuntimeEnvironment.getApplication(), AudioPlayService.class), binder);
        }
        View root = home.getWindow().getDecorView();
        tap(root, home.getString(R.string.channel));
        View channels = page(home, HomeMusicFragment.class);
        idleUntil(() -> find(channels, "Music") != null);
        View row = find(channels, "Music");
        while (row.findViewById(R.id.audio_play_button) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.audio_play_button).performClick();
        idleUntil(() -> PlayListController.getInstance().getPlayList() != null && !PlayListController.getInstance().getPlayList().isEmpty());
        assertEquals("Rain tune", PlayListController.getInstance().getPlayList().get(0).getTitle());
    }
}
