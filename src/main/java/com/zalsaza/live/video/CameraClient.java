/*
 * Opens an Android camera through the legacy Camera API and configures it for NV21 preview near a
 * requested size and at the highest supported frame-rate range. It also feeds sampled frames to a
 * native encoder context. startCamera opens the camera and posts a YCVideoPreview to the listener.
 * When that view's SurfaceTexture becomes available, onSurfaceTextureAvailable starts preview,
 * registers this object as the frame callback and schedules PreviewPushTask on a Timer.
 * onPreviewFrame only stores the latest buffer, and the timer thread pushes it with the capture
 * size and rotation while mIsEncoderStarted is set. Status callbacks other than onPreviewStopped
 * are posted to the caller's Handler.
 */
package com.zalsaza.live.video;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import com.zalsaza.live.utils.YCLog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CameraClient implements Camera.PreviewCallback,  TextureView.SurfaceTextureListener {    
    private final int kPreferVideoWidth = 320; //这个不用改，会自动适配实际差不多的尺寸
    private final int kPreferVideoHeight = 240;  //这个不用改，会自动适配实际差不多的尺寸
    /**
     * Initial value of mFrameRate and the target of selectPreferredFrameRate; as the timer rate,
     * 10 gives a push period of 100 ms.
     */
    private final int kPreferFrameRate = 10; 
    
    private Context mContext = null;
    private Handler mCallerThreadHandler = null;
    /**
     * Native handle returned by Initialize in the constructor, then passed to every PushData call
     * and to Uninitialize.
     */
    private long mCameraCtx = 0;
    
    /**
     * The values match the CameraInfo facing constants, so setCameraDisplayOrientation compares
     * this field directly against each camera's facing.
     */
    private int mCameraType = 1; //0 后置， 1 前置
    private Camera mCamera  = null;        
    private YCVideoPreview mPreview = null;
    /**
     * Recomputed by supportTorch on every successful open; setTorch does nothing while it is
     * false.
     */
    private boolean mCanTorch = false;
    private boolean mTorchOn = false;
    /**
     * Gates PreviewPushTask: frames are only pushed while this is true, even though preview and
     * the timer may already be running.
     */
    private boolean mIsEncoderStarted = false;
    /**
     * Only initial values; startCamera overwrites size and rate with the caller's values, and the
     * open methods then replace the size with the one the camera actually supports.
     */
    private int mVideoWidth = kPreferVideoWidth;
    private int mVideoHeight = kPreferVideoHeight;
    private int mFrameRate = kPreferFrameRate;
    /**
     * Clockwise degrees given to setDisplayOrientation, computed in setCameraDisplayOrientation;
     * 90 or 270 makes getDstWidth and getDstHeight swap the capture dimensions.
     */
    private int mFrameRotation = 0;
    /**
     * This rotation is handed to PushData. It is derived from mFrameRotation each time preview
     * starts.
     */
    private int mRotateAngle = 0;
    
    //Preview Sampling...
    Timer mTim;
    /**
     * Latest preview frame, written on the camera callback and read by the timer thread; reset to
     * null whenever preview restarts.
     */
    byte[] mPreviewBuf = null;
    long mPreviewTs = 0;
    PreviewPushTask mPreviewPushTask;
    /**
     * Held by stopCamera and onSurfaceTextureDestroyed so that stopping preview, releasing the
     * camera and cancelling the timer do not interleave between the two paths.
     */
    final Object mCameraReleasLock = new Object();
    
    /**
     * Creates the native context sized by the CPU count; the returned handle is kept in
     * mCameraCtx.
     */
    private native long  Initialize(int cpu_cnt);
    /**
     * Takes one raw NV21 frame with its byte length, the unrotated capture size and the rotation
     * to apply; a nonzero result is logged as a failed push.
     */
    private native int   PushData(long ctx, byte[] frm, 
                                   int frm_sz, int width,
                                   int height, int rotation); 
    private native int   Uninitialize(long ctx);
                        
    /**
     * Reads the camera count through reflection; any exception is logged and yields 0, which
     * callers treat as no camera.
     */
    private int getCameraCount() {
        int cams = 0;
        try {
            Class classCamera = Class.forName("android.hardware.Camera");
            if (classCamera != null) {
                Method methodOn = classCamera.getMethod("getNumberOfCameras");                        
                if (methodOn != null) {
                    // getNumberOfCameras is static and takes no arguments, hence the null receiver
                    // and argument list.
                    Object retobj= methodOn.invoke(null, null);
                    cams = (Integer)retobj;
                } 
            }//?cameraClass
        } catch(Exception e) {
            YCLog.error(this,  e.getMessage());
        }
        
        return cams;
    }

    /**
     * True whenever any camera exists, whatever its facing. The front-facing check is the scan in
     * openFrontCamera, which reports failure when no camera has facing 1.
     */
    private boolean hasFrontCamera() {
        return getCameraCount() >= 1;
    }
    
    /**
     * Releases any current camera, finds the first camera whose CameraInfo.facing is 1 (front),
     * opens it by index and applies the shared configuration. If no camera exists, no front camera
     * matches or any step throws, it posts onOpenCameraFailed and leaves mCamera null.
     */
    private void openFrontCamera() {
        if (mCamera != null) {
            if (Build.VERSION.SDK_INT>Build.VERSION_CODES.FROYO) {
                // reconnect is only tried above API 8, and its failure is just logged so release
                // still runs.
                try { mCamera.reconnect();} catch (Exception ex){ YCLog.error(this, ex.getMessage());} 
            }
            mCamera.release();
            mCamera = null;
        }

        if (!hasFrontCamera()) {
            YCLog.error(this, "Open front camera failed, camera is not found!");
            mCallerThreadHandler.post(new Runnable() {
                public void run() {
                    if (statusListener != null) {
                        statusListener.onOpenCameraFailed();
                    }
                }
            });
        } else {
            try {
                int i = 0;
                Method method = null;
                Camera.Size tmpSize = null;
                Camera.Parameters param = null;
                int[] fpsUsed = null;
                Class cameraClass = Class.forName("android.hardware.Camera");
                if (cameraClass == null) {
                    YCLog.error(this, "Open front camera failed, camera class is not found!");
                } else {
                    Class cameraInfoClass = Class.forName("android.hardware.Camera$CameraInfo"); 
                    if (cameraInfoClass == null) {
                        YCLog.error(this, "Open front camera failed, camera info class is not found!");
                    } else {
                        method = cameraClass.getMethod("getCameraInfo", Integer.TYPE, cameraInfoClass); 
                        if (method == null) {
                            YCLog.error(this, "Open front camera failed, getCameraInfo method is not found!");
                        } else {
                            Object cameraInfo = cameraInfoClass.newInstance();
                            Field facingField = cameraInfo.getClass().getField("facing");
                            int cameras = getCameraCount();
                            // Stops at the first front-facing index; if none matches, i ends equal
                            // to cameras.
                            for (i = 0; i < cameras; i++) {
                                method.invoke(null, i, cameraInfo);
                                if (facingField.getInt(cameraInfo) == 1) {
                                    break;  
                                } 
                            }
                            
                            // Turns "ran past the end" into the -1 sentinel; for example, with two
                            // back-facing cameras i reaches 2 and becomes -1.
                            if (i == cameras) {
                                i = -1;
                            }
                            
                            if (i != -1) {
                                method = cameraClass.getMethod("open", Integer.TYPE);
                                if (method == null) {
                                    YCLog.error(this, "Open front camera failed, open method is not found!");
                                } else {
                                    mCamera = (Camera) method.invoke(null, i); 
                                    param = mCamera.getParameters();
                                    mCanTorch = supportTorch(param);
                                    // The request comes from mVideoWidth/mVideoHeight as set by
                                    // startCamera. Writing the chosen size back makes the getDst
                                    // methods and PushData use the real capture size.
                                    tmpSize = selectPreferredSize(param, mVideoWidth, mVideoHeight);                    
                                    mVideoWidth = tmpSize.width;
                                    mVideoHeight = tmpSize.height;
                                    param.setPreviewSize(tmpSize.width, tmpSize.height);

                                    // Only the fps range is configured here; mFrameRate is
                                    // unchanged, so the log line and the push timer still use the
                                    // requested rate.
                                    fpsUsed = getMaxFrameRateRange(param);
                                    if (fpsUsed != null) {
                                        param.setPreviewFpsRange(fpsUsed[0],fpsUsed[1]);
                                    }
                                    // Frames reach onPreviewFrame in this format and go to
                                    // PushData unconverted.
                                    param.setPreviewFormat(ImageFormat.NV21);
                                    
                                    if (param.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                                        param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                                    }
                                    
                                    // isVideoStabilizationSupported exists only from API 15, so
                                    // the version check must come first in the condition.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && param.isVideoStabilizationSupported()) {
                                        param.setVideoStabilization(true);
                                    }   
                                    
                                    mCamera.setParameters(param);
                                    // Passes the facing value, not a camera index, and this call
                                    // also sets mFrameRotation for later use.
                                    setCameraDisplayOrientation(mCameraType, mCamera);
                                    YCLog.info(this, "open front camera, width: " + mVideoWidth +
                                                 ", height: " + mVideoHeight + ", framerate: " + mFrameRate);
                                }//?open
                            } else {
                                YCLog.error(this, "Front camera is not found!");
                                mCallerThreadHandler.post(new Runnable() {
                                    public void run() {
                                        if (statusListener != null) {
                                            statusListener.onOpenCameraFailed();
                                        }
                                    }
                                });
                            }//?front camera
                        
                        }//?getCameraInfo
                        
                    }//?cameraInfoClass
                    
                }//?cameraClass
                
            } catch(Exception e) {
                // Releases a camera that was opened before the failure, so the next attempt starts
                // with mCamera null.
                YCLog.error(this, e.getMessage());
                if (mCamera != null) {
                    if (Build.VERSION.SDK_INT>Build.VERSION_CODES.FROYO) {
                        try { mCamera.reconnect();} catch (Exception ex){ YCLog.error(this, ex.getMessage());} 
                    }
                    mCamera.release();
                    mCamera = null;
                }
                
                mCallerThreadHandler.post(new Runnable() {
                    public void run() {
                        if (statusListener != null) {
                            statusListener.onOpenCameraFailed();
                        }
                    }
                });
            }//?try
            
        }//?cams
    }
    
    /**
     * Camera.open() with no index opens the first back-facing camera. If it yields null, the
     * getParameters call throws and ends in the catch, which posts onOpenCameraFailed. Otherwise
     * it applies the same configuration as the front path.
     */
    private void openRearCamera() {       
        if (mCamera != null) {
            if (Build.VERSION.SDK_INT>Build.VERSION_CODES.FROYO) {
                try { mCamera.reconnect();} catch (Exception ex){YCLog.error(this, ex.getMessage());} 
            }
            mCamera.release();
            mCamera = null;
        }
        
        try {
            Camera.Parameters param = null;
            Camera.Size tmpSize = null;
            int[] fpsUsed = null;
            mCamera = Camera.open();
            param = mCamera.getParameters();
            mCanTorch = supportTorch(param);
            tmpSize = selectPreferredSize(param, mVideoWidth, mVideoHeight);    
            mVideoWidth = tmpSize.width;
            mVideoHeight = tmpSize.height;
            param.setPreviewSize(tmpSize.width, tmpSize.height);
            fpsUsed = getMaxFrameRateRange(param);
            if ( fpsUsed != null ) {
                param.setPreviewFpsRange(fpsUsed[0], fpsUsed[1]);
            }
            param.setPreviewFormat(ImageFormat.NV21);
            if (param.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {             
                param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && param.isVideoStabilizationSupported()) {                
                param.setVideoStabilization(true);
            }
            
            mCamera.setParameters(param);
            setCameraDisplayOrientation(mCameraType, mCamera);
            YCLog.info(this, "open back camera, width: " + mVideoWidth +
                            ", height: " + mVideoHeight + ", framerate: " + mFrameRate);
        } catch(Exception e) {
            YCLog.error(this, e.getMessage());
            if (mCamera != null) {
                if (Build.VERSION.SDK_INT>Build.VERSION_CODES.FROYO) {
                    try { mCamera.reconnect();} catch (Exception ex){YCLog.error(this,ex.getMessage());} 
                }
                mCamera.release();
                mCamera = null;
            }
            
            mCallerThreadHandler.post(new Runnable() {
                public void run() {
                    if (statusListener != null) {
                        statusListener.onOpenCameraFailed();
                    }
                }
            });
        }//?try
        
        return;
    }
    /**
     * Picks the supported range with the highest maximum, breaking ties by the higher minimum. For
     * example, from {15000,30000}, {30000,30000} and {7000,24000} it returns {30000,30000}. An
     * empty list returns null, and callers then leave the fps range unset.
     */
    private static int[] getMaxFrameRateRange(Camera.Parameters pa) {  
        List<int[]> mSupportedFrameRange = pa.getSupportedPreviewFpsRange();
        int[] rate = null;

        for(int[] r : mSupportedFrameRange){
            if(rate == null){
                rate = r;
            }else{
                if(r[1] > rate[1])
                    rate = r;
                else if(r[1] == rate[1] && r[0] > rate[0])
                    rate = r;
            }
        }

        return rate;
    }
    
    /**
     * Sorts the supported rates in descending order and returns the smallest one not below
     * kPreferFrameRate. For [30,15,10,5] the gaps are 20, 5 and 0, so it returns 10. If every rate
     * is below the target, the loop breaks at once and index 0 (the highest) is returned; for
     * [8,5] it returns 8. The sort reorders the list obtained from the parameters.
     */
    private int selectPreferredFrameRate(Camera.Parameters param) {
        List<Integer> supportedFrameRates = param.getSupportedPreviewFrameRates();
        Collections.sort(supportedFrameRates, new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                return rhs - lhs; // descent
            }
        });

        int idx = 0, minIdx = idx;
        int absDiff = 0, minAbsDiff = Integer.MAX_VALUE;
        int frameRate = 0;
        for (Integer r : supportedFrameRates) {
            frameRate = r;
            if (frameRate < kPreferFrameRate) {
                break;
            }
            
            absDiff = frameRate - kPreferFrameRate;
            if (absDiff < minAbsDiff) {
                minAbsDiff = absDiff;
                minIdx = idx;
            }
            
            ++idx;
        }
        
        return supportedFrameRates.get(minIdx);
    }
    
    /**
     * Uses three passes: an exact match first, then the covering size (both sides at least w×h)
     * with the smallest summed excess, then the nearest size by summed absolute difference. For
     * 320x240 with 640x480, 352x288 and 176x144 available, the excesses are 560 and 80, so 352x288
     * wins. With only 176x144 and 160x120, the fallback distances are 240 and 280, so 176x144
     * wins.
     */
    public static Camera.Size selectPreferredSize(Camera.Parameters param,
                                                  final int w,
                                                  final int h) {
        Camera.Size sel = null;
        Camera.Size tmp = null;
        int minAbsPixDiff = Integer.MAX_VALUE;
     
        List<Camera.Size> sizes = param.getSupportedPreviewSizes();
        int sz = sizes.size();
        for (int i = 0; i < sz; i++) {
            tmp = sizes.get(i);
            YCLog.info("CameraClient", "camera preview size: " + tmp.width + "x" + tmp.height);
        }
        
        for (Camera.Size s : sizes) {
            if (s.width == w && s.height == h) {
                sel = s;
                break;
            }
        }
        
        if (sel == null) {
            for (Camera.Size s : sizes) {
                if (s.width >= w && s.height >= h) {
                    int diff = (s.width-w) + (s.height-h);
                    if (diff < minAbsPixDiff) {
                        minAbsPixDiff = diff;
                        sel = s;
                    }
                }
            }
        }

        if (sel == null) {
            minAbsPixDiff = Integer.MAX_VALUE;
            for (Camera.Size s : sizes) {
                int diff = Math.abs(s.width-w)+Math.abs(s.height-h);
                if (diff < minAbsPixDiff) {
                    minAbsPixDiff = diff;
                    sel = s;
                }
            }
        }
        
        return sel;
    }
    

    /**
     * For the front camera, 90 and 270 are exchanged. A frame rotation of 0 or 180 is used as
     * it is.
     */
    private void setRotateAngle() {
        // Runs from onSurfaceTextureAvailable after mFrameRotation is set. For example, a front
        // sensor at 270 on an unrotated display gives mFrameRotation 90, which becomes
        // mRotateAngle 270.
        int degree = mFrameRotation;
        if(degree==90 || degree==270) {
            if(degree==90) {
                if(mCameraType==1) {
                    mRotateAngle = 270;
                } else { //后置
                    mRotateAngle = 90;
                }
            } else { //degree是270
                if(mCameraType==1) {
                    mRotateAngle = 90;
                } else { //后置
                    mRotateAngle = 270;
                }
            }
        } else {
            mRotateAngle = degree;
        }
    }
    
    /**
     * When the camera cannot torch or is closed, both the flash mode and mTorchOn stay unchanged.
     */
    private void setTorch(boolean mTorch) {
        if (mCanTorch && mCamera != null) {
            Camera.Parameters parameter = mCamera.getParameters();
            parameter.setFlashMode(mTorch ? Camera.Parameters.FLASH_MODE_TORCH: Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(parameter);
            mTorchOn = mTorch;
        }
    }

    /**
     * Stores the requested type, size and rate, then opens the rear camera for type 0 and the
     * front camera for any other value. Only on success does it create a YCVideoPreview with this
     * object as its texture listener and post it to the listener. Preview itself begins later,
     * when that view's texture becomes available.
     */
    private void startCamera(int cameraType, int width, int height, int framerate) {
        mCameraType = cameraType;
        mVideoWidth = width;
        mVideoHeight= height;
        mFrameRate  = framerate;
        YCLog.info(CameraClient.this, "Start camera, type %d width %d height %d framerate %d, rotation %d",
                                      mCameraType, mVideoWidth, mVideoHeight, mFrameRate, mFrameRotation);
        
        if (mCameraType == 0) {
            openRearCamera();
        } else {
            openFrontCamera();
        }
        
        if (mCamera == null) {
            YCLog.error(this, "Camera create failed!");
        } else {
            mPreview = new YCVideoPreview(mContext);
            mPreview.setSurfaceTextureListener(this);
            mCallerThreadHandler.post(new Runnable() {
                public void run() {
                    if (statusListener != null) {
                        statusListener.onPreviewCreated(mPreview);
                    }
                }
            });
        }
    }
    
    /**
     * Sets the flag only; frames flow once the preview timer from onSurfaceTextureAvailable is
     * running.
     */
    private void startVideoEncoder() {
        if (mCamera != null) {
            mIsEncoderStarted = true;
            mCallerThreadHandler.post(new Runnable() {
                public void run() {
                    if (statusListener != null) {
                        statusListener.onVideoRecordStarted();
                    }
                }
            });
        }
    }
        
    /**
     * Under the lock it stops preview, detaches the callback, releases the camera and cancels the
     * timer, so no later push runs against this session. onPreviewStopped is called directly on
     * the current thread, not through the Handler.
     */
    private void stopCamera() {                
        if (mCamera != null) {
            YCLog.debug(this, "Stop camera");
            if (Build.VERSION.SDK_INT>Build.VERSION_CODES.FROYO) {
                // Catches only IOException, unlike the open paths.
                try { mCamera.reconnect();} catch (IOException ex){YCLog.error(this, ex.getMessage());} 
            }
            synchronized(mCameraReleasLock) {
                mCamera.stopPreview();
                mCamera.setPreviewCallback(null);
                mCamera.release();
                mCamera = null;
                if (mTim != null) {
                    mTim.cancel();
                    mPreviewPushTask.cancel();
                    mTim = null;
                }
            }
            
            if(statusListener != null) {
                statusListener.onPreviewStopped();
            }

        }//?mCamera
    }
    
    /**
     * Posts onVideoRecordStopped only when the encoder was started, so repeated calls are no-ops.
     */
    private void stopVideoEncoder() {        
        if (mIsEncoderStarted) {
            mIsEncoderStarted = false;
            mCallerThreadHandler.post(new Runnable() {
                public void run() {
                    if (statusListener != null) {
                        statusListener.onVideoRecordStopped();
                    }
                }
            });
        }
    }

    /**
     * Matches by substring; a null mode list means no torch.
     */
    private boolean supportTorch(Camera.Parameters p) {
        boolean mCanTorch = false;
        List<String> lt = p.getSupportedFlashModes();
        if (null != lt) {
            for (int i = 0, n = lt.size(); i < n; ++i) {
                String s = lt.get(i);
                if (s.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                    mCanTorch = true;
                    break;
                }
            }
        }
        
        return mCanTorch;
    }

    /**
     * Swapped for quarter turns: a 320x240 capture at rotation 90 reports height 320 and width
     * 240.
     */
    public int getDstHeight() {
        if(mFrameRotation == 90 || mFrameRotation == 270) {
            return mVideoWidth;
        } else {
            return mVideoHeight;
        }        
    }

    public int getDstWidth() {
        if(mFrameRotation == 90 || mFrameRotation == 270) {
            return mVideoHeight;
        } else {
            return mVideoWidth;
        }
    }

    /**
     * The zoom queries return 0 or false while no camera is open.
     */
    public int getMaxZoom() {
        if (mCamera == null) return 0;
        return mCamera.getParameters().getMaxZoom();
    }

    public int getZoom() {
        if (mCamera == null) return 0;
        return mCamera.getParameters().getZoom();
    }

    public boolean isTorchOn() {
        return mTorchOn;
    }

    public boolean isZoomSupported() {
        if (mCamera == null) return false;
        return mCamera.getParameters().isZoomSupported();
    }

    /**
     * Keeps only the newest frame. With a 30 fps camera and a 10 Hz timer, two of every three
     * frames are never pushed; if the camera is slower than the timer, the same buffer is pushed
     * again.
     */
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (data != null) {
            mPreviewBuf = data;
            mPreviewTs = System.currentTimeMillis();
        }
    }

    /**
     * Sizes the preview from the surface and the rotated capture size, then restarts preview on
     * this texture. It then installs the frame callback and starts a fresh push timer. The period
     * is 1000/mFrameRate ms truncated, for example 66 ms at 15 fps. Any exception posts
     * onPreviewStartFailed instead of success.
     */
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mPreview.setSurfaceSize(width, height);
        mPreview.setPicSize(getDstWidth(), getDstHeight());
        mPreview.adjustScale();
        try {
            // Cancels a timer left from an earlier surface, so only one push task runs at a time.
            if (mTim != null) {
                mTim.cancel();
                mPreviewPushTask.cancel();
                mTim = null;
            }
            mCamera.stopPreview();
            mCamera.setPreviewTexture(surface);
            mCamera.startPreview();
            mCamera.setPreviewCallback(this);
            mTim = new Timer();
            mPreviewPushTask = new PreviewPushTask();
            // Cleared so a frame from the previous session is not pushed before a new one arrives.
            mPreviewBuf = null;
            // Computed before scheduling, so the first push already carries the right rotation.
            setRotateAngle();
            mTim.schedule(mPreviewPushTask, 0, (long)(1000.0/mFrameRate));
            mCallerThreadHandler.post(new Runnable() {
                public void run() {
                    if (statusListener != null) {
                        statusListener.onPreviewStartSuccess();
                    }
                }
            });
        } catch (Exception e) {
            YCLog.error(this, e.getMessage());
            mCallerThreadHandler.post(new Runnable() {
                public void run() {
                    if (statusListener != null) {
                        statusListener.onPreviewStartFailed();
                    }
                }
            });
        }

        return;
    }

    /**
     * Stops preview and the timer but keeps the camera open, so a later onSurfaceTextureAvailable
     * can restart on a new texture. Returning true lets the view release the SurfaceTexture.
     */
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        synchronized(mCameraReleasLock) {
            if (mCamera != null) {
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                if (mTim != null) {
                    mTim.cancel();
                    mPreviewPushTask.cancel();
                    mTim = null;
                }
            }
        }
        
        return true;
    }

    /**
     * Rescales the preview for the new surface size without restarting the camera.
     */
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        mPreview.adjustScale();
    }

    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        /*不处理*/
    }
    
    /**
     * Frees the native context only. PushData uses the same handle, so stopCamera, which cancels
     * the timer, should come first.
     */
    public void release() {
    	Uninitialize(mCameraCtx);
    	YCLog.debug(this, "YCamera released.");
    }

    /**
     * cameraId is a facing value, not an index. The sensor orientation comes from the first camera
     * with that facing, and stays 0 if none matches. For a back sensor at 90 with the display at
     * ROTATION_90, the result is (90-90+360)%360 = 0. For a front sensor at 270 with the display
     * at ROTATION_0, the result is (360-270)%360 = 90; the front formula also undoes the mirrored
     * preview.
     */
    public void setCameraDisplayOrientation(int cameraId,  Camera camera) {
        //设置预览旋转角度值
         int result;
         Camera.CameraInfo info = new Camera.CameraInfo();
         int cn = Camera.getNumberOfCameras();
         int rotation;
         int degrees = 0;
         
         for(int i=0; i<cn; i++) {
             Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
             Camera.getCameraInfo(i, cameraInfo);
             if (cameraInfo.facing == cameraId) {
                 info.orientation = cameraInfo.orientation;
                 break;
             }
         }
         

         // Needs mContext to provide the window service; the display rotation is read once per
         // call.
         rotation = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
         switch (rotation) {
             case Surface.ROTATION_0: degrees = 0; break;
             case Surface.ROTATION_90: degrees = 90; break;
             case Surface.ROTATION_180: degrees = 180; break;
             case Surface.ROTATION_270: degrees = 270; break;
         }
         if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
             result = (360 - ((info.orientation + degrees) % 360)) % 360;
         } else {  // back-facing
             result = (info.orientation - degrees + 360) % 360;
         }
         
         //存储当前角度值
         mFrameRotation = result;

         YCLog.info(this, "camera type: %d orientation: %d, ui degrees: %d", cameraId, info.orientation, degrees);
         //调整预览图像旋转角度
         camera.setDisplayOrientation(result);
    }

    public void setStatusListener(YCCameraStatusListener listener) {
        statusListener = listener;
    }

    /**
     * A rejected value, such as a zoom beyond getMaxZoom, is caught and logged, and the previous
     * zoom stays in place.
     */
    public void setZoom(int zoom) {
        if (mCamera == null) return;
        try {
            Camera.Parameters parameter = mCamera.getParameters();
            parameter.setZoom(zoom);
            mCamera.setParameters(parameter);
        } catch(Throwable e) {
            YCLog.error(this, e);
        }
    }

    /**
     * Runs on the Timer thread. Taking a local copy of the buffer keeps the data and length
     * consistent if the camera callback replaces mPreviewBuf during the push.
     */
    class PreviewPushTask extends TimerTask {
        public void run() {  
            //采样分发数据
            if (mIsEncoderStarted && mPreviewBuf != null) {
                byte[] buf = mPreviewBuf;
                if (PushData(mCameraCtx, buf, buf.length, mVideoWidth, mVideoHeight, mRotateAngle) != 0) {
                    YCLog.error(this, "Push video data failed!");
                }
            }
        }
    }
    
    /**
     * Checked for null at every use, so it may be set or cleared at any time.
     */
    private YCCameraStatusListener statusListener = null;
    
    /**
     * Creates the native context straight away; the Handler decides which thread the posted status
     * callbacks run on.
     */
    public CameraClient(Context context, Handler callerHandler) {
        mContext = context;
        mCallerThreadHandler = callerHandler;
    	int cpu_cnt = Runtime.getRuntime().availableProcessors();
    	YCLog.debug(this, "CPU number %d", cpu_cnt);
    	mCameraCtx =  Initialize(cpu_cnt);
    	YCLog.debug(this, "YCamera created, context %d.", mCameraCtx);
    }
}
