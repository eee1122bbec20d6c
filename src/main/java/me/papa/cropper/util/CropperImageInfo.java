/*
 * Mutable holder grouping a Bitmap, its ExifInterface data and an integer width and height, filled
 * through setters and read back through getters. Nothing ties the stored width and height to the
 * bitmap's own size.
 */
package me.papa.cropper.util;

import android.graphics.Bitmap;
import android.media.ExifInterface;

public class CropperImageInfo {

    private Bitmap bitmap;
    private ExifInterface exif;
    private int width;
    private int height;

    public Bitmap getBitmap() {

        return bitmap;
    }

    public ExifInterface getExif() {

        return exif;
    }

    public int getHeight() {

        return height;
    }

    public int getWidth() {

        return width;
    }

    public void setBitmap(Bitmap bitmap) {

        this.bitmap = bitmap;
    }

    public void setExif(ExifInterface exif) {

        this.exif = exif;
    }

    public void setHeight(int height) {

        this.height = height;
    }

    public void setWidth(int width) {

        this.width = width;
    }
}
