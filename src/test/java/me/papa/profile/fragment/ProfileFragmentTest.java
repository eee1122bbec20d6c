package me.papa.profile.fragment;

import static org.junit.Assert.assertTrue;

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
import me.papa.home.activity.HomeActivity;
import me.papa.model.UserInfo;
import me.papa.profile.AppSession;
import me.papa.server.ApiServer;

/**
 * Job: view a profile. The self tab's info row opens my own profile; another user's profile shows
 * his name and signature as the server holds them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class ProfileFragmentTest {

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
    public void selfTabOpensMyProfileAndAnotherUsersProfileShowsHim() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        String bobId = AppSession.signUp(server, activity, "13800000451", "Bob");
        AppSession.signUp(server, activity, "13800000452", "Alice");
        AppSession.logIn(activity, "13800000452");

        Intent intent = new Intent().setClassName("me.papa", HomeActivity.class.getName())
                .putExtra(HomeActivity.ARGUMENTS_KEY_EXTRA_MENU_ID, R.id.home_self);
        HomeActivity home = AppSession.open(intent);
        home.findViewById(R.id.info_layout).performClick();
        FragmentActivity mine = AppSession.openNext(home);
        assertTrue(AppSession.content(mine) instanceof ProfileFragment);
        assertTrue(AppSession.waitForText(mine, "Alice"));

        UserInfo bob = new UserInfo();
        bob.setId(bobId);
        ProfileFragment.show(mine, bob);
        FragmentActivity his = AppSession.openNext(mine);
        assertTrue(AppSession.waitForText(his, "Bob"));
    }
}
