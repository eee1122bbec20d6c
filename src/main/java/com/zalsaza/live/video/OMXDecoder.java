/*
 * Routes video-decoder calls to one static IOMXDecoderAgent set through setAgent, and that agent
 * is shared by every instance. Each private method checks for the agent, logs and returns early
 * without it, and otherwise forwards its arguments. setAgent must therefore run before any decode
 * call has an effect.
 */
package com.zalsaza.live.video;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;

import com.zalsaza.live.utils.YCLog;

public class OMXDecoder {
    private static IOMXDecoderAgent sAgent = null;
    private static final String TAG = "OMXDecoder";

    public static void setAgent(IOMXDecoderAgent agent) {
        sAgent = agent;
    }

    public static boolean isAvailable() {
        // False until an agent is set; after that the agent decides.
        return sAgent == null ? false : sAgent.isAvailable();
    }

    @TargetApi(16) private void close() {
        if (sAgent == null) {
            YCLog.error(TAG, "sAgent not set yet");
            return ;
        }

        sAgent.close();
    }

    /**
     * Returns -1 when no agent is set. Only data, dataUsed and renderTimeUs reach the agent, while
     * decoderTimeUs, samplePts and sampleSize are ignored.
     */
    @SuppressLint("NewApi") private int decodeVideo(byte[] data, int dataUsed, long renderTimeUs, long decoderTimeUs, long samplePts, long sampleSize) {
        if (sAgent == null) {
            YCLog.error(TAG, "sAgent not set yet");
            return -1;
        }

        return sAgent.decodeVideo(data, dataUsed, renderTimeUs);
    }

    @TargetApi(16) private void openVideoDec(int videoWidth, int videoHeight, int rotateAngle, final int codecUserTag) {
        if (sAgent == null) {
            YCLog.error(TAG, "sAgent not set yet");
            return ;
        }

        sAgent.openVideoDec(videoWidth, videoHeight, rotateAngle, codecUserTag);
    }

    @TargetApi(16) private void setExtraHeader(byte[] extraHeader, int userTag) {
        if (sAgent == null) {
            YCLog.error(TAG, "sAgent not set yet");
            return ;
        }

        sAgent.setExtraHeader(extraHeader, userTag);
    }

    public interface IOMXDecoderAgent {
        void close();

        int decodeVideo(byte[] byteBuffer, int dataUsed, long outputTimeUs);

        boolean isAvailable();

        void openVideoDec(int videoWidth, int videoHeight, int rotateAngle, final int codecUserTag);

        void setExtraHeader(byte[] extraHeader, int userTag);
    }
}
