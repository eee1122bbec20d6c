/*
 * Two users follow the signed-in user through the relation API, and Me then counts two followers.
 * For each follower the test opens their profile from the followers list, follows back, waits for
 * the server to record it and checks that the row now reads as mutual. Back on Me it waits for the
 * following count to reach 2 and checks that the following list shows both users as mutual with no
 * plain follow button.
 */
package me.papa.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.AppContext;
import me.papa.JobRig;
import me.papa.PapaApplication;
import me.papa.R;

/**
 * Job: follow back the two users who follow me, from their profiles (Me → Followers); Me counts
 * them, and Me → Following lists them as followed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class FollowFragmentTest {

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
    }

    @Test
    public void followBackMyFollowersAndSeeWhomIFollow() throws Exception {
        String[] alice = user("13800000471", "Alice");
        FragmentActivity home = launch();
        signIn(home, "13800000471");
        // Each new user's first element is the caller and the signed-in user's id is the target,
        // so each call adds one follow.
        api(user("13800000472", "Dan")[0], "relation", "user", alice[1]);
        api(user("13800000473", "Eve")[0], "relation", "user", alice[1]);
        tap(home.getWindow().getDecorView(), "Discover");
        tap(home.getWindow().getDecorView(), "Me");
        View me = home.getWindow().getDecorView();
        // The count is text, compared with the string 2 once both follows have loaded.
        idleUntil(() -> "2".contentEquals(view(me, R.id.follower_count, TextView.class).getText()));
        tap(me, AppContext.getString(R.string.follower));
        FragmentActivity followers = next(home);
        for (String name : new String[]{"Dan", "Eve"}) {
            idleUntil(() -> find(followers.getWindow().getDecorView(), name) != null);
            assertTrue(find(row(followers.getWindow().getDecorView(), name), "Follow").getWidth() > 0);
            tap(followers.getWindow().getDecorView(), name);
            FragmentActivity profile = next(followers);
            idleUntil(() -> find(profile.getWindow().getDecorView(), name) != null);
            // The profile's operation area is clicked as the follow control.
            view(profile.getWindow().getDecorView(), R.id.operation_layout, View.class).performClick();
            // The name is matched with its quotes, so a name that only contains another one cannot
            // pass.
            idleUntil(() -> get("relation/following?user=" + alice[1]).contains("\"" + name + "\""));
            back(profile, followers);
            idleUntil(() -> find(row(followers.getWindow().getDecorView(), name), "Following each other") != null);
            assertTrue(find(row(followers.getWindow().getDecorView(), name), "Following each other").getWidth() > 0);
        }
        back(followers, home);

        // The following count may not read 2 yet on return, so it is polled until it does.
        idleUntil(() -> "2".contentEquals(view(me, R.id.followed_count, TextView.class).getText()));
        assertEquals("2", view(me, R.id.followed_count, TextView.class).getText().toString());
        assertEquals("2", view(me, R.id.follower_count, TextView.class).getText().toString());
        tap(me, AppContext.getString(R.string.followed));
        View following = next(home).getWindow().getDecorView();
        idleUntil(() -> find(following, "Dan") != null && find(following, "Eve") != null);
        // No row may still offer the plain follow label, since both users were followed back.
        assertNull(find(following, AppContext.getString(R.string.follow)));
        assertTrue(find(row(following, "Eve"), AppContext.getString(R.string.follow_each)).getWidth() > 0);
    }
}
