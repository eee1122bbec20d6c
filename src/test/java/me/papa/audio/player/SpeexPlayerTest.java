package me.papa.audio.player;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import me.papa.PapaApplication;
import me.papa.listener.SpeexPlayListener;
import me.papa.speex.JSpeexWriter;

/**
 * SpeexPlayer has no screen of its own (no controller that drives it is used), so it is driven
 * directly on a small .spx that the app's own JSpeexWriter writes: its header and comment pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class SpeexPlayerTest {

    @Test
    public void pausedBeforeTheHeaderWaitsAndThenPlaysToTheEnd() throws Exception {
        File spx = File.createTempFile("header", ".spx");
        spx.deleteOnExit();
        JSpeexWriter writer = new JSpeexWriter();
        writer.start(spx.getPath());
        writer.stop();

        final boolean[] failed = {false};
        final CountDownLatch done = new CountDownLatch(1);
        SpeexPlayer player = new SpeexPlayer(spx.getPath(), 1000);
        player.setSpeexPlayListener(new SpeexPlayListener() {
            public void onSpeexError(SpeexPlayer sp) { failed[0] = true; done.countDown(); }
            public void onSpeexCompletion(SpeexPlayer sp) { done.countDown(); }
            public void onSpeexPrepared(SpeexPlayer sp) { }
        });
        player.setPaused(true);
        player.start();
        // the user's pause holds the player before it reads the header
        assertFalse(done.await(300, TimeUnit.MILLISECONDS));
        player.setPaused(false);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertFalse("a pause before the header ended playback with an error", failed[0]);
    }
}
