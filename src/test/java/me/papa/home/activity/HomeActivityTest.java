package me.papa.home.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import me.papa.PapaApplication;
import me.papa.R;
import me.papa.activity.LoginRegisterActivity;
import me.papa.activity.SplashActivity;
import me.papa.fragment.HomeHolderFragment;
import me.papa.fragment.SelfFragment;

/**
 * The launcher hands a signed-out user to the main screen, whose bottom bar switches between the
 * discovery and self tabs and sends publishing to the login screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class HomeActivityTest {

    @Test
    public void splashReachesHomeAndEachTabShowsItsFragment() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(R.id.home_discovery, next.getIntExtra(HomeActivity.ARGUMENTS_KEY_EXTRA_MENU_ID, 0));

        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, next).setup();
        HomeActivity home = controller.get();
        ShadowLooper.idleMainLooper();
        assertTrue(currentTab(home) instanceof HomeHolderFragment);
        assertTrue(home.findViewById(R.id.home_discovery).isSelected());
        // The discovery page of the pager finds its guide mask in this activity.
        assertNotNull(home.findViewById(R.id.discovery_grid_mask));

        home.findViewById(R.id.home_self).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(currentTab(home) instanceof SelfFragment);
        assertTrue(home.findViewById(R.id.home_self).isSelected());
        assertFalse(home.findViewById(R.id.home_discovery).isSelected());

        home.findViewById(R.id.home_discovery).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(currentTab(home) instanceof HomeHolderFragment);

        shadowOf(home).clearNextStartedActivities();
        home.findViewById(R.id.home_publish).performClick();
        Intent publish = shadowOf(home).getNextStartedActivity();
        assertNotNull(publish);
        assertEquals(LoginRegisterActivity.class.getName(), publish.getComponent().getClassName());
        assertTrue(currentTab(home) instanceof HomeHolderFragment);
    }

    @Test
    public void aTabNamedInANewIntentReplacesTheCurrentOne() {
        Intent intent = new Intent();
        intent.putExtra(HomeActivity.ARGUMENTS_KEY_EXTRA_MENU_ID, R.id.home_self);
        ActivityController<HomeActivity> controller =
                Robolectric.buildActivity(HomeActivity.class, intent.setClassName("me.papa", HomeActivity.class.getName()))
                        .setup();
        ShadowLooper.idleMainLooper();
        assertTrue(currentTab(controller.get()) instanceof SelfFragment);

        Intent back = new Intent();
        back.putExtra(HomeActivity.ARGUMENTS_KEY_EXTRA_MENU_ID, R.id.menu_timeline);
        controller.newIntent(back);
        ShadowLooper.idleMainLooper();
        assertTrue(currentTab(controller.get()) instanceof HomeHolderFragment);
    }

    private static Fragment currentTab(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.layout_container_main);
    }
}
