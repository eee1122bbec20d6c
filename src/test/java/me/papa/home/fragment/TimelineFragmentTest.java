package me.papa.home.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertNotNull;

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
 * Signed in, the Posts tab lists the posts of the users followed under their names, and a new one of theirs
 * after a tap on the tab refreshes it.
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
        api(user("13800000200", "Ann")[0], "relation", "user", bob[1], "user", cid[1]);
        FragmentActivity home = signedIn("13800000200");
        home.findViewById(R.id.home_discovery).performClick();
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
