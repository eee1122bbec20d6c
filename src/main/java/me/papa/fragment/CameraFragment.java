/*
 * Fragment that shows the camera layout and carries a picture callback for saving photos. When a
 * picture is taken, the callback decodes the JPEG bytes into a bitmap, keeps it in capturedBitmap,
 * and writes it back as a JPEG named after the current time in the root of external storage. It
 * supplies no action bar configurer.
 */
package me.papa.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

import me.papa.R;
import me.papa.utils.Log;

public class CameraFragment extends BaseFragment
{

    private Camera camera = null;

    Bitmap capturedBitmap = null;

    public Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] bytes, Camera camera) {
            Log.d("CameraFragment", "onPictureTaken");
            // The decoded bitmap is kept on the fragment even if the write below fails.
            capturedBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            DateFormat format = new DateFormat();
            // The name follows the pattern yyyyMMdd_kkmmss, where kk in Android's DateFormat is
            // the hour of day from 1 to 24, so two pictures within one second get the same name.
            File jpgFile = new File(Environment.getExternalStorageDirectory()
                    + "/papa_" + format.format("yyyyMMdd_kkmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg");
            try {
                jpgFile.createNewFile();
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(jpgFile));
                try {
                    // Re-encodes at quality 95 rather than writing the camera's bytes directly,
                    // and the finally block closes the stream even when compressing or flushing
                    // throws.
                    capturedBitmap.compress(Bitmap.CompressFormat.JPEG, 95, bos);
                    bos.flush();
                } finally {
                    bos.close();
                }
                Log.d("CameraFragment", "图片保存好了");
            } catch (IOException e) {
                // An IOException is only printed, so a failed save leaves no file and is not
                // reported to the caller.
                e.printStackTrace();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.dis_camera_layout, container, false);

        return view;
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return null;
    }
}
