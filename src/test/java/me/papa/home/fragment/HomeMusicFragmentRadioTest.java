package me.papa.home.fragment;

import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.PapaApplication;
import me.papa.R;
import me.papa.controller.PlayListController;
import me.papa.home.activity.HomeActivity;
import me.papa.model.PostInfo;
import me.papa.player.ListenRig;

/** Job 18: the play button of a channel on the home channel page queues the channel's posts and plays them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class HomeMusicFragmentRadioTest {

    @BeforeClass
    public static void start() {
        ListenRig.startServer();
    }

    @AfterClass
    public static void stop() {
        ListenRig.stopServer();
    }

    private static List<String> queued() {
        List<String> titles = new ArrayList<String>();
        if (PlayListController.getInstance().getPlayList() != null) {
            for (PostInfo post : PlayListController.getInstance().getPlayList()) {
                titles.add(post.getTitle());
            }
        }
        return titles;
    }

    @Test
    public void playButtonQueuesTheChannelFeed() throws Exception {
        HomeActivity home = HomeMusicFragmentTest.home("13800000181");
        View page = HomeMusicFragmentTest.channelPage(home);
        ListenRig.connectPlayer();
        ListenRig.near(ListenRig.await(page, "Music"), R.id.audio_play_button).performClick();
        ListenRig.idleUntil(() -> queued().contains("Rain tune"));
        assertTrue(queued().toString(), queued().contains("Rain tune"));
    }
}
