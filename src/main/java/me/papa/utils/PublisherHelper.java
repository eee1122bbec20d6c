package me.papa.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.io.File;
import java.util.HashSet;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.Preferences;
import me.papa.R;
import me.papa.activity.PublishActivity;
import me.papa.activity.UrlHandlerActivity;
import me.papa.analytics.AnalyticsManager;
import me.papa.enumeration.PublishType;
import me.papa.fragment.BaseFragment;
import me.papa.listener.OnSelectImageResultCallback;
import me.papa.service.CoPublisherFrameFetcher;
import me.papa.service.LocationResourceFetcher;
import me.papa.widget.dialog.PapaDialogBuilder;

/**
 * Drives picking a photo from the camera or gallery, cropping it and opening the publish screen.
 * The static flags imageSource and fromShareAction are shared by every instance for the life of
 * the process.
 */
public class PublisherHelper {

    private File cameraPhotoFile;
    private File galleryPhotoFile;
    private HashSet<String> tags;
    
    private OnSelectImageResultCallback selectImageCallback;
    public static final int REQUEST_TAKE_PHOTO = 11;
    public static final int REQUEST_PICK_FROM_GALLERY = 12;
    public static final int REQUEST_CROP_PHOTO = 13;
    public static final int IMAGE_SOURCE_FROM_CAMERA = 1;
    public static final int IMAGE_SOURCE_FROM_GALLERY = 2;
    public static final String INTENT_EXTRA_IMAGE_SOURCE = "imageSource";
    private static int imageSource;
    private static boolean fromShareAction;
    /**
     * Set to 1 after a camera result and 2 after a gallery result, so the later crop result knows
     * which source it came from.
     */
    private int publishSource;//指1,2
    private boolean fromGbqPage;

    public static boolean imageFromGallery() {
        return imageSource == IMAGE_SOURCE_FROM_GALLERY;
    }

    /**
     * A photo from the gallery was taken elsewhere, so the location templates cached for the
     * current place do not apply to it.
     */
    public static boolean isCacheDisabled() {
        return imageFromGallery();
    }

    public static boolean isFromShareAction() {
        return fromShareAction;
    }

    public static void setFromShareAction(boolean fromShareAction) {
        PublisherHelper.fromShareAction = fromShareAction;
    }

    public PublisherHelper(Bundle savedInstanceState) {
        restoreState(savedInstanceState);
    }
    
    public PublisherHelper(Bundle savedInstanceState, OnSelectImageResultCallback callback) {
        selectImageCallback = callback;
        restoreState(savedInstanceState);
    }

    public File getCurrentTempFile() {
        return imageSource == IMAGE_SOURCE_FROM_CAMERA ? cameraPhotoFile : galleryPhotoFile;
    }

    public HashSet<String> getTags() {
        return tags;
    }

    /**
     * Handles any non-OK result. A cancelled crop records the source as the feed resume source, so
     * handleCancelPublish can reopen the same picker. A cancelled camera shot deletes its temp
     * file.
     */
    private void handlePublishResult(int requestCode, Activity activity) {
        switch (requestCode) {
        case REQUEST_CROP_PHOTO:
            PublishActivity.setSource(publishSource);
            ((PapaApplication) activity.getApplication()).setFeedResumeSourse(PublishActivity.getSource());
            // A share flow ends here. A UrlHandlerActivity host is closed and the static flag is
            // reset, so later publishes are not treated as shares.
            if (fromShareAction) {
                if (activity instanceof UrlHandlerActivity) {
                    activity.finish();
                }
                setFromShareAction(false);
            }
            break;
        case REQUEST_TAKE_PHOTO:
            if (cameraPhotoFile != null && cameraPhotoFile.exists()) {
                cameraPhotoFile.delete();
                CameraUtil.deleteTempCameraFile(cameraPhotoFile);
            }
            break;
        }
    }

    /**
     * Shows the audio-picture hint only once per install: on supporting devices while the saved
     * flag is 0. Only the positive button saves 1 and continues. Dismissing the dialog any other
     * way starts nothing, and the hint appears again next time.
     */
    private void publishWithAudioPicSuggest(final int source, final Activity activity, final Fragment fragment) {
        if (DeviceUtils.isSupportAudioPic() && Preferences.getInstance().getAudioPicSuggest() == 0) {
            new PapaDialogBuilder(activity != null ? activity : fragment.getActivity())
                    .setTitle(R.string.audio_pic_dialog_title)
                    .setMessage(R.string.audio_pic_dialog_message)
                    .setPositiveButton(R.string.i_know, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Preferences.getInstance().saveAudioPicSuggest(1);
                            startPublishSource(source, activity, fragment);
                        }
                    }).create().show();
        } else {
            startPublishSource(source, activity, fragment);
        }
    }

    private void startTextTemplatePublish(Activity activity) {
        AnalyticsManager.getAnalyticsLogger().logEvent("c_dialog_to_addtext");
        Bundle extra = new Bundle();
        extra.putBoolean("me.papa.activity.TO_ADDTEXT", true);
        extra.putBoolean("FROM_PACAMERA", true);
        extra.putInt("me.papa.activity.PublisherActivity.INTENT_EXTRA_PUBLISH_TYPE", PublishType.TextTemplate.getValue());
        Intent intent = new Intent();
        intent.putExtras(extra);
        PublishActivity.show(activity, intent,0);
    }

    private void startCameraPublish(Activity activity, Fragment fragment) {
        //Service相关
        CoPublisherFrameFetcher.startService();
        LocationResourceFetcher.startService(100);
        LocationResourceFetcher.startService(101);
        
        
        // The in-app camera needs API 9 or later and a preference that defaults to on. Otherwise
        // the three-item chooser is shown instead.
        if (Preferences.getInstance().getBoolean("USE_PAPACAMERA", true) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            Bundle args = new Bundle();
            args.putBoolean("me.papa.activity.ARGUMENT_EXTRA_ANIMATION_UP", true);
            args.putInt("me.papa.activity.PublisherActivity.INTENT_EXTRA_PUBLISH_TYPE", PublishType.Camera.getValue());
            // Pending tags travel with the publish intent so the submit screen can prefill them.
            if (tags != null) {
                args.putSerializable("PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_TAGS", tags);
            }
            Intent intent = new Intent();
            intent.putExtras(args);
            PublishActivity.show(activity == null ? fragment.getActivity() : activity, intent, 0);
        } else {
            showCaptureDialogWithTextPic(activity, fragment);
        }
    }

    public void handleCancelPublish(Activity activity) {
        resumePendingSource(activity, null);
    }

    public void handleCancelPublish(Fragment fragment) {
        resumePendingSource(null, fragment);
    }

    /**
     * Take and pick results go on to cropping. Only the crop result opens PublishActivity, or with
     * a selectImageCallback, only hands back the image URI and publishes nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {
        if (Activity.RESULT_OK != resultCode) {
            handlePublishResult(requestCode, activity);
        } else {
            switch (requestCode) {
            case REQUEST_TAKE_PHOTO:
                CameraUtil.handleActivityResult(activity, data, cameraPhotoFile, REQUEST_CROP_PHOTO);
                publishSource = 1;
                break;
            case REQUEST_PICK_FROM_GALLERY:
                GalleryUtil.handleActivityResult(activity, data, galleryPhotoFile, REQUEST_CROP_PHOTO);
                publishSource = 2;
                break;
            case REQUEST_CROP_PHOTO:
                if (selectImageCallback != null) {
                    // The cropped image's location is read from the result intent's action string.
                    Uri uri = Uri.parse(data.getAction());
                    selectImageCallback.onResult(null, uri);
                } else {
                    if (tags != null) {
                        data.putExtra("PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_TAGS", tags);
                    }
                    data.putExtra("extra_key_is_from_gbq", fromGbqPage);
                    PublishActivity.show(activity, data, publishSource);
                    if (fromShareAction) {
                        if (activity instanceof UrlHandlerActivity) {
                            activity.finish();
                        }
                        setFromShareAction(false);
                    }
                }
                break;
            }
        }
    }

    /**
     * Returns true only for an OK result with one of the three request codes. Cancelled results
     * are still handled but return false.
     */
    public boolean onFragmentResult(int requestCode, int resultCode, Intent data, Fragment fragment) {
        boolean result = false;

        if (Activity.RESULT_OK != resultCode) {
            handlePublishResult(requestCode, fragment.getActivity());
        } else {
            result = true;

            switch (requestCode) {
            case REQUEST_TAKE_PHOTO:
                CameraUtil.handleFragmentResult(fragment, data, cameraPhotoFile, REQUEST_CROP_PHOTO);
                publishSource = 1;
                break;
            case REQUEST_PICK_FROM_GALLERY:
                GalleryUtil.handleFragmentResult(fragment, data, galleryPhotoFile, REQUEST_CROP_PHOTO);
                publishSource = 2;
                break;
            case REQUEST_CROP_PHOTO:
                if (selectImageCallback != null) {
                    selectImageCallback.onResult(null, Uri.parse(data.getAction()));
                    break;
                }
                if (tags != null) {
                    data.putExtra("PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_TAGS", tags);
                }
                data.putExtra("extra_key_is_from_gbq", fromGbqPage);
                PublishActivity.show(fragment.getActivity(), data, publishSource);
                if (fromShareAction) {
                    if (fragment.getActivity() instanceof UrlHandlerActivity) {
                        fragment.getActivity().finish();
                    }
                    setFromShareAction(false);
                }
                break;
            default:
                result = false;
                break;
            }
        }

        return result;
    }

    public void onSaveInstanceState(Bundle outState) {
        if (cameraPhotoFile != null) {
            outState.putString("publisherTempCameraPhotoFile", cameraPhotoFile.getPath());
        }
        if (galleryPhotoFile != null) {
            outState.putString("publisherTempGalleryPhotoFile", galleryPhotoFile.getPath());
        }
        // 0 means no source was chosen. It is not saved, and restoreState ignores 0 as well, so
        // the two stay consistent.
        if (imageSource > 0) {
            outState.putInt("imageSource", imageSource);
        }
        outState.putInt("publisherPublishSource", publishSource);
        // Keys here must match the ones read back in restoreState.
        if (!CollectionUtils.isEmpty(tags)) {
            outState.putSerializable("publisherTags", tags);
        }
    }

    public void setFromGbqPage(boolean flag) {
        fromGbqPage = flag;
    }

    /**
     * A screen that only picks an image gets it back here instead of a publish.
     */
    public void setCallback(OnSelectImageResultCallback callback) {
        selectImageCallback = callback;
    }

    /**
     * Opens the camera (REQUEST_TAKE_PHOTO) or the gallery (REQUEST_PICK_FROM_GALLERY).
     */
    public void show(int source, Activity activity, Fragment fragment) {
        startPublishSource(source, activity, fragment);
    }

    public void setTags(HashSet<String> tags) {
        this.tags = tags;
    }

    public void showAudioPicSupport(final Activity activity, final Fragment fragment) {
        publishWithAudioPicSuggest(REQUEST_PICK_FROM_GALLERY, activity, fragment);
    }

    public void showCaptureDialog(final Activity activity, final Fragment fragment) {
        new PapaDialogBuilder(activity != null ? activity : fragment.getActivity())
                .setIconItems(PapaDialogBuilder.choosePicItem(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Item positions must match the order of
                        // PapaDialogBuilder.choosePicItem(): 0 is camera, 1 is gallery. The camera
                        // skips the audio-picture hint.
                        switch (which) {
                        case 0:
                            startPublishSource(REQUEST_TAKE_PHOTO, activity, fragment);
                            break;
                        case 1:
                            publishWithAudioPicSuggest(REQUEST_PICK_FROM_GALLERY, activity, fragment);
                            break;
                        }
                    }
                }).create().show();
    }

    public void showCaptureDialogWithTextPic(final Activity activity, final Fragment fragment) {
        new PapaDialogBuilder(activity != null ? activity : fragment.getActivity())
                .setIconItems(PapaDialogBuilder.choosePublisherPicItem(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Same as showCaptureDialog, plus position 2 for a text template.
                        switch (which) {
                        case 0:
                            startPublishSource(REQUEST_TAKE_PHOTO, activity, fragment);
                            break;
                        case 1:
                            publishWithAudioPicSuggest(REQUEST_PICK_FROM_GALLERY, activity, fragment);
                            break;
                        case 2:
                            startTextTemplatePublish(activity != null ? activity : fragment.getActivity());
                            break;
                        }
                    }
                }).create().show();
    }

    public void showMenu(Activity activity) {
        startCameraPublish(activity, null);
    }

    public void showMenu(Fragment fragment) {
        startCameraPublish(null, fragment);
    }

    /**
     * When both are given, the activity is used. Any fragment used here must be a BaseFragment
     * because of the analytics cast.
     */
    private void startPublishSource(int source, Activity activity, Fragment fragment) {
        File photoFile = null;
        switch (source) {
        case REQUEST_TAKE_PHOTO:
            // The source is recorded before the file is created. If no camera output file can be
            // made, nothing is launched, but imageSource still reads as camera.
            imageSource = IMAGE_SOURCE_FROM_CAMERA;
            photoFile = CameraUtil.getPhotoOutputMediaFile(AppContext.getContext());
            cameraPhotoFile = photoFile;
            if (cameraPhotoFile != null) {
                if (activity != null) {
                    CameraUtil.show(activity, source, photoFile);
                    AnalyticsManager.getAnalyticsLogger().logEvent(
                            activity.getClass().getSimpleName() + "_" + "c_takepicture");
                } else {
                    CameraUtil.show(fragment, source, photoFile);
                    AnalyticsManager.getAnalyticsLogger().logOnClick((BaseFragment) fragment,
                            "c_takepicture");
                }
            }
            break;
        case REQUEST_PICK_FROM_GALLERY:
            imageSource = IMAGE_SOURCE_FROM_GALLERY;
            photoFile = FileUtils.generateTempImageFile(AppContext.getContext());
            galleryPhotoFile = photoFile;
            if (activity != null) {
                GalleryUtil.show(activity, source, photoFile);
                AnalyticsManager.getAnalyticsLogger().logEvent(
                        activity.getClass().getSimpleName() + "_" + "c_photogallery");
            } else {
                GalleryUtil.show(fragment, source, photoFile);
                AnalyticsManager.getAnalyticsLogger().logOnClick((BaseFragment) fragment,
                        "c_photogallery");
            }
            break;
        }
    }

    /**
     * Reopens the picker that was cancelled during cropping, with 1 for camera and 2 for gallery.
     * The source is reset to 0, so this happens only once per cancel.
     */
    private void resumePendingSource(Activity activity, Fragment fragment) {
        if (((PapaApplication) AppContext.getContext().getApplicationContext()).getFeedResumeSourse() == 1) {
            startPublishSource(REQUEST_TAKE_PHOTO, activity, fragment);
            ((PapaApplication) AppContext.getContext().getApplicationContext()).setFeedResumeSourse(0);
        } else if (((PapaApplication) AppContext.getContext().getApplicationContext()).getFeedResumeSourse() == 2) {
            startPublishSource(REQUEST_PICK_FROM_GALLERY, activity, fragment);
            ((PapaApplication) AppContext.getContext().getApplicationContext()).setFeedResumeSourse(0);
        }
    }

    private void restoreState(Bundle savedInstanceState) {
        if (null != savedInstanceState) {
            String path = savedInstanceState.getString("publisherTempCameraPhotoFile");
            if (path != null) {
                cameraPhotoFile = new File(path);
            }
            path = savedInstanceState.getString("publisherTempGalleryPhotoFile");
            if (path != null) {
                galleryPhotoFile = new File(path);
            }
            int savedImageSource = savedInstanceState.getInt("imageSource");
            if (savedImageSource > 0) {
                imageSource = savedImageSource;
            }
            publishSource = savedInstanceState.getInt("publisherPublishSource", publishSource);

            // Saved tags replace the current ones only when non-empty. A missing or empty entry
            // keeps tags unchanged.
            HashSet<String> savedTags = (HashSet<String>) savedInstanceState.getSerializable("publisherTags");
            if (!CollectionUtils.isEmpty(savedTags)) {
                tags = savedTags;
            }
        }
    }
}
