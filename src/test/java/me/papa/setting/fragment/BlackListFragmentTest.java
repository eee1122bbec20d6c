package me.papa.setting.fragment;

import static org.junit.Assert.assertEquals;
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
 * Job: blacklist. The profile's more menu blocks the user, settings list him on the blacklist and
 * the profile's button takes him off it again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class BlackListFragmentTest {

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
    public void blockFromProfileListsHimInSettingsAndTheButtonUnblocks() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        String bobId = AppSession.signUp(server, activity, "13800000481", "Bob");
        AppSession.signUp(server, activity, "13800000482", "Alice");
        AppSession.logIn(activity, "13800000482");

        UserInfo bob = new UserInfo();
        bob.setId(bobId);
        ProfileFragment.show(activity, bob);
        FragmentActivity profile = AppSession.openNext(activity);
        assertTrue(AppSession.waitForText(profile, "Bob"));
        profile.findViewById(R.id.actionbar_compose).performClick();
        AppSession.clickDialogItem(0);
        TextView button = (TextView) profile.findViewById(R.id.operation_button);
        String unblock = profile.getString(R.string.remove_black_list);
        AppSession.idleUntil(() -> unblock.contentEquals(button.getText()));
        assertEquals(unblock, button.getText().toString());

        Intent self = new Intent().setClassName("me.papa", HomeActivity.class.getName())
                .putExtra(HomeActivity.ARGUMENTS_KEY_EXTRA_MENU_ID, R.id.home_self);
        HomeActivity home = AppSession.open(self);
        home.findViewById(R.id.actionbar_custom_right_container).findViewById(R.id.actionbar_compose).performClick();
        FragmentActivity settings = AppSession.openNext(home);
        assertTrue(AppSession.content(settings) instanceof SettingFragment);
        settings.findViewById(R.id.setting_black_list).performClick();
        FragmentActivity blacklist = AppSession.openNext(settings);
        assertTrue(AppSession.content(blacklist) instanceof BlackListFragment);
        assertTrue(AppSession.waitForText(blacklist, "Bob"));

        profile.findViewById(R.id.operation_layout).performClick();
        String follow = profile.getString(R.string.follow);
        AppSession.idleUntil(() -> follow.contentEquals(button.getText()));
        assertEquals(follow, button.getText().toString());
    }
}
