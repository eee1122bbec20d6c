package com.zalsaza.live.video;

/**
 * Video live callback of the older API, still accepted by the deprecated
 * ChannelSession.setVideoLiveCallback; events now reach IChannelSessionCallback instead.
 */
public interface IVideoLiveCallback {
}
