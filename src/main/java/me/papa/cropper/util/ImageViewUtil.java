/*
 * Computes where a bitmap lands inside a view when shown centered and shrunk to fit, never
 * enlarged. Both public overloads delegate to one routine; the Bitmap/View form reads the sizes
 * from the objects themselves.
 */
package me.papa.cropper.util;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

public class ImageViewUtil {

    private static Rect computeCenterInsideRect(int bitmapWidth,
                                                int bitmapHeight,
                                                int viewWidth,
                                                int viewHeight) {

        // Infinity marks an axis that needs no shrinking, so any finite factor is smaller and wins
        // the comparison below.
        double scaleWidth = Double.POSITIVE_INFINITY;
        double scaleHeight = Double.POSITIVE_INFINITY;

        if (viewWidth < bitmapWidth) {
            scaleWidth = (double) viewWidth / (double) bitmapWidth;
        }

        if (viewHeight < bitmapHeight) {
            scaleHeight = (double) viewHeight / (double) bitmapHeight;
        }

        // Compute the size of the bitmap after fitting to the view
        double fittedWidth = 0;
        double fittedHeight = 0;
        if (scaleWidth == Double.POSITIVE_INFINITY && scaleHeight == Double.POSITIVE_INFINITY) {

            // Case: imageWidth <= viewWidth && imageHeight <= viewHeight
            // Center the image
            fittedWidth = bitmapWidth;
            fittedHeight = bitmapHeight;
        } else if (scaleWidth <= scaleHeight) {
            // The tighter axis fills the view and the other is scaled by the same ratio. E.g.
            // bitmap 400x200 in view 200x200 gives scaleWidth 0.5 and an infinite scaleHeight, so
            // the fitted size is 200x100.
            fittedWidth = viewWidth;
            fittedHeight = bitmapHeight * fittedWidth / bitmapWidth;
        } else {
            fittedHeight = viewHeight;
            fittedWidth = bitmapWidth * fittedHeight / bitmapHeight;
        }

        int left = 0;
        int top = 0;
        // The filled axis starts at 0 and the other is centered; in the example, top =
        // round((200-100)/2) = 50.
        if (fittedWidth == viewWidth) {
            left = 0;
            top = (int) Math.round((viewHeight - fittedHeight) / 2);
        } else if (fittedHeight == viewHeight) {
            left = (int) Math.round((viewWidth - fittedWidth) / 2);
            top = 0;
        } else {
            left = (int) Math.round((viewWidth - fittedWidth) / 2);
            top = (int) Math.round((viewHeight - fittedHeight) / 2);

        }

        // The origin is rounded to the nearest pixel but the size is rounded up with ceil, so the
        // example yields Rect(0,50,200,150).
        return new Rect(
                left,
                top,
                left + (int) Math.ceil(fittedWidth),
                top + (int) Math.ceil(fittedHeight));
    }

    public static Rect getBitmapRectCenterInside(int bitmapWidth,
                                                 int bitmapHeight,
                                                 int viewWidth,
                                                 int viewHeight) {

        return computeCenterInsideRect(bitmapWidth, bitmapHeight, viewWidth, viewHeight);
    }

    public static Rect getBitmapRectCenterInside(Bitmap bitmap, View view) {

        return computeCenterInsideRect(bitmap.getWidth(), bitmap.getHeight(), view.getWidth(), view.getHeight());
    }

}
