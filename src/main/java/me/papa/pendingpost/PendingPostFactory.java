/*
 * Static helpers for drafts. They give the temporary image file for a key, create an audio
 * PendingPost with a fallback key, and write a bitmap to a file in the library's default image
 * format.
 */
package me.papa.pendingpost;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import me.papa.utils.FileUtils;
import me.papa.utils.LibwebpUtil;

/**
 * 簡單PendingPost Factory
 */
public class PendingPostFactory {
    public static File getTempImageFile(String key) {
        // The extension is the text form of the same format that saveImageToUpload compresses
        // with, so files written there match this name.
        return new File(FileUtils.getDraftFilePath(key, "." + LibwebpUtil.getDefaultFormat()));
    }
    
    /**
     * 這邊在用之前沒檢查rawAudioFilePath和audioFilePath, 可能有些地方生成非完整的PendingPost
     */
    public static PendingPost make(String key, String audioFilePath, String rawAudioFilePath) {
        // An empty key falls back to the current time in milliseconds, for example
        // "1400000000000". PendingPost replaces it whenever rawAudioFilePath is non-empty.
        if(TextUtils.isEmpty(key)) {
            key = String.valueOf(System.currentTimeMillis());
        }
        
        return PendingPost.create(key, audioFilePath, rawAudioFilePath);
    }
    
    public static void saveImageToUpload(File tempImageFile, Bitmap bitmap) {
        FileOutputStream out = null;
        
        try {
            out = new FileOutputStream(tempImageFile);
            
            // Quality 100 is the highest setting. Any failure is only printed, and the method
            // returns normally either way, so callers cannot tell whether the file was written.
            bitmap.compress(LibwebpUtil.getDefaultFormat(), 100, out);
            out.close();
            
        } catch (Throwable e) {
            e.printStackTrace();
            
        } finally {
            try {
                if(out != null) {
                    out.close();
                }
                
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
