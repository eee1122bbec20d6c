package me.papa.fragment;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.PapaApplication;
import me.papa.R;
import me.papa.JobRig;
import me.papa.home.fragment.TimelineFragment;
import me.papa.home.fragment.TimelineFragmentTest;
import me.papa.login.utils.AfterLoginUtil;
import me.papa.service.AudioService;
import me.papa.service.AuthHelper;
import me.papa.utils.AudioHelper;
import me.papa.home.activity.HomeActivity;
import me.papa.player.ListenRig;

/** Job 16: a post played from the timeline is listed in the play history (SelfFragment history_layout). */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class PlayHistoryFragmentTest {

    @BeforeClass
    public static void start() {
        ListenRig.startServer();
    }

    @AfterClass
    public static void stop() {
        ListenRig.stopServer();
    }

    @Test
    public void playedPostIsInTheHistory() throws Exception {
        HomeActivity feed = TimelineFragmentTest.followingTab("13800000611");
        // what the login screen does after login: the current user (the history is kept per user)
        new AfterLoginUtil(feed, feed.getSupportLoaderManager(), null).init();
        ListenRig.idleUntil(() -> AuthHelper.getInstance().getCurrentUser() != null);
        AudioService audio = ListenRig.connectPlayer().getAudioService();
        ListenRig.near(ListenRig.find(ListenRig.page(feed, null, TimelineFragment.class), "Bob tune"), R.id.post_audio_play_button).performClick();
        ListenRig.idleUntil(() -> audio.getState() == AudioHelper.State.Playing);

        Intent self = new Intent().setClassName("me.papa", HomeActivity.class.getName())
                .putExtra(HomeActivity.ARGUMENTS_KEY_EXTRA_MENU_ID, R.id.home_self);
        // the playing post's animation runs on: frames only when the clock is moved on
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, self).setup().get();
        ListenRig.drain();
        home.findViewById(R.id.history_layout).performClick();
        FragmentActivity history = ListenRig.started(home);
        android.view.View page = JobRig.fragmentView(history, PlayHistoryFragment.class);
        JobRig.idleUntil(() -> JobRig.find(page, "Bob tune") != null);
        android.widget.ListView list = ((me.papa.widget.pulltorefresh.PullToRefreshListView) page.findViewById(R.id.list)).getRefreshableView();
        assertNotNull("rows: " + list.getAdapter().getCount(), JobRig.find(page, "Bob tune"));
    }
}
