package me.papa.activity;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.PapaApplication;
import me.papa.Preferences;
import me.papa.R;
import me.papa.home.activity.HomeActivity;

/**
 * With the introduction flag stored, the launcher shows the intro pages; their start button
 * leads to the main screen and the pages don't come back on the next start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class IntroductionActivityTest {

    @BeforeClass
    public static void start() {
        startServer();
    }

    @AfterClass
    public static void stop() {
        stopServer();
    }

    @Test
    public void introPagesLeadToHomeOnce() throws Exception {
        Preferences.getInstance().saveIntroductionFlag(true);
        FragmentActivity intro = launch();
        ViewPager pager = (ViewPager) intro.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());

        tap(intro.getWindow().getDecorView(), "Start");
        assertTrue(next(intro) instanceof HomeActivity);
        assertTrue(launch() instanceof HomeActivity);
    }
}
