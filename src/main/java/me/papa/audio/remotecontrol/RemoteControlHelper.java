package me.papa.audio.remotecontrol;

import android.media.AudioManager;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Registers and unregisters a remote control client through AudioManager,
 * whose methods are looked up by reflection. Calls are skipped when the
 * methods are not available.
 */
public class RemoteControlHelper {
    private static Method registerMethod = null;
    private static Method unregisterMethod = null;
    /**
     * Set to true only after both lookups succeed, so the register and unregister calls never
     * invoke a null Method.
     */
    private static boolean remoteControlSupported = false;

    static {
        try {
            Class actualRemoteControlClientClass =
                    RemoteControlClientCompat.getActualRemoteControlClientClass(RemoteControlHelper.class.getClassLoader());
            registerMethod = AudioManager.class.getMethod(
                    "registerRemoteControlClient",
                    actualRemoteControlClientClass);
            unregisterMethod = AudioManager.class
                    .getMethod(
                            "unregisterRemoteControlClient",
                            actualRemoteControlClientClass);
            // Assigned last, so a failure in either lookup leaves the flag false and both helpers
            // do nothing.
            remoteControlSupported = true;
        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalArgumentException e) {
        } catch (SecurityException e) {
        }
    }

    /**
     * Helper method for register remote control client.
     *
     * @param audioManager the audio manager to register with
     * @param remoteControlClient the client to register
     */
    public static void registerRemoteControlClient(AudioManager audioManager,
                                                   RemoteControlClientCompat remoteControlClient) {
        if (remoteControlSupported) {
            try {
                // Errors raised by the call come back wrapped in an exception and are only logged,
                // never rethrown.
                registerMethod.invoke(audioManager,
                        remoteControlClient.getActualRemoteControlClientObject());
            } catch (Exception e) {
                Log.e("RemoteControlHelper", e.getMessage(), e);
            }
        }
    }

    /**
     * Helper method for unregister remote control client.
     *
     * @param audioManager the audio manager to unregister from
     * @param remoteControlClient the client to unregister
     */
    public static void unregisterRemoteControlClient(AudioManager audioManager,
                                                     RemoteControlClientCompat remoteControlClient) {
        if (remoteControlSupported) {
            try {
                unregisterMethod.invoke(audioManager,
                        remoteControlClient.getActualRemoteControlClientObject());
            } catch (Exception e) {
                Log.e("RemoteControlHelper", e.getMessage(), e);
            }
        }
    }
}
