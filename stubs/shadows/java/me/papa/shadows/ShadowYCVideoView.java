/*
 * Stand-in for the native video libraries mediacodec and ZalsaZaLive behind
 * com.zalsaza.live.video.YCVideoView, which are missing: under Robolectric this shadow replaces
 * the static block that loads them, so the live room's views inflate. No video engine runs here:
 * the view's native methods keep Robolectric's defaults (handle 0, false, null, no frames).
 */
package me.papa.shadows;

import com.zalsaza.live.video.YCVideoView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(value = YCVideoView.class, isInAndroidSdk = false)
public class ShadowYCVideoView extends ShadowSurfaceView {

    @Implementation
    protected static void __staticInitializer__() {
    }
}
