package me.papa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import me.papa.controller.PlayListController;

/** A sleep timer set before a restart is taken up at start and stops playback when it runs out. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class PapaApplicationTimerTest {

    @Test
    public void restoredTimerStopsPlaybackWhenItRunsOut() throws Exception {
        // item 1 is 15 minutes, started 15 minutes less 200 ms ago
        Preferences.getInstance().savePlayTimerSelectedItem(1);
        Preferences.getInstance().savePlayTimerStartTime(System.currentTimeMillis() - 15 * 60 * 1000 + 200);
        ((PapaApplication) RuntimeEnvironment.getApplication()).recoverTimer();
        // the timer's thread clears the saved start time last
        JobRig.idleUntil(() -> Preferences.getInstance().getPlayTimerStartTime() == 0);
        assertTrue(PlayListController.getInstance().isTimerStop());
        assertEquals(0, Preferences.getInstance().getPlayTimerStartTime());
    }

    @Test
    public void expiredTimerIsDroppedAtStart() {
        Preferences.getInstance().savePlayTimerSelectedItem(2);
        Preferences.getInstance().savePlayTimerStartTime(System.currentTimeMillis() - 31 * 60 * 1000);
        ((PapaApplication) RuntimeEnvironment.getApplication()).recoverTimer();
        assertEquals(0, Preferences.getInstance().getPlayTimerStartTime());
        assertEquals(0, Preferences.getInstance().getPlayTimerSelectedItem());
    }
}
