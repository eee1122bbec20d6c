/*
 * Seeds Alice with two posts and Bob with one post who follows Alice, then signs in as Alice. The
 * test walks Me, her name, her profile, Followers and Bob's profile, waiting on each screen for
 * server data before checking it. On her profile it also checks the header and tab layout: the
 * name colour must differ from the header placeholder colour, and the tab line must sit below the
 * Posts label's baseline.
 */
package me.papa.profile.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.JobRig;
import me.papa.PapaApplication;
import me.papa.R;

/**
 * Job: view profiles. Me → my name opens my profile with my two posts under a readable header and
 * a tab line under its "Posts" label; from my followers, a follower's profile shows him and his post.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class ProfileFragmentTest {

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
    }

    @Test
    public void myProfileAndAFollowersProfile() throws Exception {
        // user returns an array: element 0 is passed where a post author or API caller is needed,
        // and element 1 is passed as the followed user.
        String[] alice = user("13800000451", "Alice");
        post(alice[0], "tea kettle", "Music");
        post(alice[0], "garden rain", "Nature");
        String bob = user("13800000452", "Bob")[0];
        post(bob, "bike bell", "Music");
        // Bob creates the relation to Alice, making him one of her followers.
        api(bob, "relation", "user", alice[1]);
        FragmentActivity home = launch();
        signIn(home, "13800000451");
        // Discover is tapped before Me, so the Me tab is reached from another tab.
        tap(home.getWindow().getDecorView(), "Discover");
        tap(home.getWindow().getDecorView(), "Me");
        idleUntil(() -> find(home.getWindow().getDecorView(), "Alice") != null);
        tap(home.getWindow().getDecorView(), "Alice");
        FragmentActivity mine = next(home);
        View root = mine.getWindow().getDecorView();
        // The profile counts load from the server, so the test waits until a "2", her post count,
        // is on screen.
        idleUntil(() -> find(root, "2") != null);
        TextView name = view(root, R.id.username, TextView.class);
        // The header background is a ColorDrawable before any image loads; the name must not share
        // its colour, or it would not show against it.
        int placeholder = ((ColorDrawable) view(root, R.id.user_background, View.class).getBackground()).getColor();
        assertNotEquals(name.getCurrentTextColor(), placeholder);
        ViewGroup tabs = (ViewGroup) view(root, R.id.indicator, ViewGroup.class).getChildAt(0);
        // The tab line is the second child of the first tab container, and the Posts label is
        // found inside that same container.
        View line = tabs.getChildAt(1);
        TextView posts = view(tabs, R.id.text, TextView.class);
        int[] lineAt = new int[2];
        int[] postsAt = new int[2];
        line.getLocationInWindow(lineAt);
        posts.getLocationInWindow(postsAt);
        // the line lies under the letters of the label
        assertTrue(lineAt[1] >= postsAt[1] + posts.getBaseline());
        // scrollTo brings each post into view, so both must be in the list.
        scrollTo(root, "tea kettle");
        scrollTo(root, "garden rain");

        scrollTo(root, "Followers");
        tap(root, "Followers");
        FragmentActivity followers = next(mine);
        // The followers list loads asynchronously, so the test waits for Bob before tapping him.
        idleUntil(() -> find(followers.getWindow().getDecorView(), "Bob") != null);
        tap(followers.getWindow().getDecorView(), "Bob");
        FragmentActivity his = next(followers);
        idleUntil(() -> find(his.getWindow().getDecorView(), "Bob") != null);
        scrollTo(his.getWindow().getDecorView(), "bike bell");
        assertNotNull(find(his.getWindow().getDecorView(), "bike bell"));
    }
}
