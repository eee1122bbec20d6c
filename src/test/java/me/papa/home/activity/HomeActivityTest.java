package me.papa.home.activity;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertNotNull;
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

import me.papa.PapaApplication;
import me.papa.R;
import me.papa.activity.LoginRegisterActivity;
import me.papa.fragment.SelfFragment;

/**
 * The launcher opens the main screen on its discovery tab, which shows the posts of the
 * channels the server holds; the bottom bar switches to the self tab and sends a signed-out user
 * who wants to publish to the login screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class HomeActivityTest {

    @BeforeClass
    public static void start() {
        startServer();
    }

    @AfterClass
    public static void stop() {
        stopServer();
    }

    @Test
    public void discoveryShowsChannelPostsAndTheBarSwitchesTabs() throws Exception {
        post(user("13800000191", "Bob")[0], "Rain tune", "Music");
        FragmentActivity home = launch();
        View root = home.getWindow().getDecorView();
        scrollTo(root, "Rain tune");
        assertNotNull(find(root, "Rain tune"));
        assertNull(screenNote(), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        home.findViewById(R.id.home_self).performClick();
        fragmentView(home, SelfFragment.class);
        assertTrue(home.findViewById(R.id.home_self).isSelected());

        home.findViewById(R.id.home_publish).performClick();
        assertTrue(next(home) instanceof LoginRegisterActivity);
    }
}
