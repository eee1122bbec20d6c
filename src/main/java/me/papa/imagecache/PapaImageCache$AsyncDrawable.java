package me.papa.imagecache;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

/**
 * Placeholder drawable linking an ImageView to the task loading into it. The weak reference means
 * the drawable does not keep the task alive.
 */
public class PapaImageCache$AsyncDrawable  extends BitmapDrawable
{
        private final WeakReference bitmapWorkerTaskRef;

        public PapaImageCache$AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapworkertask)
        {
            super(res, bitmap);
            bitmapWorkerTaskRef = new WeakReference(bitmapworkertask);
        }

        /**
         * Null once the task has been collected.
         */
        public BitmapWorkerTask getBitmapWorkerTask()
        {
            return (BitmapWorkerTask)bitmapWorkerTaskRef.get();
        }
}
