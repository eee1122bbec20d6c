package com.zalsaza.live;

/**
 * A video view added to or removed from the channel, as the native layer delivers it to the session
 * callback; the native side fills the fields. YCMedia passes it on as a VideoViewInfo.
 */
public class YComVideoViewInfo {
    private int targetUid;
    private int targetClientId;
    private int targetEntityType;
    private boolean videoIsLandscape;

    public int getTargetUid() {
        return targetUid;
    }

    public int getTargetClientId() {
        return targetClientId;
    }

    public int getTargetEntityType() {
        return targetEntityType;
    }

    public boolean getVideoIsLandscape() {
        return videoIsLandscape;
    }
}
