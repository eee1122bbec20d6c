/*
 * A SurfaceView whose surface is driven by a native renderer that is reached through a long
 * context handle, with a Java drawing path alongside it. init registers the view as its own holder
 * callback and creates the native context. The surface callbacks then pass the surface, its size
 * and its created or destroyed state to that context. For Java drawing, createByteBuffer allocates
 * a bitmap and a direct buffer for the caller to fill, and drawCanvas copies that buffer into the
 * bitmap and draws it on the locked canvas, turning it 90 degrees when the orientation flag is
 * set. The link calls attach the native view to a video stream, and release frees the bitmap and
 * the native context, leaving the handle at 0.
 */
package com.zalsaza.live.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zalsaza.live.utils.YCLog;

import java.nio.ByteBuffer;

public class YCVideoView extends SurfaceView implements SurfaceHolder.Callback {
    
    static {
        // load native libraries
        System.loadLibrary("mediacodec");
        // Both libraries are loaded once, when the class is initialized, so they are in place
        // before any native method here can run.
        System.loadLibrary("ZalsaZaLive");
    }
    
    // Pre-defined base rotation angles
    public static final int kRotateAngle0 = 0;
    /**
     * These are indices 0 to 3, not degrees, and setRotateAngle passes them unchanged to the
     * native side.
     */
    public static final int kRotateAngle90 = 1;
    public static final int kRotateAngle180 = 2;
    public static final int kRotateAngle270 = 3;
    
    // Pre-defined scaling modes
    public static final int kScaleModeFillParent = 0;
    public static final int kScaleModeAspectFit = 1;
    public static final int kScaleModeClipToBounds = 2;

    // Surface state definition
    private static final int kSurfaceCreated = 0;
    private static final int kSurfaceDestroyed = 1;
    
    
    // context handle
    private long context = 0;
    // clear bg color
    private int bgColor = 0;
    // bitmap for drawing canvas
    private Bitmap drawBmp = null;
    /**
     * The caller fills this direct buffer with raw pixels, and drawCanvas copies it into drawBmp,
     * so its byte layout must match drawBmp's config.
     */
    private ByteBuffer bmpByteBuffer = null;
    private int picWidth = 0;
    private int picHeight = 0;
    // screenshot width and height
    public int screenshotWidth = 0;
    public int screenshotHeight = 0;
    // landscape flag
    private boolean landscapeView = false;
    /**
     * This flag is read only in createByteBuffer, so a change takes effect at the next buffer
     * allocation.
     */
    private boolean autoOrientationMode = false;
    
    /**
     * CreateView returns the handle stored in context, and every other native call here takes that
     * handle as its first argument.
     */
    private native long CreateView(int screenWidth, int screenHeight, boolean alpha);
    private native void ReleaseView(long context);
    private native void ChangeFrame(long context, int left, int top, int width, int height);
    private native void ChangeSurface(long context, Object handle);
    private native void SetSurfaceState(long context, int state);
    private native byte[] GetCurrentPictureData(long context);
    private native boolean SetClearColor(long context, byte R, byte G, byte B);
    private native boolean SetScaleMode(long context, int type);
    private native boolean SetRotageAngle(long context, int type);
    private native boolean IsLinkToVideoStream(long context, long contextVideo, long sourceID);
    private native int UnlinkFromVideoStream(long context, long contextVideo, long sourceID);
    private native int LinkToVideoStream(long context, long contextVideo, long sourceID);

    /**
     * Each constructor ends in init, and the first two always ask for alpha.
     */
    public YCVideoView(Context ctx) {
        super(ctx);
        this.init(true);
    }
    
    public YCVideoView(Context ctx, AttributeSet argSet) {
        super(ctx, argSet);
        this.init(true);
    }
    
    public YCVideoView(Context ctx, boolean useAlpha) {
        super(ctx);
        this.init(useAlpha);
    }

    /**
     * Returns null when colorMode is neither 32 nor 16, or when the buffer allocation fails.
     */
    public ByteBuffer createByteBuffer(int width, int height, int colorMode) {
        ByteBuffer retBuff = null;
        
        // 1. release the previous bitmap
        if (this.drawBmp != null) {
            this.drawBmp.recycle();
            this.drawBmp = null;
            this.bmpByteBuffer = null;
        }
        
        this.picWidth = width;
        this.picHeight = height;
        
        // 2. create bitmap by the color mode
        if (colorMode == 32) {
            // ARGB color
            this.drawBmp = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
        } else if (colorMode == 16) {
            // RGB color
            this.drawBmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        } else {
            // unsupported color mode
            return retBuff;
        }
        
        // 3. allocate byte buffer memory
        if (this.bmpByteBuffer != null) {
            retBuff = this.bmpByteBuffer;
        } else {
            try {
                // One pixel takes colorMode / 8 bytes: 640x480 at 32 bits gives 640*480*4 =
                // 1,228,800 bytes, the size of an ARGB_8888 bitmap, and at 16 bits it gives 2
                // bytes per pixel, the size of an RGB_565 bitmap.
                this.bmpByteBuffer = ByteBuffer.allocateDirect(width * height * (colorMode / 8));
            } catch (Throwable e) {
                // On failure the buffer stays null, so null is returned and drawCanvas refuses to
                // draw.
                YCLog.error(this, e.getMessage());
            }
            
            // rotate when the view and the picture differ in orientation
            boolean viewIsLandscape = this.getWidth() > this.getHeight();
            boolean picIsLandscape = this.picWidth > this.picHeight;
            // Example: a 1080x1920 portrait view, a 1280x720 landscape picture and auto
            // orientation turned on give true. Before layout getWidth and getHeight are 0, so the
            // view counts as portrait.
            this.landscapeView = viewIsLandscape != picIsLandscape && this.autoOrientationMode;
            
            retBuff = this.bmpByteBuffer;
        }
        
        return retBuff;
    }

    /**
     * The destination edges are view coordinates, and canvasPitch is the source width in pixels.
     */
    public void drawCanvas(int canvasLeft, int canvasTop, int canvasRight,
            int canvasBottom, int canvasPitch) {
        if(this.bmpByteBuffer == null) {
            YCLog.error(this, "Invalid draw canvas request, byte buffer is not found!");
            return;
        }
        else if(this.drawBmp == null || this.drawBmp.isRecycled()) {
            YCLog.error(this, "Invalid draw canvas request, draw bitmap is not found!");
            return;
        }
                
        Rect srcRect = new Rect(0, 0, canvasPitch, this.picHeight);
        RectF dstRect = new RectF(canvasLeft, canvasTop, canvasRight, canvasBottom);
        
        try {
            
            // copyPixelsFromBuffer reads from the buffer's current position and moves it forward,
            // so without the rewind the next frame would start at the end of the data.
            this.bmpByteBuffer.rewind();
            
            this.drawBmp.copyPixelsFromBuffer(this.bmpByteBuffer);
            
            Canvas bmpCanvas = this.getHolder().lockCanvas();
            if(bmpCanvas != null) {
                
                // CLEAR mode makes the canvas transparent whatever bgColor holds.
                bmpCanvas.drawColor(this.bgColor, PorterDuff.Mode.CLEAR);
                
                if(this.landscapeView) {
                    
                    // dstRect is replaced by a rect centred on the view and sized for the picture
                    // once it is turned, and the rotation below pivots on that same centre.
                    this.caculateNewRenderDstRect(dstRect);
                    
                    // 顺时针旋转90度
                    bmpCanvas.rotate(
                            90f,
                            (dstRect.left + dstRect.right) / 2,
                            (dstRect.top + dstRect.bottom) / 2
                            );
                    
                }
                
                bmpCanvas.drawBitmap(this.drawBmp, srcRect, dstRect, null);
                
                this.getHolder().unlockCanvasAndPost(bmpCanvas);
            }
            else {
                YCLog.error(this, "Lock canvas failed!");
            }

        }
        catch(Throwable e) {
            YCLog.error(this, e.getMessage());
        }
    }
    
    public void enableAutoOrientation(boolean autoOrientation) {
        this.autoOrientationMode = autoOrientation;
    }
    
    /**
     * The native bytes are read as ARGB_8888 at the screenshot size, so they must hold at least
     * width*height*4 bytes or copyPixelsFromBuffer throws.
     */
    public Bitmap getVideoScreenshot() {
        
        byte[] bmpData = this.GetCurrentPictureData(this.context);
        if(bmpData != null && this.screenshotWidth > 0 && this.screenshotHeight > 0) {
            
            Bitmap bmpScreen = Bitmap.createBitmap(this.screenshotWidth, this.screenshotHeight,
                    Bitmap.Config.ARGB_8888);
            bmpScreen.copyPixelsFromBuffer(ByteBuffer.wrap(bmpData));
            return bmpScreen;
            
        }
        else {
            return null;
        }
        
    }
    
    public long getViewContext () {
        return this.context;
    }
    
    public boolean isLinkToVideo(long videoHandle, long sourceID) {
        return this.IsLinkToVideoStream(this.context, videoHandle, sourceID);
    }
    
    /**
     * A native result of 0 means success. The log shows the upper 32 bits of sourceID.
     */
    public boolean linkToVideo(long videoHandle, long sourceID) {
        int src_link = LinkToVideoStream(this.context, videoHandle, sourceID);
        YCLog.info(this, "[call] YVideoView linkFromVideo %d %d %d",
                videoHandle&0xFFFFFFFF, sourceID>>32, src_link);
        return src_link == 0;
    }
    
    public void release() {
        
        YCLog.info(this, "[call] YVideoView.release");
        
        // The callback is removed first, so later surface events do not reach the native side
        // after the context has been released.
        getHolder().removeCallback(this);
        if(this.drawBmp != null) {
            this.drawBmp.recycle();
            this.drawBmp = null;
            this.bmpByteBuffer = null;
        }
        this.ReleaseView(this.context);
        // From here on, every native call passes a handle of 0.
        this.context = 0;
        
        if(this.drawBmp != null) {
            this.drawBmp.recycle();
            this.drawBmp = null;
            this.bmpByteBuffer = null;
        }
        
    }
    
    /**
     * Only red, green and blue go to the native side, and the alpha is dropped; bgColor is kept
     * for the clear step in drawCanvas.
     */
    public boolean setClearColor(int color) {
        this.bgColor = color;
        return this.SetClearColor(
                this.context,
                (byte)Color.red(color),
                (byte)Color.green(color),
                (byte)Color.blue(color)
                );
    }
    
    /**
     * angle is expected to be one of the kRotateAngle constants.
     */
    public boolean setRotateAngle(int angle) {
        return this.SetRotageAngle(this.context, angle);
    }
    
    public boolean setScaleMode(int scaleMode) {
        return this.SetScaleMode(this.context, scaleMode);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        YCLog.info(this, "change frame, width: %d, height: %d, context: %d", width, height, this.context);
        // The native frame always starts at 0,0 and covers the whole new surface size.
        this.ChangeFrame(this.context, 0, 0, width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        YCLog.info(this, "Surface created, context: %d.", this.context);
        // The surface is handed over before the state is set to created, so the native side has it
        // when the state change arrives.
        ChangeSurface(this.context, holder.getSurface());
        this.SetSurfaceState(this.context, kSurfaceCreated);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        YCLog.info(this, "Surface destroyed, context: %d.", this.context);
        this.SetSurfaceState(this.context, kSurfaceDestroyed);
    }
    
    public boolean unlinkFromVideo(long videoHandle, long sourceID) {
        int src_link = UnlinkFromVideoStream(this.context, videoHandle, sourceID);
        YCLog.info(this, "[call] YVideoView unlinkFromVideo %d %d %d",
               videoHandle&0xFFFFFFFF, sourceID>>32, src_link);
        return src_link == 0;
    }
    
    private void init(boolean useAlpha) {
        YCLog.info(this, "[call] YVideoView.init");
        getHolder().addCallback(this);
        setFocusable(true);
        // This runs in the constructor, before layout, so both sizes are 0 here, and the real size
        // reaches the native side later through surfaceChanged.
        this.context = this.CreateView(this.getWidth(), this.getHeight(), useAlpha);
    }
    
    /**
     * Fits the render rect so that, after a 90 degree turn, it lies inside the view, centred on
     * the view's centre.
     */
    private void caculateNewRenderDstRect(RectF outDstRect) {
        
        float fViewHeight = (float)this.getHeight();
        float fViewWidth = (float)this.getWidth();
        
        float fRenderRectWidth = outDstRect.right - outDstRect.left;
        float fRenderRectHeight = outDstRect.bottom - outDstRect.top;
        
        // Render height is compared with view width, and render width with view height, because
        // the turn swaps the axes. Example: a 1080x1920 view with dst 0,0,1080,608 gives 608/1080
        // = 0.563 and 1080/1920 = 0.5625.
        float fWidthScale = fRenderRectHeight / fViewWidth;
        float fHeightScale = fRenderRectWidth / fViewHeight;
        
        float fNewWidth = 0;
        float fNewHeight = 0;
        float fWidthOffset = 0;
        float fHeightOffset = 0;
        
        // The larger scale wins. In the example the first branch gives a width of 1080/0.563 =
        // 1918.4 and a height of 1080, offsets of -419.2 and 420, and a rect from -419.2,420 to
        // 1499.2,1500. That rect is centred at 540,960, and once turned it fills 1080 by 1918.4 of
        // the view.
        if(fWidthScale >= fHeightScale) {
            
            fNewWidth = fRenderRectWidth / fWidthScale;
            fNewHeight = fViewWidth;
            
        }
        else {
            
            fNewHeight = fRenderRectHeight / fHeightScale;
            fNewWidth = fViewHeight;
        
        }
        
        fWidthOffset = (fViewWidth - fNewWidth) / 2;
        fHeightOffset = (fViewHeight - fNewHeight) / 2;
        
        outDstRect.left = fWidthOffset;
        outDstRect.right = fNewWidth + fWidthOffset;
        outDstRect.top = fHeightOffset;
        outDstRect.bottom = fNewHeight + fHeightOffset;
        
    }
}
