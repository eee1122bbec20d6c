package com.zalsaza.live;

/**
 * Receives the events of a ChannelSession on the session's handler thread: the event type and the
 * bytes the native layer sent with it (see MediaEvent).
 */
public interface IChannelSessionCallback {
    void onMediaEvent(int evtType, byte[] evtData);
}
