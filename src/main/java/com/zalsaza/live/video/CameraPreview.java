/*
 * A SurfaceView that shows a Camera's preview through its SurfaceHolder and can constrain its
 * measured size to an aspect ratio. When the surface changes, it restarts preview on the held
 * camera and reports the result through the CameraWrap event handler. It then asks the CameraWrap
 * instance to install its preview callback and adopts that instance's video size as the aspect
 * ratio, which triggers a new layout.
 */
package com.zalsaza.live.video;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zalsaza.live.utils.YCLog;

/**
 * Camera Preview View
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private SurfaceHolder mHolder;
    private Camera mCamera;
    private Context mContext;
    public boolean mCameraStarted = false;
    private CameraWrap mCameraInst;
    private float mAspectRatio;
    /**
     * A ratio of 0 means default measurement; mAspectRatio starts at 0, so nothing is constrained
     * until setAspectRatio is called.
     */
    public static float DONT_CARE = 0.0f;
    public boolean mOnSurfaceChanged = false;
    
    private CameraWrap.OnCameraEventHandler mEventHandler = null;

    public CameraPreview(Context context, Camera cm, CameraWrap.OnCameraEventHandler handler, CameraWrap inst) {
     
        super(context);
        YCLog.debug(this, "CameraPreview create");
        mCamera = cm;
        mContext = context;
        mHolder  = getHolder();
        mHolder.addCallback(this);
        // Camera preview surfaces needed this type on older Android versions; newer versions set
        // it automatically.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mEventHandler = handler;
        mCameraInst = inst;
        YCLog.debug(this, "CamearaPreview create done");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	YCLog.debug(this, "onMeasure");
        if (mAspectRatio == DONT_CARE) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        if( w<=0 || h<=0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Grows one side to fit the ratio and never shrinks. With a 1080x1080 spec and a 4:3
        // ratio, the width becomes 1440. With 1920x1080, the height becomes 1440, which can exceed
        // the spec.
        float actualAspectRatio = (float)w / h;
        if (actualAspectRatio > mAspectRatio) {
            h = (int)(w / mAspectRatio);
        } else if (actualAspectRatio < mAspectRatio) {
            w = (int)(h * mAspectRatio);
        }

        Log.i("VideoPreview", "ar " + mAspectRatio + " setting size: " + w + 'x' + h);
        setMeasuredDimension(w, h);
    }

    public void setAspectRatio(float aspectRatio) {
        // An unchanged ratio skips the relayout and redraw.
        if (mAspectRatio == aspectRatio) {
            return;
        }
        mAspectRatio = aspectRatio;
        requestLayout();
        invalidate();
    }

    public void setAspectRatio(int w, int h) {
        setAspectRatio((float)w / h);
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int fmt, int w, int h) {

        YCLog.debug(this, "SurfaceChanged");

        if (mHolder != holder) {
            YCLog.debug(this, "Not the same holder");
        }

        if (mHolder.getSurface() == null) {
            YCLog.debug(this, "Get surface failed");
            return;
        }

        // Stopping may fail when preview is not yet running; that failure is only logged and the
        // restart continues.
        try {
            mCamera.stopPreview();
        } catch (Exception e) {
        	YCLog.debug(this, "1");
        }

        try {
            if (mHolder != null) {
                mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();
                mCameraStarted = true;
                if (null != mEventHandler)
                    mEventHandler.onEvent(1);
                mCameraInst.setPreviewCallback();
            }
            else {
                YCLog.debug(this, "mHolder is null");
            }
        } catch (Exception e) {
            mCameraStarted = false;
            e.printStackTrace();
            if (null != mEventHandler)
                mEventHandler.onEvent(7);
        }
        // Runs whether or not preview started, so the view is still laid out at the video's ratio.
        setAspectRatio(mCameraInst.VIDEO_WIDTH, mCameraInst.VIDEO_HEIGHT);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        YCLog.debug(this, "surface created");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        YCLog.debug(this, "SurfaceDestoryed");
        YCLog.debug(this, "Destory Done");
        // Stops preview only; the camera is not released here.
        if( mCamera != null )
        mCamera.stopPreview();
    }

}
