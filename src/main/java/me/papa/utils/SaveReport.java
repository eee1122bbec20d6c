package me.papa.utils;

import android.text.TextUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import me.papa.AppContext;

/**
 * Keeps error reports on the device: each goes, with the time, at the end of "crash.log" in the
 * app's cache folder. The file is cut back to nothing once it passes 512 KB.
 */
public class SaveReport {
    private static final String FILE_NAME = "crash.log";
    private static final long MAX_SIZE = 512 * 1024;

    public static synchronized void crashLog(Throwable t) {
        String info = Utils.getExceptionInfo(t);
        if (TextUtils.isEmpty(info) || AppContext.getContext() == null) {
            return;
        }
        File file = new File(FileUtils.getCachePath(), FILE_NAME);
        boolean append = file.length() < MAX_SIZE;
        FileWriter writer = null;
        try {
            writer = new FileWriter(file, append);
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
            writer.write('\n');
            writer.write(info);
            writer.write('\n');
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            FileUtils.closeSilently(writer);
        }
    }

}
