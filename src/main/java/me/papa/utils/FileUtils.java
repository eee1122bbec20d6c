/*
 * Resolves the app's folders and files, creating folders on demand, and does small file jobs:
 * deleting trees, closing streams, finding the file behind a media address and writing WAV
 * headers. Most folder getters build on getExternalAppDir or getCachePath, and the ones that take
 * a context accept null. A WAV file gets writeWavHeader before its samples and updateWavHeader
 * after them.
 */
package me.papa.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import me.papa.AppContext;

/**
 * Where the app keeps its files. Everything lives under the app's external files directory
 * (internal files when there is no external storage): drafts in "drafts", downloaded audio in
 * "audios", offline images in "offline"; temporary files go to the cache directory.
 */
public class FileUtils {
    // The recorder writes 16 kHz mono 16-bit PCM.
    private static final int WAV_SAMPLE_RATE = 16000;
    private static final int WAV_CHANNELS = 1;
    private static final int WAV_BITS_PER_SAMPLE = 16;
    /**
     * A canonical PCM header is a 12-byte RIFF chunk, a 24-byte fmt chunk and an 8-byte data chunk
     * header, 44 bytes in all.
     */
    private static final int WAV_HEADER_SIZE = 44;

    /**
     * Null stands for the application context, so static callers without a context can still use
     * these helpers.
     */
    private static Context context(Context context) {
        return context != null ? context : AppContext.getContext();
    }

    /**
     * A failed creation is ignored: the File comes back whether or not the directory now exists,
     * and a null dir comes back as null.
     */
    private static File mkdirs(File dir) {
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * A dot is added only when the extension lacks one: ("a", "mp3") and ("a", ".mp3") both give
     * "a.mp3", and a null or empty extension leaves the name bare.
     */
    private static String withExtension(String name, String extension) {
        if (TextUtils.isEmpty(extension)) {
            return name;
        }
        return extension.startsWith(".") ? name + extension : name + "." + extension;
    }

    public static boolean isSdcardValid(Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static File getExternalAppDir(Context context) {
        Context ctx = context(context);
        // getExternalFilesDir returns null when shared storage is unavailable. Internal storage is
        // used then, so the result is never null but may not be on external storage.
        File dir = ctx.getExternalFilesDir(null);
        return mkdirs(dir != null ? dir : ctx.getFilesDir());
    }

    /**
     * The folder versions before 4 kept on the SD card.
     */
    public static File getExternalOldAppDir(Context context) {
        return new File(Environment.getExternalStorageDirectory(), "papa");
    }

    /**
     * Moves what versions before 4 left in their SD card folder into the app folder; entries
     * already present there are kept.
     */
    public static void movePapaBelowVer4SdcardCache(Context context) {
        File oldDir = getExternalOldAppDir(context);
        // listFiles gives null when the old folder is missing or is not a directory, and then
        // nothing is moved.
        File[] files = oldDir.listFiles();
        if (files == null) {
            return;
        }
        File newDir = getExternalAppDir(context);
        for (File file : files) {
            File target = new File(newDir, file.getName());
            // When a name is already taken, the new folder keeps its entry and the old one stays
            // where it was. A rename that fails, such as one across storage volumes, also leaves
            // the entry in place.
            if (!target.exists()) {
                file.renameTo(target);
            }
        }
    }

    public static String getAppFolderPath() {
        return getExternalAppDir(null).getPath() + File.separator;
    }

    /**
     * The cache folder: external when storage is mounted or built in, internal otherwise.
     */
    public static String getCachePath() {
        Context ctx = context(null);
        File dir = null;
        // Built-in external storage is tried even when it is not reported as mounted;
        // getExternalCacheDir can still return null, and that case falls through to internal
        // cache.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Utils.isExternalStorageRemovable()) {
            dir = ctx.getExternalCacheDir();
        }
        if (dir == null) {
            dir = ctx.getCacheDir();
        }
        return mkdirs(dir).getPath();
    }

    public static String getFileCachePath(Context context) {
        // This is a "cache" folder under the app files folder, separate from the system cache
        // directory that getCachePath returns.
        return mkdirs(new File(getExternalAppDir(context), "cache")).getPath();
    }

    public static File getDraftPath() {
        return mkdirs(new File(getExternalAppDir(null), "drafts"));
    }

    public static String getDraftFilePath(String name, String extension) {
        return generateDraftFile(name, extension).getPath();
    }

    public static File generateDraftFile(String name, String extension) {
        return new File(getDraftPath(), withExtension(name, extension));
    }

    public static File getFile(Context context, String name, String extension) {
        return new File(getExternalAppDir(context), withExtension(name, extension));
    }

    public static String getFilePath(Context context, String name, String extension) {
        return getFile(context, name, extension).getPath();
    }

    public static File createFile(Context context, String extension) {
        // The name is the current millisecond, so two calls in the same millisecond return the
        // same file.
        return getFile(context, String.valueOf(System.currentTimeMillis()), extension);
    }

    public static String getAudioFolderPath(Context context) {
        return mkdirs(new File(getExternalAppDir(context), "audios")).getPath();
    }

    public static String getAudioFilePath(Context context, String name, String extension) {
        return new File(getAudioFolderPath(context), withExtension(name, extension)).getPath();
    }

    public static boolean isAudioFileExist(Context context, String name, String extension) {
        return new File(getAudioFilePath(context, name, extension)).exists();
    }

    public static File generateTempAudioFile(String extension) {
        return new File(getCachePath(), withExtension("temp_audio_" + System.currentTimeMillis(), extension));
    }

    public static File generateTempImageFile(Context context) {
        return new File(getCachePath(), "temp_image_" + System.currentTimeMillis() + ".jpg");
    }

    public static File getTempImageFile(Context context) {
        return generateTempImageFile(context);
    }

    /**
     * Where an offline post's image is kept, named by the MD5 of its address.
     */
    public static String getOfflineImagePath(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        File dir = mkdirs(new File(getExternalAppDir(null), "offline"));
        // The file name is the hash alone, with no extension, and only the folder is created here,
        // not the file.
        return new File(dir, Utils.stringToMD5(url)).getPath();
    }

    public static String getImagePath(Uri uri) {
        return getMediaPath(uri, MediaStore.Images.Media.DATA);
    }

    public static String getAudioPath(Uri uri) {
        return getMediaPath(uri, MediaStore.Audio.Media.DATA);
    }

    /**
     * The file behind a file: or content: address; null when the provider names none.
     */
    private static String getMediaPath(Uri uri, String column) {
        if (uri == null) {
            return null;
        }
        // A file address is resolved without a query, so it works for paths the media store
        // doesn't know.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            // A content address is queried for one column, and the first row's value is the path;
            // the result is null when there is no row or the value is null.
            cursor = context(null).getContentResolver().query(uri, new String[]{column}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(column));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Free bytes on the storage that holds the app folder.
     */
    public static long getStorageAvailableSize() {
        try {
            StatFs statFs = new StatFs(getExternalAppDir(null).getPath());
            return statFs.getAvailableBytes();
        } catch (Exception e) {
            // Any failure reading the file system reports 0 bytes, so a caller sees no free space.
            return 0L;
        }
    }

    public static boolean isFileExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static boolean deleteFile(String path) {
        // Returns false for an empty path, a missing file, or a directory that isn't empty.
        return !TextUtils.isEmpty(path) && new File(path).delete();
    }

    /**
     * Deletes what the folder holds and keeps the folder.
     */
    public static void cleanDirectory(File dir) {
        // A null dir, a missing folder or a plain file all give null from listFiles, and then
        // nothing is deleted.
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Mutual recursion with deleteDirectory empties nested folders depth first before
                // removing them.
                deleteDirectory(file);
            } else {
                file.delete();
            }
        }
    }

    public static void cleanDirectory(String path) {
        if (!TextUtils.isEmpty(path)) {
            cleanDirectory(new File(path));
        }
    }

    public static void deleteDirectory(File dir) {
        cleanDirectory(dir);
        if (dir != null) {
            // File.delete removes only empty directories, so a child that could not be deleted
            // leaves the folder in place, with no error raised.
            dir.delete();
        }
    }

    public static void deleteDirectory(String path) {
        if (!TextUtils.isEmpty(path)) {
            deleteDirectory(new File(path));
        }
    }

    public static void closeSilently(Closeable closeable) {
        // Null is ignored and an IOException from close is swallowed, so this can run in a finally
        // block without its own try.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    /**
     * Writes a WAV header with empty sizes at the start of the file; updateWavHeader fills them
     * in once the samples are written.
     */
    public static void writeWavHeader(RandomAccessFile file) throws IOException {
        // Seeking to the start suits a fresh or reused file; afterwards the pointer is at byte 44,
        // where the samples begin.
        file.seek(0);
        file.write(buildWavHeader(0));
    }

    public static void updateWavHeader(RandomAccessFile file, int dataLength) {
        // dataLength counts the sample bytes only, not the 44 header bytes. The file is closed on
        // success and on failure, so this must be the last call on it; a write error is only
        // logged.
        try {
            file.seek(0);
            file.write(buildWavHeader(dataLength));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeSilently(file);
        }
    }

    private static byte[] buildWavHeader(int dataLength) {
        // 16000 samples per second x 1 channel x 2 bytes = 32000 bytes per second.
        int byteRate = WAV_SAMPLE_RATE * WAV_CHANNELS * WAV_BITS_PER_SAMPLE / 8;
        byte[] header = new byte[WAV_HEADER_SIZE];
        header[0] = 'R';
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';
        // The RIFF size counts everything after its own first 8 bytes: for one second of audio,
        // 32000 + 44 - 8 = 32036.
        putInt(header, 4, dataLength + WAV_HEADER_SIZE - 8);
        header[8] = 'W';
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        header[12] = 'f';
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';
        // The fmt chunk body is 16 bytes, and format code 1 means uncompressed PCM.
        putInt(header, 16, 16);
        putShort(header, 20, 1);
        putShort(header, 22, WAV_CHANNELS);
        putInt(header, 24, WAV_SAMPLE_RATE);
        putInt(header, 28, byteRate);
        // Block align is the number of bytes per sample frame: 1 x 16 / 8 = 2.
        putShort(header, 32, WAV_CHANNELS * WAV_BITS_PER_SAMPLE / 8);
        putShort(header, 34, WAV_BITS_PER_SAMPLE);
        header[36] = 'd';
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';
        putInt(header, 40, dataLength);
        return header;
    }

    private static void putInt(byte[] buffer, int offset, int value) {
        // Little-endian, as RIFF requires: 32036 (0x7D24) is written as 0x24, 0x7D, 0x00, 0x00.
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >> 8);
        buffer[offset + 2] = (byte) (value >> 16);
        buffer[offset + 3] = (byte) (value >> 24);
    }

    private static void putShort(byte[] buffer, int offset, int value) {
        // The low two bytes, little-endian: 16 becomes 0x10, 0x00.
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >> 8);
    }
}
