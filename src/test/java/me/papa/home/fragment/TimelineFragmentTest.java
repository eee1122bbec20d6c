package me.papa.home.fragment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.PapaApplication;
import me.papa.R;
import me.papa.home.activity.HomeActivity;
import me.papa.player.ListenRig;

/** Job 20: the following tab of the home screen lists the posts of the users one follows, and no others. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class TimelineFragmentTest {

    @BeforeClass
    public static void start() {
        ListenRig.startServer();
    }

    @AfterClass
    public static void stop() {
        ListenRig.stopServer();
    }

    /** Signs in a new user who follows one poster; answers the home screen on its following tab. */
    public static HomeActivity followingTab(String mobile) throws Exception {
        String[] ann = ListenRig.user(mobile, "Ann");
        String[] bob = ListenRig.user(mobile + "1", "Bob");
        String[] cid = ListenRig.user(mobile + "2", "Cid");
        ListenRig.api(ann[0], "relation", "user", bob[1]);
        ListenRig.post(bob[0], "Bob tune", "Music");
        ListenRig.post(cid[0], "Cid tune", "Music");
        FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ListenRig.logIn(a, mobile);

        Intent intent = new Intent().setClassName("me.papa", HomeActivity.class.getName())
                .putExtra(HomeActivity.ARGUMENTS_KEY_EXTRA_MENU_ID, R.id.home_discovery);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        ListenRig.await(timelinePage(home), "Bob tune");
        return home;
    }

    /** The page of the following tab, once tapped. */
    public static View timelinePage(HomeActivity home) throws Exception {
        return ListenRig.page(home, home.getString(R.string.feed), TimelineFragment.class);
    }

    @Test
    public void followingTabShowsFollowedPostsOnly() throws Exception {
        HomeActivity home = followingTab("13800000201");
        View page = ListenRig.page(home, null, TimelineFragment.class);
        assertNotNull(ListenRig.find(page, "Bob tune"));
        assertNull(ListenRig.find(page, "Cid tune"));
    }
}
