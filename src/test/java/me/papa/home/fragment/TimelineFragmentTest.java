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

/**
 * Job 20: signed in, the "Friends on Papa" screen follows the friends listed there; after Done the
 * Posts tab lists their posts under their names, and a new one of theirs after a tap on the tab refreshes it.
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
        assertNotNull(find(row(timeline, "Bob tune"), "Bob"));
        assertNotNull(row(timeline, "Cid tune"));

        post(bob[0], "Bob new tune", "Music");
        tap(home.getWindow().getDecorView(), "Posts");
        idleUntil(() -> row(timeline, "Bob new tune") != null);
        assertNotNull(row(timeline, "Bob new tune"));
    }
}
