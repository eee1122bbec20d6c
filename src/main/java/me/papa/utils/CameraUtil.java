package me.papa.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import java.io.File;

import me.papa.AppContext;

/**
 * Takes photos with the system camera app. The photo is written to a file of the app's picture
 * folder and then handed to the cropper.
 */
public class CameraUtil {
    /**
     * Makes the picture folder.
     */
    public static void initialize(Context context) {
        getPictureDir(context);
    }

    private static File getPictureDir(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            return null;
        }
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return dir;
    }

    /**
     * A new file for the next photo; null when there is nowhere to write it.
     */
    public static File getPhotoOutputMediaFile(Context context) {
        File dir = getPictureDir(context);
        return dir == null ? null : new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
    }

    private static Intent buildCaptureIntent(File outputFile) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outputFile));
        return intent;
    }

    public static void show(Activity activity, int requestCode, File outputFile) {
        activity.startActivityForResult(buildCaptureIntent(outputFile), requestCode);
    }

    public static void show(Fragment fragment, int requestCode, File outputFile) {
        fragment.startActivityForResult(buildCaptureIntent(outputFile), requestCode);
    }

    /**
     * The camera app writes to the file it was given; a data address in the result wins.
     */
    private static Uri getResultUri(Intent data, File outputFile) {
        Uri uri = data != null ? data.getData() : null;
        if (uri == null || uri.toString().length() == 0) {
            uri = Uri.fromFile(outputFile);
        }
        return uri;
    }

    public static void handleActivityResult(Activity activity, Intent data, File outputFile, int cropRequestCode) {
        activity.startActivityForResult(CropUtil.constructCropIntent(activity, getResultUri(data, outputFile), cropRequestCode), cropRequestCode);
    }

    public static void handleFragmentResult(Fragment fragment, Intent data, File outputFile, int cropRequestCode) {
        fragment.startActivityForResult(CropUtil.constructCropIntent(fragment.getActivity(), getResultUri(data, outputFile), cropRequestCode), cropRequestCode);
    }

    /**
     * Deletes the photo file and its entry in the media store.
     */
    public static void deleteTempCameraFile(File file) {
        if (file == null) {
            return;
        }
        file.delete();
        try {
            AppContext.getContext().getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Images.Media.DATA + "=?", new String[]{file.getPath()});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
