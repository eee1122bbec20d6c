package me.papa.publish.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import androidx.test.platform.app.InstrumentationRegistry;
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
        idleUntil(() -> record.findViewById(R.id.preview_layout).isShown());
        speaker();
        record.findViewById(R.id.preview_layout).performClick();
        idleUntil(() -> record.findViewById(R.id.replay_duration).getVisibility() != android.view.View.VISIBLE);

        // the user leaves the screen (the take pauses), plugs a headset in, and comes back
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(record);
        system.callActivityOnStop(record);
        assertTrue(WavPlayController.getInstance().isPaused());
        home.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        system.callActivityOnRestart(record);
        system.callActivityOnStart(record);
        system.callActivityOnResume(record);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the take plays again by itself", WavPlayController.getInstance().isPaused());
        // a headset plugged in on the screen still resumes the take
        home.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!WavPlayController.getInstance().isPaused());
    }

    /** The device's speaker: each write to an audio track takes the time its samples last. */
    private static void speaker() {
        org.robolectric.shadows.ShadowAudioTrack.addAudioDataListener((track, data, format) -> java.util.concurrent.locks.LockSupport
                .parkNanos(data.length * 1_000_000_000L / (2L * format.getChannelCount() * format.getSampleRate())));
    }
}
