package me.papa.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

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
import me.papa.model.UserInfo;
import me.papa.profile.AppSession;
import me.papa.profile.fragment.ProfileFragment;
import me.papa.server.ApiServer;

/**
 * Job: follow and unfollow from a profile; my following list and his follower list follow the
 * server's relations.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class FollowFragmentTest {

    private static ApiServer server;

    @BeforeClass
    public static void startServer() {
        server = AppSession.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void followFromProfileListsHimAndUnfollowTakesMeOffHisFollowers() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        String bobId = AppSession.signUp(server, activity, "13800000471", "Bob");
        AppSession.signUp(server, activity, "13800000472", "Alice");
        AppSession.logIn(activity, "13800000472");

        UserInfo bob = new UserInfo();
        bob.setId(bobId);
        ProfileFragment.show(activity, bob);
        FragmentActivity profile = AppSession.openNext(activity);
        assertTrue(AppSession.waitForText(profile, "Bob"));
        TextView button = (TextView) profile.findViewById(R.id.operation_layout).findViewById(R.id.operation_button);
        String follow = profile.getString(R.string.follow);
        profile.findViewById(R.id.operation_layout).performClick();
        AppSession.idleUntil(() -> !follow.contentEquals(button.getText()));
        assertFalse(follow.contentEquals(button.getText()));

        Intent self = new Intent().setClassName("me.papa", HomeActivity.class.getName())
                .putExtra(HomeActivity.ARGUMENTS_KEY_EXTRA_MENU_ID, R.id.home_self);
        HomeActivity home = AppSession.open(self);
        home.findViewById(R.id.followed_layout).performClick();
        FragmentActivity following = AppSession.openNext(home);
        assertTrue(AppSession.content(following) instanceof FollowFragment);
        assertTrue(AppSession.waitForText(following, "Bob"));

        profile.findViewById(R.id.operation_layout).performClick();
        AppSession.idleUntil(() -> follow.contentEquals(button.getText()));
        profile.findViewById(R.id.follower_layout).performClick();
        FragmentActivity followers = AppSession.openNext(profile);
        assertTrue(AppSession.content(followers) instanceof FollowerFragment);
        assertTrue(AppSession.waitForText(followers, followers.getString(R.string.no_follower_result)));
        assertFalse(AppSession.showsText(followers.getWindow().getDecorView(), "Alice"));
    }
}
