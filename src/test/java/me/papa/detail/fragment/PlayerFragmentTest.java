package me.papa.detail.fragment;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.PapaApplication;
import me.papa.R;
import me.papa.controller.MediaController;
import me.papa.controller.MediaControllerPlayTest;
import me.papa.home.activity.HomeActivity;
import me.papa.home.fragment.TimelineFragment;
import me.papa.home.fragment.TimelineFragmentTest;
import me.papa.player.ListenRig;
import me.papa.service.AudioPlayService;

/** Job 12: after a post has played, the mini-player of the home screen opens the full player on that post. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class PlayerFragmentTest {

    @BeforeClass
    public static void start() {
        ListenRig.startServer();
    }

    @AfterClass
    public static void stop() {
        ListenRig.stopServer();
    }

    @Test
    public void miniPlayerOpensThePlayerOnThePlayingPost() throws Exception {
        HomeActivity home = MediaControllerPlayTest.playFromTimeline("13800000241", new AudioPlayService[1]);
        // paused first: the running player's frames would keep the activity launch below from settling
        ListenRig.near(ListenRig.find(ListenRig.page(home, null, TimelineFragment.class), "Bob tune"), R.id.post_audio_play_button).performClick();
        ListenRig.idleUntil(() -> !MediaController.getInstance().isPlaying());
        home.findViewById(R.id.player_layout).performClick();
        FragmentActivity player = ListenRig.started(home);
        assertTrue(player.getSupportFragmentManager().findFragmentById(R.id.layout_container_main) instanceof PlayerFragment);
        // the player's title is the author of the playing post
        ListenRig.await(player, "Bob");
    }
}
