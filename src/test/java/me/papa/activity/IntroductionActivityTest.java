package me.papa.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import me.papa.PapaApplication;
import me.papa.Preferences;
import me.papa.R;
import me.papa.home.activity.HomeActivity;

/**
 * Job 2: with the introduction flag stored, the launcher shows the intro pages; the start button
 * leads to the main screen and the pages don't come back on the next start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class IntroductionActivityTest {

    @Test
    public void introPagesLeadToHomeOnce() {
        Preferences.getInstance().saveIntroductionFlag(true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(IntroductionActivity.class.getName(), next.getComponent().getClassName());

        IntroductionActivity intro = Robolectric.buildActivity(IntroductionActivity.class, next).setup().get();
        ViewPager pager = (ViewPager) intro.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());

        intro.findViewById(R.id.start_button).performClick();
        assertTrue(intro.isFinishing());
        Intent home = shadowOf(intro).getNextStartedActivity();
        assertNotNull(home);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertFalse(Preferences.getInstance().getIntroductionFlag());
    }
}
