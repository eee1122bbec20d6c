package me.papa.live;

import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.zalsaza.live.video.CameraWrap;

/**
 * The camera of a live broadcast: after release, the next broadcast gets a wrap of its own, not
 * the released one with its quit thread. Nothing in the app opens the live camera, so this drives
 * CameraWrap directly; its package is instrumented so its native calls (a library not here) do
 * nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zalsaza.live.video")
public class CameraWrapTest {

    @Test
    public void aReleasedWrapIsNotHandedOutAgain() {
        CameraWrap released = CameraWrap.getCameraWrap();
        released.release();
        assertNotSame(released, CameraWrap.getCameraWrap());
    }
}
