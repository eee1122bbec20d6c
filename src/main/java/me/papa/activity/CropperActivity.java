/*
 * Lets the user crop the image named by the intent's data URI and writes the result to the URI
 * given in MediaStore.EXTRA_OUTPUT. onCreate reads the crop options from the extras, then
 * LoadImageTask decodes a screen-sized sample in the background, reads EXIF data and location, and
 * hands the image to the CropperView. Tapping OK crops through the view, scales to outputX by
 * outputY, and SaveImageTask compresses the result to the output URI. It sets the result, with
 * coordinates when both are known, then recycles the bitmaps and finishes. The latitude and
 * longitude fields link the load path to the save path.
 */
package me.papa.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.InputStream;
import java.io.OutputStream;

import me.papa.PapaApplication;
import me.papa.R;
import me.papa.Variables;
import me.papa.analytics.AnalyticsManager;
import me.papa.cropper.CropperView;
import me.papa.cropper.util.CropUtil;
import me.papa.cropper.util.CropperImageInfo;
import me.papa.cropper.util.CropperViewTouchEvent;
import me.papa.fragment.LoadingDialogFragment;
import me.papa.model.Exif;
import me.papa.task.BaseAsyncTask;
import me.papa.utils.ExifUtils;
import me.papa.utils.FileUtils;
import me.papa.utils.LibwebpUtil;
import me.papa.utils.Log;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;

/**
 * Simple image cropping-activity utilizing {@link CropperView}.
 */
public class CropperActivity extends FragmentActivity implements View.OnClickListener,
        CropperViewTouchEvent {

    /**
     * Result extra keys; writeLocationToBundle puts both or neither.
     */
    public static final String EXTRAS_LONGITUDE = "EXTRAS_LONGITUDE";
    public static final String EXTRAS_LATITUDE = "EXTRAS_LATITUDE";

    private CropperView cropperView;

    private ImageView overlayView;
    private ImageView transparentPlaceView;

    private Button cancelButton;
    private Button okButton;

    private SaveImageTask saveTask;
    private LoadImageTask loadTask;

    /**
     * Replaced by the aspectX/aspectY extras (0 when missing) and carried across instance-state
     * save and restore.
     */
    private int aspectX = 10;
    private int aspectY = 10;

    /** 裁剪输出的宽高  */
    private int outputWidth;
    private int outputHeight;

    /**
     * Boxed so that null means unknown; filled during loading by readLocation and read during
     * saving by writeLocationToBundle.
     */
    private Double latitude;
    private Double longitude;

    /**
     * Replaced by the "outputFormat" extra; that string must name a Bitmap.CompressFormat constant
     * or valueOf throws.
     */
    private Bitmap.CompressFormat outputFormat = LibwebpUtil.getDefaultFormat();

    private Uri sourceUri;
    private Uri outputUri;
    private ContentResolver contentResolver;

    /**
     * Created on the UI thread, so runnables posted from the worker threads (toasts, bitmap
     * recycling) run there.
     */
    final Handler handler = new Handler();

    /**
     * Produced by cropAndSave, written out by SaveImageTask, recycled once saving completes.
     */
    private Bitmap croppedBitmap;
    CropperImageInfo imageInfo;

    private boolean fullImage = false;

    /**
     * Parses an EXIF rational triple of degrees, minutes and seconds. Example:
     * "40/1,30/1,3600/100" gives 40 + 30/60 + 36/3600 = 40.51. Null or empty input returns null. A
     * part without "/" or a non-numeric value throws, and readLocation catches that.
     */
    private Double parseGpsCoordinate(String value) {
        Double coordinate = null;
        if (!TextUtils.isEmpty(value)) {
            String[] coord = value.split(",", 3);

            String[] sec = coord[0].split("/", 2);
            Double numerator = Double.valueOf(sec[0]);
            Double denominator = Double.valueOf(sec[1]);
            coordinate = numerator / denominator;
            sec = coord[1].split("/", 2);
            numerator = Double.valueOf(sec[0]);
            denominator = Double.valueOf(sec[1]);
            coordinate += numerator / denominator / 60;
            sec = coord[2].split("/", 2);
            numerator = Double.valueOf(sec[0]);
            denominator = Double.valueOf(sec[1]);
            coordinate += numerator / denominator / 3600;
        }
        return coordinate;
    }


    /**
     * Opens the source twice: once to read only the bounds, then to decode a sampled bitmap. It
     * returns null if the failure comes before info is built, or a partly filled info (for example
     * no EXIF, or a null bitmap) if it comes later; onLoadResult checks for both.
     */
    private CropperImageInfo loadImageInfo(Uri source) {
        InputStream inputStream = null;
        CropperImageInfo info = null;
        try {
            inputStream = contentResolver.openInputStream(source);
            Bitmap bitmap;

            BitmapFactory.Options options;
            int screenW = PapaApplication.getScreenWidth();
            int screenH = PapaApplication.getScreenHeight();
            //解码bitmap大小,防止OOM
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(inputStream, null, options);

            int width = options.outWidth;
            int height = options.outHeight;
            // Example: a 4000x3000 image on a 1080x1920 screen gives max(3.70, 1.56), truncated to
            // inSampleSize 3, which the decoder may round down to a power of two.
            if (height > screenH || width > screenW) {
                options.inSampleSize =
                        (int)Math.max((((float)width) / screenW), (((float)height) / screenH));
            }
            options.inJustDecodeBounds = false;

            // The bounds pass used up the stream, so it is closed and a fresh one is opened for
            // the real decode.
            FileUtils.closeSilently(inputStream);
            inputStream = contentResolver.openInputStream(source);
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            info = new CropperImageInfo();

            info.setBitmap(bitmap);
            info.setHeight(bitmap.getHeight());
            info.setWidth(bitmap.getWidth());

            // ExifInterface needs a file path, so the path resolved by FileUtils is preferred and
            // the raw URI path is the fallback.
            final String path =
                    TextUtils.isEmpty(FileUtils.getImagePath(source)) ?
                            source.getPath() : FileUtils.getImagePath(source);

            ExifInterface exif = new ExifInterface(path);

            // Location is read here on the load thread, well before the save path reads the
            // fields.
            readLocation(source, exif);

            info.setExif(exif);

            return info;
        } catch (Exception e) {
            e.printStackTrace();
            return info;
        } finally {
            FileUtils.closeSilently(inputStream);
        }
    }

    private class LoadImageTask extends BaseAsyncTask {

        /**
         * Runs on the background thread.
         */
        protected CropperImageInfo loadImage(Void... params) {
            return loadImageInfo(sourceUri);
        }

        /**
         * A null result or a missing bitmap shows a toast and finishes without setting a result.
         */
        protected void onLoadResult(CropperImageInfo result) {
            super.onPostExecute(result);
            LoadingDialogFragment.dismissLoading(getSupportFragmentManager(), "CropperActivity");
            if (result == null || result.getBitmap() == null) {
                Toaster.toastShort(R.string.crop_fetch_bitmap);
                finish();
                return;
            }

            cropperView.setImageBitmap(result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // BaseAsyncTask works with raw Objects, so this and onPostExecute only cast and
            // forward to the typed methods.
            return loadImage((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onLoadResult((CropperImageInfo) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Pressing back on the loading dialog cancels the load, clears the task reference and
            // finishes with RESULT_CANCELED.
            LoadingDialogFragment.newInstance(R.string.fetch_crop_image).setLoadingBackListener(new LoadingDialogFragment.LoadingBackListener() {
                @Override
                public void onClick() {
                    try {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                        }
                        CropperActivity.this.setResult(RESULT_CANCELED);
                        CropperActivity.this.finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).showLoading(getSupportFragmentManager(), "CropperActivity");
        }
    }

    class SaveImageTask extends BaseAsyncTask {

        protected Void saveImage(Void... params) {
            if (CropperActivity.this.sourceUri != null
                    && !TextUtils.isEmpty(CropperActivity.this.sourceUri.getPath())) {
                String filePath = CropperActivity.this.sourceUri.getPath();
            }
            // Runs on the worker thread; saveBitmap sets the activity result itself, success or
            // failure.
            saveBitmap(croppedBitmap);
            return null;
        }

        protected void onSaveComplete(Void result) {
            super.onPostExecute(result);
            LoadingDialogFragment.dismissLoading(getSupportFragmentManager(), "CropperActivity");
            // Recycling is posted, so it runs after this callback, once finish() below has been
            // requested and the view no longer needs the bitmaps.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (imageInfo != null && imageInfo.getBitmap() != null
                            && !imageInfo.getBitmap().isRecycled()) {
                        imageInfo.getBitmap().recycle();
                    }
                    if (croppedBitmap != null
                            && !croppedBitmap.isRecycled()) {
                        croppedBitmap.recycle();
                    }
                }
            });
            finish();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return saveImage((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onSaveComplete((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This dialog gets no back listener, unlike the load dialog.
            LoadingDialogFragment.newInstance(R.string.handling).showLoading(getSupportFragmentManager(), "CropperActivity");
        }
    }

    private void setupListeners() {
        // Cancel finishes with RESULT_CANCELED. OK records GL support, crops and saves, then logs
        // an analytics event.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the GPU-image support check in the global Variables before any cropping
                // starts.
                Variables.setSupportGPUImage(Utils.checkGL20Support() && Utils.supportsOpenGLES2());
                cropAndSave();
                AnalyticsManager.getAnalyticsLogger().logEvent("c_crop_done_CropperActivity");
            }
        });
    }

    private void saveBitmap(Bitmap bitmap) {
        OutputStream outputStream = null;
        try {
            // This check only posts a toast; the write below is still attempted.
            if (1024 * 8 > FileUtils.getStorageAvailableSize()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toaster.toastShort(R.string.no_space);
                    }
                });

            }
            outputStream = contentResolver.openOutputStream(outputUri);
            if (outputStream != null) {
                bitmap.compress(outputFormat, 100, outputStream);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("CropperActivity", "Cannot open file: " + outputUri, e);
            // Any exception while opening or compressing leaves RESULT_CANCELED and skips the
            // location extras.
            setResult(RESULT_CANCELED);
            return;
        } finally {
            FileUtils.closeSilently(outputStream);
        }
        Bundle extras = new Bundle();
        writeLocationToBundle(extras);
        // The result intent's action is the output URI string, and the coordinates are added as
        // extras when both are known.
        setResult(RESULT_OK, new Intent(outputUri.toString()).putExtras(extras));
    }

    /**
     * Tries the media store's latitude/longitude columns first. If either is still missing, both
     * are parsed again from EXIF and negated unless the reference is N or E. Example: latitude
     * 33.5 with ref "S" becomes -33.5. Errors are only logged, which leaves the fields as they
     * were.
     */
    private void readLocation(Uri source, ExifInterface exif) {
        try {
            String[] projection = new String[]{
                    "latitude",
                    "longitude"
            };
            Cursor cursor = contentResolver.query(source, projection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    if(!cursor.isNull(0)) {
                        latitude = Double.valueOf(cursor.getDouble(0));
                    }
                    if(!cursor.isNull(1)) {
                        longitude = Double.valueOf(cursor.getDouble(1));
                    }
                }
                cursor.close();
            }

            if(latitude == null || longitude == null) {
                Exif exifInfo = ExifUtils.getExif(exif);
                if(exifInfo != null) {
                    latitude = parseGpsCoordinate(exifInfo.latitude);
                    if(latitude != null && !StringUtils.equalsIgnoreCase(exifInfo.latitudeRef, "N")) {
                        latitude = 0 - latitude;
                    }
                    longitude = parseGpsCoordinate(exifInfo.longitude);
                    if(longitude != null && !StringUtils.equalsIgnoreCase(exifInfo.longitudeRef, "E")) {
                        longitude = 0 - longitude;
                    }
                }
            }

        } catch (Exception e) {
            Log.e("CropperActivity", "Exception caught getting location data", e);
        }
    }

    private void writeLocationToBundle(Bundle extras) {
        if(latitude != null && longitude != null) {
            extras.putDouble(EXTRAS_LATITUDE, latitude.doubleValue());
            extras.putDouble(EXTRAS_LONGITUDE, longitude.doubleValue());
        }
    }

    private void cropAndSave() {
        // Takes the crop from the view, then passes an identity matrix and the requested output
        // size to CropUtil.transform.
        croppedBitmap = cropperView.getCroppedImage();
        Matrix matrix = new Matrix();
        croppedBitmap = CropUtil.transform(matrix, croppedBitmap,
                outputWidth, outputHeight, true, true);

        // A new save starts only when none exists or the previous one has finished, so repeated OK
        // taps cannot queue overlapping saves.
        if (saveTask == null || saveTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            saveTask = new SaveImageTask();
            saveTask.originalExecute(new Void[0]);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.transparent_place:
                // Toggles full-image mode on the view and mirrors it in the button's selected
                // state.
                fullImage = !fullImage;
                cropperView.setFullImageAction(fullImage);
                if (fullImage) {
                    transparentPlaceView.setSelected(true);
                } else {
                    transparentPlaceView.setSelected(false);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content must be set before the findViewById calls below.
        setContentView(R.layout.cropper_new_activity);

        overlayView = (ImageView) findViewById(R.id.crop_overlay_view);
        // Makes the overlay a square whose side is the screen width.
        overlayView.getLayoutParams().height = PapaApplication.getScreenWidth();
        overlayView.getLayoutParams().width = PapaApplication.getScreenWidth();
        transparentPlaceView = (ImageView) findViewById(R.id.transparent_place);
        transparentPlaceView.setOnClickListener(this);
        cropperView = (CropperView) findViewById(R.id.cropper);
        cropperView.setCropperViewTouchEvent(this);
        cancelButton = (Button) findViewById(R.id.cancel);
        okButton = (Button) findViewById(R.id.ok);

        contentResolver = getContentResolver();

        Intent intent = getIntent();

        Bundle extras = intent.getExtras();

        sourceUri = intent.getData();

        // With no source URI the activity finishes at once; listeners and the load task are never
        // set up.
        if (sourceUri == null) {
            Toaster.toastShort(R.string.crop_uri_null);
            finish();
            return;
        } else {
            if (extras != null) {
                if (extras.containsKey(MediaStore.EXTRA_OUTPUT)) {
                    outputUri = (Uri) extras.getParcelable(MediaStore.EXTRA_OUTPUT);
                }

                String outputFormatString = extras.getString("outputFormat");
                if (!TextUtils.isEmpty(outputFormatString)) {
                    outputFormat = Bitmap.CompressFormat.valueOf(outputFormatString);
                }

                // Missing int extras read as 0, so absent outputX/outputY reach the transform as
                // 0.
                aspectX = extras.getInt("aspectX");
                aspectY = extras.getInt("aspectY");
                outputWidth = extras.getInt("outputX");
                outputHeight = extras.getInt("outputY");
            }

            setupListeners();

            // Guards against starting a second load while one is pending.
            if (loadTask == null || loadTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                loadTask = new LoadImageTask();
                loadTask.originalExecute(new Void[0]);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // onRestoreInstanceState runs after onCreate, so these saved values replace the ones just
        // read from the intent.
        aspectX = savedInstanceState.getInt("ASPECT_RATIO_X");
        aspectY = savedInstanceState.getInt("ASPECT_RATIO_Y");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("ASPECT_RATIO_X", aspectX);
        outState.putInt("ASPECT_RATIO_Y", aspectY);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session spans onStart to onStop.
        AnalyticsManager.getAnalyticsLogger().onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsManager.getAnalyticsLogger().onEndSession(this);
    }

    @Override
    public void onTouchEventDown() {
        // Disables all three buttons while a touch is in progress on the cropper; onTouchEventUp
        // enables them again.
        transparentPlaceView.setEnabled(Boolean.FALSE);
        cancelButton.setEnabled(Boolean.FALSE);
        okButton.setEnabled(Boolean.FALSE);
    }

    @Override
    public void onTouchEventUp() {
        transparentPlaceView.setEnabled(Boolean.TRUE);
        cancelButton.setEnabled(Boolean.TRUE);
        okButton.setEnabled(Boolean.TRUE);
    }
}
