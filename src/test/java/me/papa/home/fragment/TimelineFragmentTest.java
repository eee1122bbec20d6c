package me.papa.home.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.PapaApplication;
import me.papa.JobRig;
import me.papa.R;
import me.papa.home.activity.HomeActivity;
import me.papa.player.ListenRig;

/**
 * Job 20: signed in, the "Friends on Papa" screen follows the friends listed there; after Done the
 * Posts tab lists their posts, and a new one of theirs after a tap on the tab refreshes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class TimelineFragmentTest {

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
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
    public void followedUsersPostsShowAndANewOneAfterRefresh() throws Exception {
        String[] bob = user("13800000201", "Bob");
        String[] cid = user("13800000202", "Cid");
        post(bob[0], "Bob tune", "Music");
        post(cid[0], "Cid tune", "Music");
        String ann = user("13800000200", "Ann")[1];
        FragmentActivity friends = signIn(launch(), "13800000200");
        idleUntil(() -> find(friends.getWindow().getDecorView(), "Cid") != null);
        tap(friends.getWindow().getDecorView(), "Done");
        assertTrue(hasId(get("relation/following?user=" + ann), bob[1]) && hasId(get("relation/following?user=" + ann), cid[1]));

        FragmentActivity home = next(friends);
        tap(home.getWindow().getDecorView(), "Posts");
        ListView timeline = list(page(home, TimelineFragment.class));
        idleUntil(() -> row(timeline, "Cid tune") != null);
        assertNotNull(row(timeline, "Bob tune"));
        assertNotNull(row(timeline, "Cid tune"));

        post(bob[0], "Bob new tune", "Music");
        tap(home.getWindow().getDecorView(), "Posts");
        idleUntil(() -> row(timeline, "Bob new tune") != null);
        assertNotNull(row(timeline, "Bob new tune"));
    }
}
