/*
 * Records a take from Home's publish tab, starts its playback on the record screen, and hands that
 * screen to returnWithHeadsetIn, which must find the player paused afterwards. The player's static
 * instance is cleared before anything runs, and the screens are backed out at the end.
 */
package me.papa.publish.fragment;

import static me.papa.JobRig.*;

import android.support.v4.app.FragmentActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.JobRig;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.controller.WavPlayController;

/**
 * Job: record a take from Home's publish tab and play it back on the record screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class PublishPrepareRecordFragmentTest {

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
        // pending posts live in the process, and the next test is a new one
        me.papa.service.PendingPostService.clearPendingPostMap();
    }

    @Test
    public void pausedTakeStaysPausedOnReturnWithAHeadsetIn() throws Exception {
        // a fresh process: the player is static
        org.robolectric.util.ReflectionHelpers.setStaticField(WavPlayController.class, "instance", null);
        user("13902000020", "Hal");
        FragmentActivity home = launch();
        signIn(home, "13902000020");
        home.findViewById(R.id.home_publish).performClick();
        FragmentActivity bridge = next(home);
        bridge.findViewById(R.id.record_button).performClick();
        FragmentActivity record = next(bridge);
        take(record.findViewById(R.id.record_button_layout), 2);
        // Waits for the preview layout to show before it is tapped to play the take.
        idleUntil(() -> record.findViewById(R.id.preview_layout).isShown());
        speaker();
        record.findViewById(R.id.preview_layout).performClick();
        // The hidden replay duration is the state the test waits for after the tap, before the
        // return is tried.
        idleUntil(() -> record.findViewById(R.id.replay_duration).getVisibility() != android.view.View.VISIBLE);

        returnWithHeadsetIn(record, "take", () -> WavPlayController.getInstance().isPaused());
        // Backs out in order, record and then bridge, so each screen closes onto the one that
        // opened it.
        back(record, bridge);
        back(bridge, home);
    }
}
