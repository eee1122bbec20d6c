package me.papa.utils;

import android.graphics.Bitmap;
import android.os.Build;

public class LibwebpUtil {

    /**
     * The format images are saved in: WebP where the platform encodes it (Android 4.0 on), JPEG
     * before.
     */
    public static Bitmap.CompressFormat getDefaultFormat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.JPEG;
    }
}
