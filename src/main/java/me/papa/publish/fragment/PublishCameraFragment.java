/*
 * Runs the camera screen of the publish flow. A CameraSetUp is wired over the inflated layout and
 * capture taps go to it. When it calls back with the photo, the image's path goes back to the
 * calling activity as RESULT_OK and the activity finishes. CameraSetUp is created in onCreateView,
 * and onClick, onPause and onResume all use it afterwards, so that order must hold. A HOME key
 * press, a handled publisher result for request code 13 and the co-publish action also finish the
 * hosting activity.
 */
package me.papa.publish.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.papa.PapaApplication;
import me.papa.R;
import me.papa.Variables;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.activity.CoPublishActivity;
import me.papa.activity.PublishActivity;
import me.papa.fragment.BaseFragment;
import me.papa.listener.OnInterceptKeyListener;
import me.papa.model.LocalImageInfo;
import me.papa.publish.utils.CameraSetUp;
import me.papa.utils.Utils;
import me.papa.utils.ViewUtils;

public class PublishCameraFragment extends BaseFragment implements OnInterceptKeyListener,
        CameraSetUp.CameraTakePhotoListener {

    private View capturePhotoButton;
    private View coPublishButton;

    private ViewGroup rootView;
    private ViewGroup layout2Container;
    /**
     * Created in onCreateView and used without null checks by onClick, onPause and onResume, so
     * those calls depend on the view having been created first.
     */
    private CameraSetUp cameraSetUp;

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new StandardActionBar();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_publish_camera;
    }

    @Override
    public boolean isEnableAnalytics() {
        return true;
    }

    /**
     * Reacts only to a key-down of HOME, by finishing the activity. It returns false for every
     * event, so no key is reported as intercepted.
     */
    @Override
    public boolean isInterceptKey(KeyEvent event) {
        if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_HOME: {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return false;
    }

    @Override
    protected boolean needPublisher() {
        return true;
    }

    @Override
    public void onActionbarBackPressed() {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    /**
     * Acts only when the publisher helper reports it handled the result. For request code 13 it
     * resets both the publish source and the application's feed-resume source to -1 before
     * finishing. Every other handled code is ignored here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (needPublisher()) {
            boolean isProcessed = getPublisherHelper().onFragmentResult(requestCode, resultCode, data, this);
            if (isProcessed) {
                switch (requestCode) {
                    case 13:
                        PublishActivity.setSource(-1);
                        ((PapaApplication) getActivity().getApplication()).setFeedResumeSourse(-1);
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.capture_photo:
                cameraSetUp.takePhoto();
                break;
            case R.id.co_publish:
                openCoPublish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recorded on each creation: GPU image processing is marked usable only when both GL 2.0
        // checks pass.
        Variables.setSupportGPUImage(Utils.checkGL20Support() && Utils.supportsOpenGLES2());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so no layout params come from the container. The co-publish
        // button starts hidden.
        rootView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(getLayoutResource(), null);
        layout2Container = (ViewGroup) rootView.findViewById(R.id.layout2);
        layout2Container.setVisibility(View.VISIBLE);
        coPublishButton = rootView.findViewById(R.id.co_publish);
        coPublishButton.setVisibility(View.GONE);
        coPublishButton.setOnClickListener(this);
        // True when the screen height is smaller than the frame, permission and co-publish heights
        // plus the screen width. In that case the co-publish button gets the smaller padding.
        boolean isLargeScreen = PapaApplication.getScreenHeight() < ViewUtils
                .getDimenPx(R.dimen.frame_large_height)
                + ViewUtils.getDimenPx(R.dimen.permission_layout_height)
                + ViewUtils.getDimenPx(R.dimen.co_publish_operation_height_large)
                + PapaApplication.getScreenWidth();

        if (isLargeScreen) {
            int paddingSmall = ViewUtils.getDimenPx(R.dimen.normal_small_margin);
            coPublishButton.setPadding(paddingSmall, paddingSmall, paddingSmall, paddingSmall);
        }
        // The camera is set up before the capture button gets its listener, so a capture tap
        // cannot arrive before cameraSetUp exists.
        cameraSetUp = new CameraSetUp(this, rootView);
        cameraSetUp.setCameraTakePhotoListener(this);
        cameraSetUp.setUpCamera();
        super.onCreateView(inflater, container, savedInstanceState);
        capturePhotoButton = (View) rootView.findViewById(R.id.capture_photo);
        capturePhotoButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The preview is stopped before the camera is closed. A later onResume brings the preview
        // back through restartPreview.
        cameraSetUp.stopPreview();
        cameraSetUp.closeCamera();
    }

    @Override
    public void onPhotoTaken(final LocalImageInfo photo) {
        if (getActivity() != null) {
            Bundle bundle = new Bundle();
            // The captured file's path is returned under PublishPickImageFragment's image-path
            // key.
            bundle.putString(PublishPickImageFragment.ARGUMENTS_EXTRA_IMAGE_PATH, photo.getImageFile().getPath());
            Intent intent = new Intent();
            intent.putExtras(bundle);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume the preview comes from setUpCamera in onCreateView. Later resumes
        // follow an onPause that closed the camera, so the preview is restarted. Flash mode and
        // focus are reinitialised on every resume.
        if (!isFirstCreated()) {
            cameraSetUp.restartPreview();
        }
        cameraSetUp.initFlashMode();
        cameraSetUp.initializeFocusTone();
    }

    /**
     * 同拍
     */
    private void openCoPublish() {
        // Forwards this activity's own intent to CoPublishActivity and then finishes, so the
        // co-publish screen replaces this one with the same extras.
        Activity activity = getActivity();
        CoPublishActivity.show(activity, activity.getIntent());
        activity.finish();
    }

}
