package com.zalsaza.live.utils;

import android.util.Log;

import com.zalsaza.live.YCConstant;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Logger of the live media SDK. A line goes to logcat under the caller's tag (a String as given,
 * any other object by its class name) and, once setFilePath has named a folder, is appended to
 * YCConstant.DEFAULT_LOG_NAME in it. Messages with arguments are String.format patterns. Debug and
 * verbose lines are kept only while setDebug(true) is in force.
 */
public class YCLog {
    private static boolean sDebug = false;
    private static String sFilePath = null;
    private static final SimpleDateFormat sTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    /**
     * Folder of the log file; null writes to logcat only.
     */
    public static void setFilePath(String filePath) {
        sFilePath = filePath;
    }

    public static void verbose(Object tag, String format, Object... args) {
        if (sDebug) {
            write(Log.VERBOSE, "V", tag, format(format, args), null);
        }
    }

    public static void debug(Object tag, String format, Object... args) {
        if (sDebug) {
            write(Log.DEBUG, "D", tag, format(format, args), null);
        }
    }

    public static void info(Object tag, String format, Object... args) {
        write(Log.INFO, "I", tag, format(format, args), null);
    }

    public static void warn(Object tag, String format, Object... args) {
        write(Log.WARN, "W", tag, format(format, args), null);
    }

    public static void error(Object tag, String format, Object... args) {
        write(Log.ERROR, "E", tag, format(format, args), null);
    }

    public static void error(Object tag, Throwable e) {
        write(Log.ERROR, "E", tag, String.valueOf(e), e);
    }

    private static String format(String format, Object... args) {
        if (format == null || args == null || args.length == 0) {
            return String.valueOf(format);
        }
        try {
            return String.format(Locale.US, format, args);
        } catch (IllegalFormatException e) {
            return format;
        }
    }

    private static String tagOf(Object tag) {
        if (tag instanceof String) {
            return (String) tag;
        }
        if (tag == null) {
            return "YCLog";
        }
        String name = tag.getClass().getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    private static void write(int priority, String level, Object tag, String msg, Throwable e) {
        String tagName = tagOf(tag);
        Log.println(priority, tagName, e == null ? msg : msg + '\n' + Log.getStackTraceString(e));
        String path = sFilePath;
        if (path == null) {
            return;
        }
        synchronized (YCLog.class) {
            File dir = new File(path);
            dir.mkdirs();
            FileWriter writer = null;
            try {
                writer = new FileWriter(new File(dir, YCConstant.DEFAULT_LOG_NAME), true);
                writer.write(sTimeFormat.format(new Date()) + " " + level + "/" + tagName + ": " + msg + "\n");
                if (e != null) {
                    writer.write(Log.getStackTraceString(e) + "\n");
                }
            } catch (IOException ignored) {
                // A log file that cannot be written leaves logcat as the only output.
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }
}
