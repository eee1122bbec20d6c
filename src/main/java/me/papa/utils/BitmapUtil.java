package me.papa.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import me.papa.AppContext;

public class BitmapUtil {
    // Images sent in messages are scaled down to this longest side.
    private static final int MAX_FETCH_SIDE = 1280;
    // The blur works on a copy this many times smaller, which also widens it.
    private static final int BLUR_SCALE = 8;
    private static final int BLUR_RADIUS = 3;

    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * The bitmap as JPEG bytes (quality 100); with recycle the bitmap is recycled afterwards.
     */
    public static byte[] bmpToByteArray(Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        if (recycle) {
            bitmap.recycle();
        }
        return out.toByteArray();
    }

    /**
     * Writes the bitmap to the file as JPEG and gives the file's path; null when it cannot be
     * written.
     */
    public static String saveBitmap(Bitmap bitmap, File file) {
        FileOutputStream out = null;
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            FileUtils.closeSilently(out);
        }
    }

    /**
     * Writes the bitmap to a new file in the cache folder.
     */
    public static String saveBitmap(Bitmap bitmap) {
        return saveBitmap(bitmap, FileUtils.generateTempImageFile(AppContext.getContext()));
    }

    /**
     * Decodes the image at the address, scaled down so its longer side is at most 1280 pixels;
     * null when it cannot be read.
     */
    public static Bitmap fetchImage(Uri uri) {
        if (uri == null) {
            return null;
        }
        InputStream in = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            in = AppContext.getContext().getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            FileUtils.closeSilently(in);
            int sampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_FETCH_SIDE) {
                sampleSize *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            in = AppContext.getContext().getContentResolver().openInputStream(uri);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            FileUtils.closeSilently(in);
        }
    }

    /**
     * A strongly blurred copy of the bitmap, width x height in size, for backgrounds.
     */
    public static Bitmap fullBlur(Bitmap original, int width, int height) {
        if (original == null || width <= 0 || height <= 0) {
            return null;
        }
        int w = Math.max(1, width / BLUR_SCALE);
        int h = Math.max(1, height / BLUR_SCALE);
        Bitmap small = Bitmap.createScaledBitmap(original, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        boxBlur(pixels, w, h, BLUR_RADIUS);
        small.setPixels(pixels, 0, w, 0, 0, w, h);
        Bitmap result = Bitmap.createScaledBitmap(small, width, height, true);
        if (result != small) {
            small.recycle();
        }
        return result;
    }

    /**
     * Averages every pixel with its neighbours within radius, first along rows, then along columns.
     */
    private static void boxBlur(int[] pixels, int w, int h, int radius) {
        int[] tmp = new int[pixels.length];
        blurPass(pixels, tmp, w, h, radius, true);
        blurPass(tmp, pixels, w, h, radius, false);
    }

    private static void blurPass(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int c = horizontal ? in[line * w + k] : in[k * w + line];
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                int index = horizontal ? line * w + i : i * w + line;
                out[index] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
    }
}
