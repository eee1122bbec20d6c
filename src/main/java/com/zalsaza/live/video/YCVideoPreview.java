/*
 * Scales a TextureView so that a picture of one aspect ratio fits or fills a surface of another.
 * Callers set the picture and surface sizes; adjustScale then posts to the UI thread a computation
 * of scaleX and scaleY from the two width/height ratios under the current ScaleMode. onSizeChanged
 * reruns it, but changing any size or the mode alone does not.
 */
package com.zalsaza.live.video;

import android.content.Context;
import android.view.TextureView;

import com.zalsaza.live.YCConstant;

public class YCVideoPreview extends TextureView {
    YCConstant.ScaleMode mScaleMode = YCConstant.ScaleMode.AspectFit;

    int mPicWidth = 0;
    int mPicHeight = 0;
    int mSurfaceWidth = 0;
    int mSurfaceHeight = 0;

    public YCVideoPreview(Context context) {
        super(context);
    }

    public void setPicSize(int width, int height) {
        mPicWidth = width;
        mPicHeight = height;
    }

    public void setSurfaceSize(int width, int height) {
        mSurfaceWidth = width;
        mSurfaceHeight = height;
    }

    /**
     * Does nothing while any of the four sizes is 0 or negative. For a 1280x720 picture on a
     * 1080x1920 surface (ratios 1.778 and 0.5625), AspectFit gives scaleY = 0.5625/1.778 ≈ 0.316,
     * and ClipToBounds gives scaleX ≈ 3.16.
     */
    public void adjustScale() {
        post(new Runnable() {
            @Override
            public void run() {
                if (mPicHeight > 0 && mPicWidth > 0 && mSurfaceWidth > 0 && mSurfaceHeight > 0) {
                    float scaleX = 1.0f;
                    float scaleY = 1.0f;

                    double picRatio = mPicWidth * 1.0 / mPicHeight;
                    double surfaceRatio = mSurfaceWidth * 1.0 / mSurfaceHeight;

                    if (mScaleMode == YCConstant.ScaleMode.AspectFit) {
                        if (picRatio > surfaceRatio) {
                            scaleY = (float)(surfaceRatio / picRatio);
                        } else {
                            scaleX = (float)(picRatio / surfaceRatio);
                        }
                    } else if (mScaleMode == YCConstant.ScaleMode.ClipToBounds) {
                        if (picRatio > surfaceRatio) {
                            scaleX = (float)(picRatio / surfaceRatio);
                        } else {
                            scaleY = (float)(surfaceRatio / picRatio);
                        }
                    }

                    setScaleX(scaleX);
                    setScaleY(scaleY);
                }
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        adjustScale();
    }

    /**
     * Takes effect only at the next adjustScale call.
     */
    public void setScaleMode(YCConstant.ScaleMode scaleMode) {
        mScaleMode = scaleMode;
    }
}
