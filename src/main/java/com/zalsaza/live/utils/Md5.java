/*
 * Computes the MD5 digest of a file by streaming it through MessageDigest and renders the 16-byte
 * result as 32 lower-case hex digits. Read errors and a missing MD5 provider are logged and give
 * null, and an opened stream is closed on every path.
 */
package com.zalsaza.live.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5 {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * MD5 of the file's bytes as 32 lower-case hex digits, or null when the file cannot be read.
     */
    public static String fileMd5(String filePath) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(filePath);
            // Reading in 8192-byte chunks keeps memory fixed whatever the file size.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            byte[] md5 = digest.digest();
            char[] hex = new char[md5.length * 2];
            for (int i = 0; i < md5.length; i++) {
                // The mask after >> 4 drops the sign bits Java extends for bytes above 0x7f, so
                // the byte 0xA3 (-93) gives 'a' and then '3'.
                hex[i * 2] = HEX[(md5[i] >> 4) & 0x0f];
                hex[i * 2 + 1] = HEX[md5[i] & 0x0f];
            }
            return new String(hex);
        } catch (IOException e) {
            YCLog.error("Md5", "fileMd5 %s: %s", filePath, e.getMessage());
            return null;
        } catch (NoSuchAlgorithmException e) {
            YCLog.error("Md5", e);
            return null;
        } finally {
            // in stays null when FileInputStream fails to open, so only a stream that was opened
            // gets closed.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
