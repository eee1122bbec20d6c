/*
 * Blocks two followed users from their profiles' action menu, then unblocks one from Settings →
 * Blacklist. Each block is confirmed in the server's blacklist before going back, so the settings
 * list has both names to load. The end checks read both the server list and the tapped row's
 * button.
 */
package me.papa.setting.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;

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
 * Job: blacklist. The more menu of two profiles blocks their users, Settings → Blacklist lists
 * both, and unblocking one there takes him off the list on the server and off the row's button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class BlackListFragmentTest {

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
    }

    @Test
    public void blockTwoAndUnblockOneInSettings() throws Exception {
        // The relation is made on the server first, so both names show on the following screen.
        // The first element of a user result is passed as the caller and the second as the target.
        api(user("13800000483", "Alice")[0], "relation", "user", user("13800000481", "Ruth")[1],
                "user", user("13800000482", "Sam")[1]);
        FragmentActivity home = launch();
        signIn(home, "13800000483");
        tap(home.getWindow().getDecorView(), "Discover");
        tap(home.getWindow().getDecorView(), "Me");
        tap(home.getWindow().getDecorView(), AppContext.getString(R.string.followed));
        FragmentActivity following = next(home);
        for (String name : new String[]{"Ruth", "Sam"}) {
            // Each profile is opened only after its name shows in the list. Its menu is used only
            // after the profile itself shows the name, because both screens fill from the server.
            idleUntil(() -> find(following.getWindow().getDecorView(), name) != null);
            tap(following.getWindow().getDecorView(), name);
            FragmentActivity profile = next(following);
            idleUntil(() -> find(profile.getWindow().getDecorView(), name) != null);
            view(view(profile.getWindow().getDecorView(), R.id.actionbar_custom_right_container, View.class),
                    R.id.actionbar_compose, View.class).performClick();
            tap(dialog(), AppContext.getString(R.string.profile_action_view_blacklist));
            // Going back before the server lists the name could let the settings blacklist load
            // without it.
            idleUntil(() -> get("blacklist").contains("\"" + name + "\""));
            back(profile, following);
        }
        back(following, home);

        view(view(home.getWindow().getDecorView(), R.id.actionbar_custom_right_container, View.class),
                R.id.actionbar_compose, View.class).performClick();
        FragmentActivity settings = next(home);
        tap(settings.getWindow().getDecorView(), "Blacklist");
        View list = next(settings).getWindow().getDecorView();
        idleUntil(() -> find(list, "Ruth") != null && find(list, "Sam") != null);
        View ruth = row(list, "Ruth");
        tap(ruth, AppContext.getString(R.string.unblock));
        // The wait covers both the server request and the row losing its unblock button. The
        // asserts below then check each part on its own.
        idleUntil(() -> !get("blacklist").contains("\"Ruth\"") && find(ruth, AppContext.getString(R.string.unblock)) == null);
        assertFalse(get("blacklist").contains("\"Ruth\""));
        assertTrue(get("blacklist").contains("\"Sam\""));
        assertNull(find(ruth, AppContext.getString(R.string.unblock)));
    }
}
