/*
 * Message codes messageHandler uses for preview created and stopped events.
 */
package me.papa.live.video;

public interface Operation {
    public static final int MSG_CAMERA_PREVIEW_CREATED = 1;
    public static final int MSG_CAMERA_PREVIEW_STOP = 2;
}
