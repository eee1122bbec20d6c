package me.papa.service;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;

import android.media.MediaPlayer;
import android.support.v4.app.FragmentActivity;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import me.papa.JobRig;
import me.papa.PapaApplication;

/**
 * From the launcher, a post played on Discover → Posts whose voice the device's player can't play.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class, qualifiers = "h960dp")
public class AudioServiceTest {

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
    }

    /** The player fails on the voice each time it starts: the app opens it again once, then stops. */
    @Test
    public void aVoiceThatAlwaysFailsIsOpenedAgainOnceOnly() throws Exception {
        FragmentActivity home = postsTab("13902000030");
        AtomicInteger opened = new AtomicInteger();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            opened.incrementAndGet();
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 0);
            info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        playRow(home, "first tune");
        listen(() -> opened.get() > 2, 3000);
        assertEquals(2, opened.get());
    }
}
