/*
 * Scales and center-crops a Bitmap to an exact target size, optionally recycling the input. When
 * scaling up is off and the source is smaller than the target on either side, the source is drawn
 * centered onto a new target-sized bitmap. Otherwise the source is scaled so the relatively
 * shorter side fits the target, and the middle target-sized region is cut out.
 */
package me.papa.cropper.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

public class CropUtil {

    /**
     * 当创建目标Bitmap与剪裁区域一样大的时候,回收原始的Bitmap
     */
    public static final boolean RECYCLE_INPUT = true;
    /**
     * 当创建目标Bitmap与剪裁区域一样大的时候,不回收原始的Bitmap
     */
    public static final boolean NO_RECYCLE_INPUT = false;

    /**
     * scaler serves as the working matrix and may be changed. The bitmap that is returned is never
     * recycled.
     */
    public static Bitmap transform(Matrix scaler,
                                   Bitmap bitmap,
                                   int targetWidth,
                                   int targetHeight,
                                   boolean scaleUp,
                                   boolean recycle) {

        final int deltaX = bitmap.getWidth() - targetWidth;
        final int deltaY = bitmap.getHeight() - targetHeight;
        if (!scaleUp && (deltaX < 0 || deltaY < 0)) {

            /**
             * 创建目标Bitmap,与剪裁区域一样大
             */
            final Bitmap b2 = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
            final Canvas c = new Canvas(b2);

            // The source window is centered where the bitmap is larger and spans the whole side
            // where it is smaller. E.g. 300x80 into 200x100 gives deltaX 100, deltaY -20 and src
            // (50,0,250,80).
            final int deltaXHalf = Math.max(0, deltaX / 2);
            final int deltaYHalf = Math.max(0, deltaY / 2);
            final Rect src = new Rect(
                    deltaXHalf,
                    deltaYHalf,
                    deltaXHalf + Math.min(targetWidth, bitmap.getWidth()),
                    deltaYHalf
                            + Math.min(targetHeight, bitmap.getHeight()));

            // Continuing the example, dstX is 0 and dstY is (100-80)/2 = 10, so dst is
            // (0,10,200,90) and the drawn part sits centered.
            final int dstX = (targetWidth - src.width()) / 2;
            final int dstY = (targetHeight - src.height()) / 2;
            final Rect dst = new Rect(
                    dstX,
                    dstY,
                    targetWidth - dstX,
                    targetHeight - dstY);
            c.drawBitmap(bitmap, src, dst, null);
            if (recycle) {
                bitmap.recycle();
            }
            return b2;
        }
        final float bitmapWidthF = bitmap.getWidth();
        final float bitmapHeightF = bitmap.getHeight();

        final float bitmapAspect = bitmapWidthF / bitmapHeightF;
        final float viewAspect = (float) targetWidth / targetHeight;

        // A relatively wider bitmap is scaled to the target height so its width overflows for
        // cropping; a taller one is scaled to the target width.
        if (bitmapAspect > viewAspect) {

            final float scale = targetHeight / bitmapHeightF;
            // Factors within [0.9, 1] skip scaling, e.g. 0.95 keeps the bitmap at its own size and
            // the crop below trims the excess.
            if (scale < .9F || scale > 1F) {
                scaler.setScale(scale, scale);
            } else {
                scaler = null;
            }
        } else {

            final float scale = targetWidth / bitmapWidthF;
            if (scale < .9F || scale > 1F) {
                scaler.setScale(scale, scale);
            } else {
                scaler = null;
            }
        }

        Bitmap b1;
        if (scaler != null) {

            b1 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), scaler, true);
        } else {

            b1 = bitmap;
        }

        if (recycle && b1 != bitmap) {
            bitmap.recycle();
        }

        // The excess over the target on each axis is clamped at 0, and half of it becomes the crop
        // origin.
        final int dx1 = Math.max(0, b1.getWidth() - targetWidth);
        final int dy1 = Math.max(0, b1.getHeight() - targetHeight);

        final Bitmap b2 = Bitmap.createBitmap(
                b1,
                dx1 / 2,
                dy1 / 2,
                targetWidth,
                targetHeight);

        // b1 is freed when it is an intermediate scaled copy, or when it is the input and recycle
        // is set, but never when it is itself the result.
        if (b2 != b1 && (recycle || b1 != bitmap)) {
            b1.recycle();
        }

        return b2;
    }
}
