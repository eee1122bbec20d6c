package me.papa.utils;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * No screen shows the mask dialog today, so the class is driven directly, as a screen would call
 * it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EmptyDialogTest {

    /**
     * The mask is cancelled by a touch on one screen, which then closes: the next screen's mask
     * belongs to the next screen, not to the closed one's window.
     */
    @Test
    public void aMaskCancelledOnAClosedScreenShowsOnTheNextOne() {
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        EmptyDialog.showDialog(first.get()).cancel();
        first.pause().stop().destroy();
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        EmptyDialog shown = EmptyDialog.showDialog(next);
        assertSame("the mask's screen", next, ((android.content.ContextWrapper) shown.getContext()).getBaseContext());
        assertTrue("the mask shows", shown.isShowing());
    }
}
