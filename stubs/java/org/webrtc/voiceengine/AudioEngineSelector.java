/*
 * Stand-in for org.webrtc.voiceengine.AudioEngineSelector of the live-media SDK's WebRTC build:
 * OriginalOn chooses the platform's own audio engine (set by com.zalsaza.live.YCMedia).
 */
package org.webrtc.voiceengine;

public class AudioEngineSelector {

    public static boolean OriginalOn;
}
