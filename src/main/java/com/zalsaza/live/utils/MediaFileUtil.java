package com.zalsaza.live.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class MediaFileUtil {

    /**
     * Appends the recorded length (milliseconds) to the end of the audio file as a 4-byte
     * little-endian int, the byte order of the native layer. A missing file is left alone.
     */
    public static boolean writeLength(String fileName, int length) {
        if (fileName == null || !new File(fileName).exists()) {
            return false;
        }
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(fileName, "rw");
            file.seek(file.length());
            file.write(new byte[] {(byte) length, (byte) (length >> 8), (byte) (length >> 16), (byte) (length >> 24)});
            return true;
        } catch (IOException e) {
            YCLog.error("MediaFileUtil", "writeLength %s: %s", fileName, e.getMessage());
            return false;
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
