/*
 * Maps string keys to PNG files in one folder, each named cache_ plus the MD5 of its key. It
 * tracks total bytes in cacheSize and recency in an access-ordered map. put writes a key once, and
 * get decodes its file and drops any file that no longer decodes. containsKey adopts a file
 * already on disk into the map, so every path to a new entry goes through addEntry and trimToSize.
 * All public instance methods synchronize on the cache, which guards both the map and the byte
 * count.
 */
package me.papa.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import me.papa.utils.FileUtils;
import me.papa.utils.Log;

/**
 * Files in one folder, one per key, kept in least-recently-used order. When the files together
 * pass maxSize the oldest are deleted. Files already in the folder count as soon as a key asks
 * for them.
 */
public class DiskLruCache {
    private static final String TAG = "DiskLruCache";
    private static final String CACHE_FILENAME_PREFIX = "cache_";

    private final File cacheDir;
    private final long maxSize;
    private long cacheSize = 0;
    /**
     * The third argument true orders the map by access, so iteration starts at the least recently
     * used key; entries.get in get moves a key to the end.
     */
    private final Map<String, String> entries = new LinkedHashMap<String, String>(32, 0.75f, true);

    private DiskLruCache(File cacheDir, long maxSize) {
        this.cacheDir = cacheDir;
        this.maxSize = maxSize;
    }

    /**
     * Null when the folder cannot be created or written.
     */
    public static DiskLruCache openCache(File cacheDir, long maxSize) {
        if (cacheDir == null) {
            return null;
        }
        // The result of mkdirs is not checked; the directory and write checks below decide.
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        if (cacheDir.isDirectory() && cacheDir.canWrite()) {
            return new DiskLruCache(cacheDir, maxSize);
        }
        return null;
    }

    public static File getDiskCacheDir(Context context, String uniqueName) {
        return new File(FileUtils.getCachePath(), uniqueName);
    }

    /**
     * The file name is the MD5 of the key, so any url gives a valid name.
     */
    public String createFilePath(String key) {
        return cacheDir.getAbsolutePath() + File.separator + CACHE_FILENAME_PREFIX + md5(key);
    }

    public synchronized boolean containsKey(String key) {
        // A key already in the map counts without checking that its file still exists.
        if (entries.containsKey(key)) {
            return true;
        }
        File file = new File(createFilePath(key));
        // A file left from an earlier run is adopted, which adds its size and may trim others.
        if (file.exists()) {
            addEntry(key, file);
            return true;
        }
        return false;
    }

    public synchronized void put(String key, Bitmap bitmap) {
        // An existing key is never overwritten; a new bitmap for it is dropped.
        if (bitmap == null || containsKey(key)) {
            return;
        }
        File file = new File(createFilePath(key));
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(file), 8 * 1024);
            // The entry is added only after compress succeeds and the buffer is flushed, because
            // addEntry reads file.length() and unflushed bytes would be missed.
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                out.flush();
                addEntry(key, file);
            }
        } catch (IOException e) {
            Log.d(TAG, "put - " + e);
        } finally {
            FileUtils.closeSilently(out);
        }
    }

    public synchronized Bitmap get(String key) {
        if (!containsKey(key)) {
            return null;
        }
        String path = entries.get(key);
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // A file that fails to decode is deleted and unmapped, so later calls miss instead of
        // failing again.
        if (bitmap == null) {
            removeEntry(key);
        }
        return bitmap;
    }

    public synchronized void clearCache() {
        // Only files with the prefix are deleted, so other files in the folder remain.
        entries.clear();
        cacheSize = 0;
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().startsWith(CACHE_FILENAME_PREFIX)) {
                    file.delete();
                }
            }
        }
    }

    private void addEntry(String key, File file) {
        entries.put(key, file.getAbsolutePath());
        cacheSize += file.length();
        trimToSize();
    }

    private void removeEntry(String key) {
        String path = entries.remove(key);
        if (path != null) {
            File file = new File(path);
            cacheSize -= file.length();
            file.delete();
        }
    }

    private void trimToSize() {
        Iterator<Map.Entry<String, String>> it = entries.entrySet().iterator();
        // size() > 1 always keeps the newest entry, even if it alone is over maxSize. For example,
        // with maxSize 10 MB and three 4 MB files, the third add reaches 12 MB and deletes the
        // least recently used file, leaving 8 MB.
        while (cacheSize > maxSize && entries.size() > 1 && it.hasNext()) {
            File file = new File(it.next().getValue());
            cacheSize -= file.length();
            file.delete();
            it.remove();
        }
    }

    private static String md5(String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // String.valueOf turns a null key into "null". UnsupportedEncodingException is an
            // IOException, hence the second catch.
            byte[] bytes = digest.digest(String.valueOf(key).getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) {
                // Each byte becomes two lowercase hex digits, giving 32 characters.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // The fallback name is the decimal hashCode, which can start with a minus sign.
            return String.valueOf(String.valueOf(key).hashCode());
        } catch (IOException e) {
            return String.valueOf(String.valueOf(key).hashCode());
        }
    }
}
