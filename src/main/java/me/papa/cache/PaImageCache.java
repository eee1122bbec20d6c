package me.papa.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.papa.AppContext;
import me.papa.imagecache.DiskLruCache;
import me.papa.imagecache.PapaImageCache;
import me.papa.utils.FileUtils;
import me.papa.utils.ViewUtils;

/**
 * Loads images by url or local file path for views and callers. Decoded bitmaps live in the
 * memory and disk caches of PapaImageCache, downloads in its "http" folder. One task runs per
 * url; later callers for the same url join it.
 */
public class PaImageCache {
    private static PaImageCache instance;

    private final Context context;
    private final PapaImageCache store;
    private final Map<String, LoadBitmapTask> runningTasks = new HashMap<String, LoadBitmapTask>();

    private PaImageCache(Context context) {
        this.context = context;
        this.store = PapaImageCache.getInstance(context);
    }

    public static PaImageCache getInstance() {
        return getInstance(AppContext.getContext());
    }

    public static synchronized PaImageCache getInstance(Context context) {
        if (instance == null) {
            Context appContext = context.getApplicationContext();
            instance = new PaImageCache(appContext != null ? appContext : context);
        }
        return instance;
    }

    /**
     * The first of the urls found in memory, or null. Nothing is read from disk.
     */
    public Bitmap preLoadBitmapFromMemory(String... urls) {
        if (urls == null || store == null) {
            return null;
        }
        for (String url : urls) {
            if (!TextUtils.isEmpty(url)) {
                Bitmap bitmap = store.getCachedBitmap(url);
                if (bitmap != null) {
                    return bitmap;
                }
            }
        }
        return null;
    }

    /**
     * The first of the keys found in memory or in the disk cache of decoded images, or null.
     */
    public Bitmap getBitmap(String... keys) {
        if (keys == null || store == null) {
            return null;
        }
        for (String key : keys) {
            if (!TextUtils.isEmpty(key)) {
                Bitmap bitmap = store.getBitmap(key);
                if (bitmap != null) {
                    return bitmap;
                }
            }
        }
        return null;
    }

    public boolean isImageCached(String url) {
        return preLoadBitmapFromMemory(url) != null || hasImageFromStorage(url);
    }

    /**
     * Whether the image at url has been downloaded into the "http" folder.
     */
    public boolean hasImageFromStorage(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        DiskLruCache httpCache = openHttpCache();
        return httpCache != null && httpCache.containsKey(url);
    }

    /**
     * Downloads the file only, without decoding it, on a background thread.
     */
    public void downLoadBitmapInBakground(final String url) {
        if (TextUtils.isEmpty(url) || store == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                store.downloadBitmapToFile(context, url);
            }
        }).start();
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (store != null) {
            store.addBitmapToCache(key, bitmap);
        }
    }

    /**
     * A memory hit is handed to the callback at once, without animation. Otherwise the callback
     * joins the task for this url, or a new one; a null callback only warms the cache.
     */
    public void loadBitmap(String url, BitmapCallback callback, boolean reportProgress, boolean animate) {
        if (TextUtils.isEmpty(url)) {
            if (callback != null) {
                callback.onFinished();
            }
            return;
        }
        Bitmap bitmap = preLoadBitmapFromMemory(url);
        if (bitmap != null) {
            if (callback != null) {
                callback.onBitmapLoaded(url, bitmap, false);
            }
            return;
        }
        LoadBitmapTask task = runningTasks.get(url);
        if (task == null) {
            task = new LoadBitmapTask(url, animate);
            task.reportProgress = reportProgress;
            task.addCallback(callback);
            task.execute();
        } else {
            task.reportProgress |= reportProgress;
            task.addCallback(callback);
        }
        if (callback != null) {
            callback.onTaskStarted(task);
        }
    }

    /**
     * Decoded images (memory and disk) and downloaded files.
     */
    public void clearCache() {
        fastClearCache();
        clearDownloads();
    }

    /**
     * force clears everything; otherwise only the downloaded files go and decoded images stay.
     */
    public void clearCache(boolean force) {
        if (force) {
            clearCache();
        } else {
            clearDownloads();
        }
    }

    /**
     * Decoded images only.
     */
    public void fastClearCache() {
        if (store != null) {
            store.clearCache();
        }
    }

    private void clearDownloads() {
        DiskLruCache httpCache = openHttpCache();
        if (httpCache != null) {
            httpCache.clearCache();
        }
    }

    private DiskLruCache openHttpCache() {
        return DiskLruCache.openCache(DiskLruCache.getDiskCacheDir(context, "http"), 10 * 1024 * 1024);
    }

    private static boolean isLocalPath(String url) {
        return url.startsWith("/") || url.startsWith("file://");
    }

    /**
     * Sampled down so that neither side is much larger than the screen.
     */
    private Bitmap decodeFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int maxWidth = Math.max(ViewUtils.getScreenWidth(context), 1);
        int maxHeight = Math.max(ViewUtils.getScreenHeight(context), 1);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= maxWidth || options.outHeight / (sampleSize * 2) >= maxHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    public interface BitmapCallback {
        void onBitmapLoaded(String url, Bitmap bitmap, boolean animate);

        void onTaskStarted(LoadBitmapTask task);

        void onProgress(String url, int progress);

        /**
         * The load ended without a bitmap.
         */
        void onFinished();
    }

    /**
     * Reads the url from the caches, the local file or the network, and puts the result in the
     * caches. Subclasses can override onBitmapLoaded to get the result without a callback.
     */
    public class LoadBitmapTask extends PaAsyncTask<Void, Integer, Bitmap> {
        private final String url;
        private final boolean animate;
        boolean reportProgress;
        private final List<BitmapCallback> callbacks = new ArrayList<BitmapCallback>();

        public LoadBitmapTask(String url, boolean animate) {
            this.url = url;
            this.animate = animate;
        }

        public String getUrl() {
            return url;
        }

        public void addCallback(BitmapCallback callback) {
            if (callback != null && !callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }

        public void removeCallback(BitmapCallback callback) {
            callbacks.remove(callback);
        }

        @Override
        protected void onPreExecute() {
            runningTasks.put(url, this);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            if (store == null) {
                return null;
            }
            Bitmap bitmap = store.getBitmap(url);
            if (bitmap != null) {
                return bitmap;
            }
            if (reportProgress) {
                publishProgress(0);
            }
            if (isLocalPath(url)) {
                String path = url.startsWith("file://") ? url.substring("file://".length()) : url;
                if (new File(path).isFile()) {
                    bitmap = decodeFile(path);
                }
            } else {
                File file = store.downloadBitmapToFile(context, url);
                if (file != null && !isCancelled()) {
                    bitmap = decodeFile(file.getPath());
                }
            }
            if (reportProgress) {
                publishProgress(100);
            }
            if (bitmap != null) {
                store.addBitmapToCache(url, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            for (BitmapCallback callback : new ArrayList<BitmapCallback>(callbacks)) {
                callback.onProgress(url, values[0]);
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (runningTasks.get(url) == this) {
                runningTasks.remove(url);
            }
            onBitmapLoaded(result);
            for (BitmapCallback callback : new ArrayList<BitmapCallback>(callbacks)) {
                if (result != null) {
                    callback.onBitmapLoaded(url, result, animate);
                } else {
                    callback.onFinished();
                }
            }
        }

        @Override
        protected void onCancelled() {
            if (runningTasks.get(url) == this) {
                runningTasks.remove(url);
            }
        }

        protected void onBitmapLoaded(Bitmap result) {
        }
    }
}
