/*
 * Renders a view into a bitmap saved as a JPEG in the cache directory and returns its path. If
 * that file already exists, its path comes back without redrawing.
 */
package me.papa.copublisher.fragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;

import me.papa.utils.BitmapUtil;
import me.papa.utils.FileUtils;

public class DrawImageUtil {

    public static String drawScreenView(View view, String fileName) {
        String screenPath = getScreenshotPath(fileName);
        File f = new File(screenPath);
        if (!f.exists()) {
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(),
                    view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);
            if (bitmap != null && bitmap.isRecycled() == false) {
                // The returned path becomes whatever saveBitmap reports; if this branch is
                // skipped, the computed path is returned unchanged.
                screenPath = BitmapUtil.saveBitmap(bitmap, f);
            }
        }
        return screenPath;
    }

    public static String getScreenshotPath(String screenshot) {
        // Example: the name "abc" gives the cache path followed by "photoabc.jpg".
        return FileUtils.getCachePath() + "photo" + screenshot + ".jpg";
    }
}
