/*
 * Clears cached files on an IntentService worker thread and picks the mode from two boolean
 * extras. SETTING_CLEAR wins and calls PaImageCache.clearCache(true). Otherwise CLEAR_OLD chooses
 * between emptying the http and images directories under the cache path and clearCache(false), and
 * only that branch is timed.
 */
package me.papa.service;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;

import me.papa.cache.PaImageCache;
import me.papa.utils.FileUtils;

public class AutoClearCacheService extends IntentService {

    public static final String SETTING_CLEAR = "setting_clear";
    public static final String CLEAR_OLD = "clear_old";

    private boolean forceClear;
    private boolean clearDirectories;

    public AutoClearCacheService() {
        super("AutoClearCacheService");
    }

    /**
     * Builds both paths by joining with File.separator; for example, a cache path of /data/cache
     * gives /data/cache/http and /data/cache/images.
     */
    private void cleanCacheDirectories(String cachePath) {
        StringBuilder builder = new StringBuilder();
        builder.append(cachePath).append(File.separator).append("http");
        String httpCache = builder.toString();

        builder = new StringBuilder();
        builder.append(cachePath).append(File.separator).append("images");
        String imagesCache = builder.toString();

        FileUtils.cleanDirectory(httpCache);
        FileUtils.cleanDirectory(imagesCache);
    }

    private void logClearResult(String dateString, String costString) {
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        this.clearDirectories = intent.getBooleanExtra(CLEAR_OLD, false);
        this.forceClear = intent.getBooleanExtra(SETTING_CLEAR, false);
        if (forceClear) {
            PaImageCache.getInstance().clearCache(true);
        } else {
            String cachePath = FileUtils.getCachePath();
            long start = System.currentTimeMillis();
            if (clearDirectories) {
                cleanCacheDirectories(cachePath);
            } else {
                PaImageCache.getInstance().clearCache(false);
            }

            long cost = System.currentTimeMillis() - start;
            // The start time is formatted with the yyyy-MM-dd_HH:mm pattern, and the elapsed
            // milliseconds are passed as a string.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH:mm");
            long date = start;
            logClearResult(sdf.format(new Date(date)), "" + cost);
        }
    }
}
