package me.papa.task;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;

import me.papa.cache.PaImageCache;

/**
 * Shows a picture from a local file in an ImageView, read off the main thread through the image
 * cache. A view shows only the file asked for last; the listener hears of each load.
 */
public class ShowLocalImageTask {
    private static final Map<ImageView, String> requestedPaths = new WeakHashMap<ImageView, String>();

    public interface LocalBitmapListener {
        void onComplete(Bitmap bitmap);
    }

    public static void load(String path, ImageView view) {
        load(path, view, false, null);
    }

    public static void show(String path, ImageView view, boolean animate, LocalBitmapListener listener) {
        load(path, view, animate, listener);
    }

    public static void load(String path, final ImageView view, boolean animate, final LocalBitmapListener listener) {
        if (view == null || TextUtils.isEmpty(path)) {
            if (listener != null) {
                listener.onComplete(null);
            }
            return;
        }
        requestedPaths.put(view, path);
        PaImageCache.getInstance(view.getContext()).loadBitmap(path, new PaImageCache.BitmapCallback() {
            @Override
            public void onBitmapLoaded(String url, Bitmap bitmap, boolean animate) {
                if (TextUtils.equals(url, requestedPaths.get(view))) {
                    view.setImageBitmap(bitmap);
                }
                if (listener != null) {
                    listener.onComplete(bitmap);
                }
            }

            @Override
            public void onTaskStarted(PaImageCache.LoadBitmapTask task) {
            }

            @Override
            public void onProgress(String url, int progress) {
            }

            @Override
            public void onFinished() {
                if (listener != null) {
                    listener.onComplete(null);
                }
            }
        }, false, animate);
    }
}
