/*
 * Holds a native render context and a direct ByteBuffer into which frames are written, along with
 * the frame's size, pixel format and the strides and offsets of its Y, U and V planes. The
 * constructor creates the native context, linkToStream and unLinkFromStream attach it to a video
 * stream, render draws through it, and release frees it. The plane fields are only stored here and
 * are read back through the getters.
 */
package com.zalsaza.live.video;

import android.util.Log;

import com.zalsaza.live.utils.YCLog;

import java.nio.ByteBuffer;

public class RenderFrameBuffer {
    public static final int FORMAT_RGB = 0;
    public static final int FORMAT_NV12 = 1;
    public static final int FORMAT_I420 = 2;
    public static final int FORMAT_RGB565 = 3;
    public static final int FORMAT_UNKNOWN = 4;

    /**
     * Handle to the native context: -1 before creation and 0 after release.
     */
    private long mContext = -1;
    private ByteBuffer mFrameBuffer = null;
    private int mWidth = 0;
    private int mHeight = 0;
    private int mPixWidth = 0;
    private int mFrameFormat = FORMAT_UNKNOWN;
    private int mWidthY = 0;
    private int mHeightY = 0;
    private int mWidthUV = 0;
    private int mHeightUV = 0;
    private int mOffsetY = 0;
    private int mOffsetU = 0;
    private int mOffsetV = 0;

    static {
        // The mediacodec library is loaded before the main native library, in that order.
        System.loadLibrary("mediacodec");
        System.loadLibrary("ZalsaZaLive");
    }

    private native long createRenderFrameBufferContext(boolean needRGBA);

    private native boolean renderFrame(long frameBufferContext);

    private native void release(long frameBufferContext);

    private native int linkToVideoStream(long frameBufferContext, long opContext, long videoContext);

    private native int unLinkFromVideoStream(long frameBufferContext, long opContext, long videoContext);

    /**
     * Without RGBA the format starts as FORMAT_RGB565; otherwise it stays FORMAT_UNKNOWN until
     * setYUVBufferInfo sets it.
     */
    public RenderFrameBuffer(boolean needRGBA) {
        if(!needRGBA) {
            mFrameFormat = FORMAT_RGB565;
        }
        mContext = createRenderFrameBufferContext(needRGBA);
    }

    /**
     * Reallocates only when the width or height changes or no buffer exists, so pixWidth is stored
     * only on reallocation. The size is width*height*(bpp/8) with integer division: 640x480 at 32
     * bpp gives 1228800 bytes, and bpp 12 counts as 1 byte per pixel. If allocation throws, it
     * returns null and the next call tries again.
     */
    public ByteBuffer createByteBufferIfNeed(int width, int height, int bpp, int pixWidth) {
        if (mWidth != width || mHeight != height || mFrameBuffer == null) {
            mWidth = width;
            mHeight = height;
            mPixWidth = pixWidth;
            Log.d("createByteBufferIfNeed", "width " + width + " height " + height + " pixwidth " + pixWidth);
            try {
                mFrameBuffer = ByteBuffer.allocateDirect(width * height * (bpp / 8));
            } catch (Throwable e) {
                YCLog.error(this, e.getMessage());
                mFrameBuffer = null;
            }
        }

        return mFrameBuffer;
    }

    public long getContext() {
        return mContext;
    }

    public ByteBuffer getFrame() {
        return mFrameBuffer;
    }

    public int getFrameFormat() {
        return mFrameFormat;
    }

    /**
     * Overwrites the frame format with the one given and stores the plane layout; nothing here
     * checks the values against the buffer size.
     */
    public void setYUVBufferInfo(int format, int yStride, int yHeight, int uvStride, int uvHeight,
                                 int yOffset, int uOffset, int vOffset) {
        mFrameFormat = format;
        mWidthY = yStride;
        mHeightY = yHeight;
        mWidthUV = uvStride;
        mHeightUV = uvHeight;
        mOffsetY = yOffset;
        mOffsetU = uOffset;
        mOffsetV = vOffset;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getWidthY() {
        return mWidthY;
    }

    public int getHeightY() {
        return mHeightY;
    }

    public int getWidthUV() {
        return mWidthUV;
    }

    public int getHeightUV() {
        return mHeightUV;
    }

    public int getOffsetY() {
        return mOffsetY;
    }

    public int getOffsetU() {
        return mOffsetU;
    }

    public int getOffsetV() {
        return mOffsetV;
    }

    public int getPixWidth() { return mPixWidth; }

    public boolean render() {
        return renderFrame(mContext);
    }

    /**
     * After this the context is 0 and getFrame returns null; later native calls receive context 0.
     */
    public void release() {
        release(mContext);
        mFrameBuffer = null;
        mContext = 0;
    }

    /**
     * True only when the native call returns 0; unLinkFromStream uses the same rule.
     */
    public boolean linkToStream(long opContext, long videoContext) {
        return linkToVideoStream(mContext, opContext, videoContext) == 0;
    }

    public boolean unLinkFromStream(long opContext, long videoContext) {
        return unLinkFromVideoStream(mContext, opContext, videoContext) == 0;
    }
}
