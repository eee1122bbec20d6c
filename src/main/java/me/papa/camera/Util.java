package me.papa.camera;

import java.io.Closeable;

/**
 * Helpers of the camera pages.
 */
public class Util {

    public static void closeSilently(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable t) {
            // nothing to do
        }
    }
}
