package me.papa.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Decoded bitmaps in memory (an LRU bounded by bytes) backed by a DiskLruCache of PNG files under
 * the params' folder name.
 */
public class ImageCache {
    private DiskLruCache diskCache;
    private LruCache<String, Bitmap> memoryCache;

    public ImageCache(Context context, ImageCacheParams cacheParams) {
        diskCache = DiskLruCache.openCache(DiskLruCache.getDiskCacheDir(context, cacheParams.uniqueName),
                cacheParams.diskCacheSize);
        memoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            return;
        }
        if (memoryCache.get(key) == null) {
            memoryCache.put(key, bitmap);
        }
        if (diskCache != null && !diskCache.containsKey(key)) {
            diskCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        if (key == null) {
            return null;
        }
        return memoryCache.get(key);
    }

    /**
     * A disk hit is also put back into memory.
     */
    public Bitmap getBitmapFromDiskCache(String key) {
        if (key == null || diskCache == null) {
            return null;
        }
        Bitmap bitmap = diskCache.get(key);
        if (bitmap != null) {
            memoryCache.put(key, bitmap);
        }
        return bitmap;
    }

    public void clearCaches() {
        if (diskCache != null) {
            diskCache.clearCache();
        }
        memoryCache.evictAll();
    }

    /**
     * Settings of one ImageCache: the folder name under the cache path and the two size limits in
     * bytes.
     */
    public static class ImageCacheParams {
        public String uniqueName;
        public int memCacheSize = 5 * 1024 * 1024;
        public int diskCacheSize = 10 * 1024 * 1024;

        public ImageCacheParams(String uniqueName) {
            this.uniqueName = uniqueName;
        }
    }
}
