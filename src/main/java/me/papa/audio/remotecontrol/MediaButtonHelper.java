package me.papa.audio.remotecontrol;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Routes the headset and lock-screen media buttons to the app's receiver.
 */
public class MediaButtonHelper {

    public static void registerMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver) {
        if (audioManager != null && receiver != null) {
            audioManager.registerMediaButtonEventReceiver(receiver);
        }
    }
}
