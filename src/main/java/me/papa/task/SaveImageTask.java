package me.papa.task;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

import me.papa.utils.BitmapUtil;

/**
 * Saves a bitmap as a JPEG in the pictures folder and adds it to the gallery. The result is the
 * file's path, or null when it could not be written.
 */
public class SaveImageTask extends BaseAsyncTask<Bitmap, Void, String> {
    private final ContentResolver contentResolver;

    public SaveImageTask(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    @Override
    protected String doInBackground(Bitmap... params) {
        Bitmap bitmap = params != null && params.length > 0 ? params[0] : null;
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "papa");
        String name = "papa_" + System.currentTimeMillis() + ".jpg";
        String path = BitmapUtil.saveBitmap(bitmap, new File(dir, name));
        if (path != null && contentResolver != null) {
            try {
                MediaStore.Images.Media.insertImage(contentResolver, path, name, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return path;
    }
}
