/*
 * Wraps a hardware H.264 encoder from Android MediaCodec, picked once at class load from the
 * device's codec list. Init configures and starts it, then each frame is encoded in three steps:
 * DequeueInputBuffer hands out inputTmp to fill, PushAndEncodeFrame queues it and returns one
 * encoded output through outputTmp, outSize and outPts, and ReleaseOutputBuffer gives that output
 * back. Every method locks the instance and shares the codec and its buffer arrays. The first
 * output that starts with a 4-byte start code is kept as the SPS/PPS header instead of being
 * returned.
 */
package com.zalsaza.live.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import com.zalsaza.live.utils.YCLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class H264Encoder {
    /**
     * Byte length of the header kept in spsPpsBuffer, or 0 while no header has been accepted.
     */
    public int headerLen = 0;
    int mWidth;
    int mHeight;
    int mFps;
    int mBps;

    MediaFormat mediaFormat;
    MediaCodec h264enc;

    /**
     * Resolved once by the static initializer and shared by all instances; null when no matching
     * encoder exists.
     */
    static String mCodecName = null;

    /**
     * Set to COLOR_FormatYUV420SemiPlanar by findCodecNameAndSetColorFormat whenever a codec is
     * found, and passed as KEY_COLOR_FORMAT in Init.
     */
    static int mColorFormat = 0;
    static int[] supportedColorFormats = { MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar };
    /**
     * Prefix order is priority order: findCodecNameAndSetColorFormat tries each prefix in turn
     * over all candidates, so an earlier entry wins over a later one.
     */
    private static final String[] supportedH264HwCodecPrefixes =
    {
        "OMX.IMG.",
        "OMX.qcom.video.",
        "OMX.Exynos.AVC.Encoder",
    };

    static {
        mCodecName = findCodecNameAndSetColorFormat("video/avc");
    }

    /**
     * Requires API 16 or later, one specific manufacturer and a resolved codec name; on any other
     * device it returns false without logging.
     */
    public static boolean IsAvailable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && "xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
            if (mCodecName == null) {
                YCLog.error("H264Encoder", "can't find h264 encoder");
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Collects encoders for the MIME type that pass isDisabledCodec, walking the list from the
     * last index down, so within one prefix the codec with the highest index is chosen. Returns
     * null if no name matches any prefix, leaving mColorFormat at 0.
     */
    private static String findCodecNameAndSetColorFormat(String mimeTypeString) {
        List<MediaCodecInfo> encodecInfoList = new ArrayList<MediaCodecInfo>();

        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = numCodecs - 1; i >= 0; i--) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) {
                continue;
            }

            if (!isSupportMime(codecInfo, mimeTypeString) || isDisabledCodec(codecInfo.getName())) {
                continue;
            }

            encodecInfoList.add(codecInfo);
        }

        for (String codecPrefix : supportedH264HwCodecPrefixes) {
            for (MediaCodecInfo codecInfo : encodecInfoList) {
                if (!codecInfo.getName().startsWith(codecPrefix)) {
                    continue;
                }

                mColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
                return codecInfo.getName();
            }
        }

        return null;
    }

    /**
     * Returns the first of the codec's own color formats, in the codec's order, that appears in
     * supportedColorFormats, or 0 if none does.
     */
    static int getSupportedColorFormat(MediaCodecInfo codecInfo) {
        int[] colorFormats = codecInfo.getCapabilitiesForType("video/avc").colorFormats;

        for (int colorFormat : colorFormats) {
            for (int i = 0; i < supportedColorFormats.length; i++) {
                if (supportedColorFormats[i] == colorFormat) {
                    return colorFormat;
                }
            }
        }

        return 0;
    }

    /**
     * True for names outside the OMX. namespace, for the listed software prefixes, and for names
     * ending in .sw.dec; only OMX. names avoiding all of these stay eligible.
     */
    private static boolean isDisabledCodec(String codecName) {
        return (codecName.startsWith("OMX.google.")
                || codecName.startsWith("OMX.PV.")
                || codecName.startsWith("OMX.ittiam")
                || codecName.endsWith(".sw.dec"))
                || !codecName.startsWith("OMX.");
    }

    /**
     * Case-insensitive match against each type the codec lists; false when it lists none.
     */
    private static boolean isSupportMime(MediaCodecInfo codecInfo, String mimeTypeString) {
        boolean isSupportCurMime = false;
        String[] mimeTypes = codecInfo.getSupportedTypes();
        for (int j = 0; j < mimeTypes.length; ++j) {
            if (mimeTypeString.equalsIgnoreCase(mimeTypes[j])) {
                isSupportCurMime = true;
                break;
            }
        }

        return isSupportCurMime;
    }

    /**
     * A stop on a codec that is not running throws IllegalStateException, which is caught alone so
     * release still runs. A null codec throws NullPointerException, which lands in the outer catch
     * and is only logged.
     */
    public void DeInit() {
        synchronized (H264Encoder.this) {
            try {
                try {
                    h264enc.stop();
                } catch (IllegalStateException e) {
                    YCLog.error(this, e);
                }
                h264enc.release();
            } catch (Exception e) {
                YCLog.error(this, e);
            }
        }
    }

    public ByteBuffer inputTmp;
    public ByteBuffer outputTmp;
    public int outSize;
    public long outPts;
    public ByteBuffer[] inputs;
    public ByteBuffer[] outputs;

    /**
     * Refreshes both buffer arrays on every call, then waits up to 200000 µs (200 ms). A negative
     * result means no input buffer is free; a non-negative index must be filled through inputTmp
     * and passed to PushAndEncodeFrame.
     */
    public int DequeueInputBuffer() {
        synchronized (H264Encoder.this) {
            inputs = h264enc.getInputBuffers();

            outputs = h264enc.getOutputBuffers();
            int index = h264enc.dequeueInputBuffer(200000);
            if (index >= 0) {
                inputTmp = inputs[index];
                inputTmp.clear();
            }
            return index;
        }
    }

    /**
     * Returns 0 on success and -1 when the device check fails or the codec cannot be created,
     * configured or started; on failure the codec is released and nulled.
     */
    public int Init(int width, int height, int fps, int kbps) {
        synchronized (H264Encoder.this) {
            try {
                if (!IsAvailable()) {
                    YCLog.error("H264Encoder", "h264 hardware encoder is not available");
                    return -1;
                }

                YCLog.info("H264Encoder", "Init.");
                mWidth = width;
                mHeight = height;
                mFps = fps;
                // Treats a kilobit as 1024 bits, so 800 kbps becomes 819200 bits per second.
                mBps = kbps * 1024;

                // Re-initialising releases the previous codec first.
                if (h264enc != null) {
                    h264enc.release();
                }
                h264enc = MediaCodec.createByCodecName(mCodecName);
                mediaFormat = MediaFormat.createVideoFormat("video/avc", mWidth, mHeight);
                mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mBps);
                mediaFormat.setInteger("bitrate-mode", 0);
                mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mFps);
                mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, mColorFormat);
                // KEY_I_FRAME_INTERVAL is in seconds, so a key frame is requested every 3 seconds.
                mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 3);

                h264enc.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                h264enc.start();

                // Clearing the header makes the next first output be checked as SPS/PPS again for
                // the new codec.
                spsPpsBuffer = null;
                YCLog.info("H264Encoder", "codec=" + mCodecName + " start success.");
                return 0;
            } catch (Exception e) {
                YCLog.error(this, e);
                if (h264enc != null) {
                    h264enc.release();
                    h264enc = null;
                }
                return -1;
            }
        }
    }

    public ByteBuffer spsPpsBuffer;

    /**
     * Queues the filled input buffer, then polls the output without waiting. Returns -1 when no
     * frame is ready or on an exception. Otherwise it returns an output index that the caller must
     * hand back through ReleaseOutputBuffer.
     */
    public int PushAndEncodeFrame(int index, int length, long ptsUs) {
        synchronized (H264Encoder.this) {
            try {
                h264enc.queueInputBuffer(index, 0, length, ptsUs, 0);

                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                int outIndex = 0;
                while (outIndex >= 0) {
                    outIndex = h264enc.dequeueOutputBuffer(bufferInfo, 0);
                    if (outIndex < 0) {
                        // The buffer arrays are refreshed so that later indexes refer to the
                        // codec's current buffers.
                        if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            inputs = h264enc.getInputBuffers();
                            outputs = h264enc.getOutputBuffers();
                            continue;
                        }
                        break;
                    }

                    // Once a header exists, the first frame found is returned at once and any
                    // further outputs stay in the codec until later calls.
                    if (null != spsPpsBuffer) {
                        outputTmp = outputs[outIndex];
                        outSize = bufferInfo.size;
                        outPts = bufferInfo.presentationTimeUs;
                        return outIndex;
                    } else {
                        // the first output is kept as the SPS/PPS header if it starts with a start code
                        byte[] spsPpsBytes = new byte[bufferInfo.size];
                        outputs[outIndex].get(spsPpsBytes);
                        // ByteBuffer reads big-endian, so getInt equals 0x01 only when the first
                        // four bytes are 00 00 00 01. A header shorter than 4 bytes makes getInt
                        // throw, and the call then returns -1.
                        spsPpsBuffer = ByteBuffer.allocateDirect(bufferInfo.size + 8);
                        spsPpsBuffer.put(spsPpsBytes);
                        spsPpsBuffer.position(0);
                        if (spsPpsBuffer.getInt() == 0x01) {
                            spsPpsBuffer.position(0);
                            headerLen = bufferInfo.size;
                        } else {
                            // A rejected buffer clears the header again, so the next output is
                            // also tried as the header instead of being returned.
                            spsPpsBuffer = null;
                            headerLen = 0;
                        }

                        h264enc.releaseOutputBuffer(outIndex, false);
                    }
                }
                return -1;
            } catch (Exception e) {
                YCLog.error(this, e);
                return -1;
            }
        }
    }

    /**
     * Pairs with a non-negative index returned by PushAndEncodeFrame; the codec cannot reuse that
     * buffer until it is released.
     */
    public void ReleaseOutputBuffer(int index) {
        synchronized (H264Encoder.this) {
            h264enc.releaseOutputBuffer(index, false);
        }
    }
}
