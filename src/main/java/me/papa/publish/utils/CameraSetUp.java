/*
 * Ties the camera's lifecycle to the preview surface. setUpCamera opens the back camera and turns
 * its display 90 degrees, while the surface callbacks set surfaceReady. startPreview runs only
 * when the camera is open, the surface exists and no preview is running, so whichever of
 * setUpCamera or surfaceCreated comes last starts the preview. The previewing and takingPhoto
 * flags stop double starts and overlapping captures, and closeCamera releases everything. A
 * captured JPEG is saved to a file and passed to deliverPhoto, which a subclass may override to
 * report it through another listener.
 */
package me.papa.publish.utils;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import me.papa.AppContext;
import me.papa.R;
import me.papa.fragment.BaseFragment;
import me.papa.model.LocalImageInfo;
import me.papa.utils.CameraUtil;
import me.papa.utils.FileUtils;
import me.papa.utils.Log;

/**
 * Runs the back camera inside a page: the preview in the page's camera_preview surface, a top bar
 * (camera_top_layout) with back and flash buttons, and taking a photo, which is written as a JPEG
 * and handed to the listener.
 */
public class CameraSetUp implements SurfaceHolder.Callback {
    private static final String TAG = "CameraSetUp";

    public interface CameraTakePhotoListener {
        void onPhotoTaken(LocalImageInfo photo);
    }

    protected final BaseFragment fragment;
    private final SurfaceView previewView;
    private final View topView;
    private final ImageView flashView;
    private final View backView;
    private CameraTakePhotoListener listener;
    private Camera camera;
    /**
     * Set only by the surface callbacks; the preview cannot start before the holder's surface
     * exists.
     */
    private boolean surfaceReady;
    /**
     * True between a successful startPreview and stopPreview or a taken picture; takePhoto
     * requires it.
     */
    private boolean previewing;
    private boolean flashOn;
    private boolean backEnabled = true;
    /**
     * Set from takePicture until its callback or failure, so a second tap cannot start an
     * overlapping capture; closeCamera also clears it.
     */
    private boolean takingPhoto;

    public CameraSetUp(BaseFragment fragment, View rootView) {
        this.fragment = fragment;
        this.previewView = (SurfaceView) rootView.findViewById(R.id.camera_preview);
        this.topView = rootView.findViewById(R.id.camera_top_layout);
        this.flashView = (ImageView) rootView.findViewById(R.id.camera_flash);
        this.backView = rootView.findViewById(R.id.camera_back);
        // Any of these views may be absent from the layout, so each is null-checked and its
        // feature is left out.
        if (previewView != null) {
            previewView.getHolder().addCallback(this);
        }
        if (flashView != null) {
            flashView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is toggled first so that initFlashMode updates the button even when
                    // no camera is open.
                    flashOn = !flashOn;
                    initFlashMode();
                }
            });
        }
        if (backView != null) {
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // disableActionbarBack blocks this button without hiding it; a detached
                    // fragment has no activity to go back in.
                    if (backEnabled && CameraSetUp.this.fragment.getActivity() != null) {
                        CameraSetUp.this.fragment.getActivity().onBackPressed();
                    }
                }
            });
        }
    }

    public void setCameraTakePhotoListener(CameraTakePhotoListener listener) {
        this.listener = listener;
    }

    public boolean hasCameraSetUp() {
        return camera != null;
    }

    /**
     * Opens the camera and starts the preview as soon as the surface is there. A device without
     * a usable camera leaves the page without preview.
     */
    public void setUpCamera() {
        if (camera == null) {
            try {
                // Camera.open throws when the camera is busy or unavailable and returns null when
                // there is no back camera; both cases leave camera null, so hasCameraSetUp reports
                // false.
                camera = Camera.open();
            } catch (RuntimeException e) {
                Log.e(TAG, "open camera failed", e);
                camera = null;
                return;
            }
            if (camera == null) {
                return;
            }
            // Rotates only the on-screen preview for a portrait page; the JPEG bytes delivered
            // later are not rotated by this call.
            camera.setDisplayOrientation(90);
        }
        startPreview();
    }

    private void startPreview() {
        // Both setUpCamera and surfaceCreated call this; the guard lets the later caller start the
        // preview and keeps a running preview from being restarted.
        if (camera == null || !surfaceReady || previewing) {
            return;
        }
        try {
            // If either call fails, previewing stays false, so a later restartPreview tries again.
            camera.setPreviewDisplay(previewView.getHolder());
            camera.startPreview();
            previewing = true;
        } catch (IOException e) {
            Log.e(TAG, "start preview failed", e);
        } catch (RuntimeException e) {
            Log.e(TAG, "start preview failed", e);
        }
    }

    public void restartPreview() {
        if (camera == null) {
            // After closeCamera the camera is null, so restarting reopens it and turns the display
            // again.
            setUpCamera();
        } else {
            startPreview();
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            try {
                camera.stopPreview();
            } catch (RuntimeException e) {
                Log.e(TAG, "stop preview failed", e);
            }
        }
        previewing = false;
    }

    public void closeCamera() {
        if (camera != null) {
            // The preview is stopped before release because a released camera accepts no further
            // calls.
            stopPreview();
            camera.release();
            camera = null;
        }
        takingPhoto = false;
    }

    /**
     * Applies the flash setting of the top bar's button when the camera has a flash.
     */
    public void initFlashMode() {
        if (flashView != null) {
            flashView.setSelected(flashOn);
        }
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            List<String> modes = parameters.getSupportedFlashModes();
            String mode = flashOn ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF;
            // Modes the device lacks are skipped; getSupportedFlashModes returns null on a camera
            // without a flash.
            if (modes != null && modes.contains(mode)) {
                parameters.setFlashMode(mode);
                camera.setParameters(parameters);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "flash mode failed", e);
        }
    }

    /**
     * Keeps the picture in focus while previewing, where the camera can.
     */
    public void initializeFocusTone() {
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            List<String> modes = parameters.getSupportedFocusModes();
            if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "focus mode failed", e);
        }
    }

    /**
     * One photo at a time; the preview stops until the page restarts it.
     */
    public void takePhoto() {
        if (camera == null || !previewing || takingPhoto) {
            return;
        }
        takingPhoto = true;
        try {
            // The preview freezes after a capture, so the callback clears previewing; takePhoto
            // then does nothing until restartPreview starts the preview again.
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    takingPhoto = false;
                    previewing = false;
                    File file = savePhoto(data);
                    if (file != null) {
                        deliverPhoto(new LocalImageInfo(file.getPath()));
                    }
                }
            });
        } catch (RuntimeException e) {
            takingPhoto = false;
            Log.e(TAG, "take picture failed", e);
        }
    }

    private File savePhoto(byte[] data) {
        Context context = AppContext.getContext();
        // When CameraUtil gives no file, the photo goes to a Camera folder in the app's private
        // files, named by the current time in milliseconds plus .jpg.
        File file = CameraUtil.getPhotoOutputMediaFile(context);
        if (file == null) {
            file = new File(new File(context.getFilesDir(), "Camera"), System.currentTimeMillis() + ".jpg");
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // If the folder cannot be made, opening the stream throws FileNotFoundException,
            // caught below as an IOException, and no photo is delivered.
            parent.mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
            out.flush();
            return file;
        } catch (IOException e) {
            Log.e(TAG, "save photo failed", e);
            return null;
        } finally {
            FileUtils.closeSilently(out);
        }
    }

    /**
     * Protected so that a subclass can route the photo to its own listener; with no listener set,
     * the photo is dropped.
     */
    protected void deliverPhoto(LocalImageInfo photo) {
        if (listener != null) {
            listener.onPhotoTaken(photo);
        }
    }

    public void hideCameraTopView() {
        if (topView != null) {
            topView.setVisibility(View.GONE);
        }
    }

    public void showCameraTopView() {
        if (topView != null) {
            topView.setVisibility(View.VISIBLE);
        }
    }

    public void disableActionbarBack() {
        backEnabled = false;
    }

    public void enableActionbarBack() {
        backEnabled = true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // surfaceReady is cleared first, so a setUpCamera call made after this waits for the next
        // surfaceCreated before previewing.
        surfaceReady = false;
        stopPreview();
    }
}
