/*
 * Decodes one image off the UI thread through PapaImageCache, stores it in that cache, then sets
 * it on the ImageView on the UI thread. getAttachedImageView is checked both before loading and
 * after it. The view counts only while PapaImageCache still binds it to this task, so a view
 * reused for another image drops this result. The listener hears only of a bitmap that was
 * actually shown.
 */
package me.papa.imagecache;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import me.papa.cache.PaAsyncTask;

/**
 * Loads one image for one ImageView. The view is held weakly, and the result is shown only while
 * the view still shows this task's placeholder.
 */
public class BitmapWorkerTask extends PaAsyncTask<Object, Void, Bitmap> {
    Object data;
    private final PapaImageCache imageCache;
    private final WeakReference<ImageView> imageViewReference;
    private final PapaImageCache.LoadImageListener listener;

    public BitmapWorkerTask(PapaImageCache imageCache, ImageView imageView) {
        this(imageCache, imageView, null);
    }

    public BitmapWorkerTask(PapaImageCache imageCache, ImageView imageView, PapaImageCache.LoadImageListener listener) {
        this.imageCache = imageCache;
        this.imageViewReference = new WeakReference<ImageView>(imageView);
        this.listener = listener;
    }

    public void cancel() {
        cancel(true);
    }

    @Override
    protected Bitmap doInBackground(Object... params) {
        // Kept in a field, and String.valueOf(data) is the cache key.
        data = params[0];
        Bitmap bitmap = null;
        // Returns null without caching when the task is cancelled, when the view is gone or bound
        // to another task, or while the cache is paused.
        if (!isCancelled() && getAttachedImageView() != null && !imageCache.paused) {
            bitmap = imageCache.loadBitmap(data);
        }
        if (bitmap != null) {
            // The bitmap is cached even if the view has moved on, so a later request for the same
            // data can hit the cache.
            imageCache.addBitmapToCache(String.valueOf(data), bitmap);
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A cancelled task shows nothing, even when a bitmap was loaded.
        if (isCancelled()) {
            return;
        }
        ImageView imageView = getAttachedImageView();
        if (bitmap != null && imageView != null) {
            PapaImageCache.setImageBitmap(imageView, bitmap);
            if (listener != null) {
                listener.onImageLoaded();
            }
        }
    }

    private ImageView getAttachedImageView() {
        ImageView imageView = imageViewReference.get();
        // This is an identity check: the view is returned only while its current task is this
        // object.
        if (this == PapaImageCache.getBitmapWorkerTask2(imageView)) {
            return imageView;
        }
        return null;
    }
}
