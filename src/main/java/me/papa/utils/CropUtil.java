package me.papa.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import me.papa.activity.CropperActivity;

/**
 * Builds the intents that open CropperActivity on an image. The crop is written to a new file in
 * the cache folder, whose address comes back as the result intent's action.
 */
public class CropUtil {
    // Side of the square crops (avatars and post photos), in pixels.
    private static final int SQUARE_OUTPUT_SIZE = 640;

    private static Intent buildIntent(Activity activity, Uri uri, int aspectX, int aspectY, int outputX, int outputY) {
        Intent intent = new Intent(activity, CropperActivity.class);
        intent.setData(uri);
        File output = new File(FileUtils.getCachePath(), "crop_" + System.currentTimeMillis() + "." + LibwebpUtil.getDefaultFormat().name().toLowerCase());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
        intent.putExtra("outputFormat", LibwebpUtil.getDefaultFormat().name());
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        return intent;
    }

    /**
     * A square crop; requestCode is the code the result comes back under.
     */
    public static Intent constructCropIntent(Activity activity, Uri uri, int requestCode) {
        return buildIntent(activity, uri, 1, 1, SQUARE_OUTPUT_SIZE, SQUARE_OUTPUT_SIZE);
    }

    /**
     * A crop in the proportions of width x height, scaled to that size.
     */
    public static Intent constructCropIntentForImage(Activity activity, Uri uri, int width, int height) {
        return buildIntent(activity, uri, width, height, width, height);
    }
}
