/*
 * Screen measurement helpers: dip values are converted to pixels with the system density, the
 * screen size is cached in one shared DisplayMetrics, and a Canvas is probed for hardware
 * acceleration through reflection.
 */
package me.papa.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class DisplayManager {

    public static final float DENSITY = Resources.getSystem().getDisplayMetrics().density;

    public static DisplayMetrics screen = new DisplayMetrics();

    public static int dipToPixel(int dip) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 5 dip at density 1.5 gives 7.5
        // + 0.5 = 8.0, so 8.
        return (int) ((dip * DENSITY) + 0.5f);
    }

    public static int getScreenHeight(Context context) {
        // Metrics are fetched only while both sizes are still zero; after the first fill the
        // shared object is reused, so later calls here and in getScreenWidth return the same
        // values whatever context is passed.
        if ((screen.widthPixels == 0) && (screen.heightPixels == 0)) {
            final WindowManager wm = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(screen);
        }
        return screen.heightPixels;
    }

    public static int getScreenWidth(Context context) {
        if ((screen.widthPixels == 0) && (screen.heightPixels == 0)) {
            final WindowManager wm = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(screen);
        }

        return screen.widthPixels;
    }

    @SuppressLint("NewApi")
    public static boolean isHardwareAccelerated(Canvas canvas) {
        if (Utils.hasHoneycomb()) {
            try {
                // Looked up by reflection; any failure, such as the method being absent, falls
                // through to return false.
                Method method = Canvas.class.getDeclaredMethod("isHardwareAccelerated");
                return (Boolean) method.invoke(canvas);
            } catch (Exception ex) {

            }
        }

        return false;
    }

}
