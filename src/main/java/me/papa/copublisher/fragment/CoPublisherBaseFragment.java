/*
 * Runs a two-step screen that puts one photo into a frame slot, pairs it with a voice recording,
 * and then renders the framed photo to a bitmap and saves it. In the first step the photo comes
 * from the in-app camera panel (onPhotoToken), the system camera or the gallery (crop results in
 * onActivityResult). In the second step the record button drives a RecordTouchListener, whose
 * callbacks post UI updates through handler and keep recordInfo current. recordInfo and
 * localImageInfo are the shared state: hasRecordAndPhoto gates the "done" label and submitPublish.
 * Playback callbacks post wake-lock runnables that toggle wakeLocked, and many empty protected
 * hooks are left for subclasses to fill.
 */
package me.papa.copublisher.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.Preferences;
import me.papa.R;
import me.papa.activity.CopublisherDiscoveryActivity;
import me.papa.analytics.AnalyticsManager;
import me.papa.controller.MediaController;
import me.papa.audio.controller.WavPlayController;
import me.papa.copublisher.widget.PhotoFramesLayout;
import me.papa.fragment.BaseFragment;
import me.papa.fragment.LoadingDialogFragment;
import me.papa.listener.AudioProcessListener;
import me.papa.listener.OnInterceptKeyListener;
import me.papa.listener.RecordCallbacks;
import me.papa.listener.RecordTouchListener;
import me.papa.listener.RecordUploadListener;
import me.papa.model.LocalImageInfo;
import me.papa.model.PhotoTemplate;
import me.papa.model.RecordInfo;
import me.papa.publisher.utils.CameraSetUp;
import me.papa.runnable.ProgressRunnable;
import me.papa.service.PhotoTemplateService;
import me.papa.task.SaveImageTask;
import me.papa.utils.CameraUtil;
import me.papa.utils.CollectionUtils;
import me.papa.utils.FileUtils;
import me.papa.utils.GalleryUtil;
import me.papa.utils.Log;
import me.papa.utils.RecordUtil;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;
import me.papa.utils.ViewUtils;
import me.papa.widget.AntiAliasImageView;
import me.papa.widget.dialog.BaseDialog;
import me.papa.widget.dialog.PapaDialogBuilder;
import me.papa.widget.image.PaImageView;

/**
 * photoViews is read here but never assigned in this class. onPhotoToken and switchPhotoSlot index
 * it by photoIndex with no null check, so it must be filled before a photo is chosen.
 * submitPublish likewise expects fakePhotoContainer to hold a child at photoIndex + 1.
 */
public class CoPublisherBaseFragment extends BaseFragment
        implements AudioProcessListener, OnInterceptKeyListener, RecordCallbacks, RecordUploadListener,
                   CameraSetUp.CameraTakePhotoListener, PhotoTemplateService.ConfigureTemplateListener,
                   PaImageView.OnLoadListener {

    /**
     * Set once in onCreate by initScaleType, before onCreateView calls getLayoutResource. Besides
     * picking the layout, it decides whether recordButton is restyled by background (Mini, Small)
     * or by casting it to ImageView (Middle, Large).
     */
    protected ScaleType scaleType;
    /**
     * Slot index into photoViews for the photo being placed; submitPublish reads the
     * fakePhotoContainer child one past it.
     */
    protected int photoIndex;
    /**
     * Created lazily by getTempImageFile and then reused, so the gallery request (12) and its
     * result handling refer to the same file.
     */
    protected File tempImageFile;
    /**
     * Created lazily by getPhotoOutputFile and reused, so the camera request (11) and its result
     * handling refer to the same file.
     */
    protected File photoOutputFile;
    /**
     * Built in initDialogs; its positive button calls exitFragment, and its negative button only
     * dismisses it.
     */
    protected Dialog closeDialog;
    /**
     * Shown from onCreate via initDialogs and hidden by onLoad once photoImage finishes loading.
     */
    protected Dialog loadingDialog;

    protected LocalImageInfo localImageInfo;
    protected RecordInfo recordInfo;
    /**
     * Stays true until a camera path is chosen; while it is true, handleCaptureClick only shows a
     * toast. launchCameraCapture and showCameraPanel clear it.
     */
    protected boolean needsPosition = true;
    protected String inviteCode;
    protected String placeholderText;
    protected String description;
    protected PaImageView cameraAdImage;
    protected TextView adButton;
    /**
     * One instance is reused: onProgress updates its value and posts it, and onPause and
     * onStopPlay remove any pending post.
     */
    protected ProgressRunnable progressRunnable = new ProgressRunnable();

    /**
     * Result of captureViewBitmap; it is null when bitmap allocation ran out of memory.
     */
    protected Bitmap compositeBitmap;
    protected List<ViewGroup> photoViews;

    protected boolean allowCoPublish;
    protected boolean allowRecommend;

    /**
     * True from the moment acquireWakeLockTask runs until a release task runs or onPause clears
     * it; onPause uses it to pause the player only while playback is active.
     */
    protected boolean wakeLocked;

    /**
     * Runs later through handler, so it checks getActivity first; if the fragment is detached by
     * then, the flag and hooks are left untouched.
     */
    private Runnable acquireWakeLockTask = new Runnable() {
        @Override
        public void run() {
            if (getActivity() != null) {
                wakeLocked = true;
                onPlaybackAcquired();
                onAcquireWakeLock();
            }
        }
    };
    /**
     * Differs from releaseWakeLockAfterStopTask only in the hook it calls: onPlaybackReleased
     * here, onPlaybackStopped there.
     */
    private Runnable releaseWakeLockTask = new Runnable() {
        @Override
        public void run() {
            wakeLocked = false;
            onPlaybackReleased();
            onReleaseWakeLock();
        }
    };
    private Runnable releaseWakeLockAfterStopTask = new Runnable() {
        @Override
        public void run() {
            wakeLocked = false;
            onPlaybackStopped();
            onReleaseWakeLock();
        }
    };

    /**
     * Hook called by releaseWakeLockTask, and also by onRecordResume and onRecordLoading, so the
     * start of a recording is reported as released playback too.
     */
    protected void onPlaybackReleased() {
        // empty
    }

    protected void onPlaybackAcquired() {
        // empty
    }

    protected void onPlaybackStopped() {

    }

    // views
    private ViewGroup rootView;
    protected TextView inviteCodeView;
    protected RelativeLayout photoContainer;
    protected PaImageView photoImage;
    protected RelativeLayout fakePhotoContainer;

    private ViewGroup bottomLayout;

    private ViewGroup recordLayout;
    private ViewGroup coPublisherLayout;
    private TextView recordTipText;
    private RecordTouchListener recordTouchListener;

    protected CameraSetUp cameraSetUp;

    protected PhotoFramesLayout photoFramesLayout;

    protected ViewGroup recordInfoLayout;
    protected ViewGroup replayLayoutA;
    protected TextView replayDurationA;
    protected ImageView replayIconA;
    protected SeekBar previewSeekBarA;
    protected ViewGroup replayLayoutB;
    protected TextView replayDurationB;
    protected ImageView replayIconB;
    protected SeekBar previewSeekBarB;

    protected ViewGroup doPreviousLayout;
    protected ImageView capturePhotoButton;
    protected View recordButton;
    protected ViewGroup doNextLayout;
    protected TextView doNextText;

    protected ViewGroup permissionLayout;
    protected ViewGroup allowCoPublishLayout;
    protected ImageView allowCoPublishIcon;
    protected ViewGroup allowRecommendLayout;
    protected ImageView allowRecommendIcon;

    protected ViewGroup adLayout;

    @Override
    public int getLayoutResource() {
        // Mini and Small share the small layout; Large and any unset value fall through to the
        // full layout.
        if (scaleType == ScaleType.Mini || scaleType == ScaleType.Small) {
            return R.layout.fragment_co_publisher_small;
        } else if (scaleType == ScaleType.Middle) {
            return R.layout.fragment_co_publisher_middle;
        } else {
            return R.layout.fragment_co_publisher;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initDialogs shows the loading dialog before any view exists. initScaleType must run here
        // because onCreateView reads scaleType through getLayoutResource. The cap is 90 * 1000 =
        // 90,000 in RecordUtil's duration unit.
        initDialogs();
        initScaleType();
        PhotoTemplateService.takeCanceled();
        RecordUtil.setMaxDuration(90 * 1000);
    }

    /**
     * Compares screen height with the height a layout needs: a square photo as tall as the screen
     * width, plus requireHeight, plus a frame strip and an operation panel. Large needs width +
     * require + frameNormal + opLarge. Otherwise the result is Mini if even width + require +
     * frameSmall + opSmall does not fit, Small if width + require + frameSmall + opLarge does not
     * fit, and Middle otherwise. Example with width 720, require 128, frames 200/120 and panels
     * 300/200: the thresholds are 1348, 1168 and 1268, so a 1280 screen gets Middle and a 1200
     * screen gets Small.
     */
    protected void initScaleType() {
        int requireHeight = ViewUtils.getActionbarHeight() + ViewUtils.getDimenPx(R.dimen.normal_large_margin);
        int frameHeightNormal = ViewUtils.getDimenPx(R.dimen.frame_large_height);
        int frameHeightSmall = ViewUtils.getDimenPx(R.dimen.frame_small_height);

        int operationHeightLarge = ViewUtils.getDimenPx(R.dimen.co_publisher_operation_height_large);
        int operationHeightSmall = ViewUtils.getDimenPx(R.dimen.co_publisher_operation_height_small);

        if (PapaApplication.getScreenHeight() < frameHeightNormal + operationHeightLarge + (PapaApplication.getScreenWidth() + requireHeight)) {
            if (PapaApplication.getScreenHeight() < frameHeightSmall + operationHeightSmall + (PapaApplication.getScreenWidth() + requireHeight)) {
                scaleType = ScaleType.Mini;
            } else if (PapaApplication.getScreenHeight() < requireHeight + PapaApplication.getScreenWidth() + (frameHeightSmall + operationHeightLarge)) {
                scaleType = ScaleType.Small;
            } else {
                scaleType = ScaleType.Middle;
            }
        } else {
            scaleType = ScaleType.Large;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every id looked up below must exist in all three layouts that getLayoutResource can
        // return, since none of the lookups is null-checked.
        rootView = (ViewGroup) inflater.inflate(getLayoutResource(), container, false);

        inviteCodeView = (TextView) rootView.findViewById(R.id.invite_code);

        photoContainer = (RelativeLayout) rootView.findViewById(R.id.photo_container);
        photoImage = (PaImageView) rootView.findViewById(R.id.photo);
        photoImage.setOnLoadListener(this);
        fakePhotoContainer = (RelativeLayout) rootView.findViewById(R.id.fake_photo_container);

        bottomLayout = (ViewGroup) rootView.findViewById(R.id.bottom_layout);

        recordLayout = (ViewGroup) rootView.findViewById(R.id.record_layout);

        doPreviousLayout = (ViewGroup) rootView.findViewById(R.id.co_publish_do_previous);
        doPreviousLayout.setOnClickListener(this);

        coPublisherLayout = (ViewGroup) rootView.findViewById(R.id.co_publisher_layout);
        //禁用录音
        coPublisherLayout.setEnabled(false);

        capturePhotoButton = (ImageView) coPublisherLayout.findViewById(R.id.co_publish_capture_photo);
        capturePhotoButton.setOnClickListener(this);

        recordButton = coPublisherLayout.findViewById(R.id.co_publisher_record);

        recordTipText = (TextView) rootView.findViewById(R.id.record_tip_text);

        doNextLayout = (ViewGroup) rootView.findViewById(R.id.co_publish_do_next);
        doNextLayout.setOnClickListener(this);
        doNextText = (TextView) rootView.findViewById(R.id.do_next_text);

        permissionLayout = (ViewGroup) rootView.findViewById(R.id.permission_layout);

        allowCoPublishLayout = (ViewGroup) rootView.findViewById(R.id.allow_co_publish);
        allowCoPublishIcon = (ImageView) allowCoPublishLayout.findViewById(R.id.image);
        allowCoPublishLayout.setOnClickListener(this);

        allowRecommendLayout = (ViewGroup) rootView.findViewById(R.id.allow_recommend);
        allowRecommendIcon = (ImageView) allowRecommendLayout.findViewById(R.id.image);
        allowRecommendLayout.setOnClickListener(this);

        photoFramesLayout = (PhotoFramesLayout) rootView.findViewById(R.id.photo_layout);

        recordInfoLayout = (ViewGroup) rootView.findViewById(R.id.record_info_layout);

        replayLayoutA = (ViewGroup) rootView.findViewById(R.id.replay_layout_A);
        replayLayoutA.setOnClickListener(this);
        replayDurationA = (TextView) replayLayoutA.findViewById(R.id.replay_duration);
        replayIconA = (ImageView) replayLayoutA.findViewById(R.id.replay_icon);
        previewSeekBarA = (SeekBar) replayLayoutA.findViewById(R.id.preview_seekbar);

        replayLayoutB = (ViewGroup) rootView.findViewById(R.id.replay_layout_B);
        replayLayoutB.setOnClickListener(this);
        replayDurationB = (TextView) replayLayoutB.findViewById(R.id.replay_duration);
        replayIconB = (ImageView) replayLayoutB.findViewById(R.id.replay_icon);
        previewSeekBarB = (SeekBar) replayLayoutB.findViewById(R.id.preview_seekbar);

        adLayout = (ViewGroup) rootView.findViewById(R.id.co_publisher_ad);
        cameraAdImage = (PaImageView) rootView.findViewById(R.id.co_publisher_camera_ad);
        adButton = (TextView) rootView.findViewById(R.id.button1);
        // Sizes depend on scaleType and on rootView, so this runs after inflation and before the
        // camera is attached to rootView.
        adjustLayoutSizes();

        initCamera();
        initRecordTouch();
        return rootView;
    }

    /**
     * The camera top view starts hidden; showCameraPanel shows it, and showPhotoPanel hides it
     * again.
     */
    private void initCamera() {
        cameraSetUp = new CameraSetUp(this, rootView);
        cameraSetUp.hideCameraTopView();
        cameraSetUp.setCameraTakePhotoListener(this);
    }

    private void initRecordTouch() {
        // Both players are stopped in beforePress, so preview playback never overlaps a new
        // recording; a time-out stop shows the same "too long" tip as onRecordTimeOut.
        RecordUtil.setNeedWriteWavFile(true); //needs wav file
        recordTouchListener = new RecordTouchListener(this, this, this, true) {

            @Override
            protected void onTimeOutStopped() {
                showRecordTooLong();
            }

            @Override
            protected void beforePress() {
                MediaController.getInstance().stop();
                WavPlayController.getInstance().stop();
            }
        };
        recordTouchListener.setCanReset(true);
        recordTouchListener.setIsRecordPublish(true);
        recordTouchListener.setAnalyticsEventId(getSimpleName());
        recordButton.setOnTouchListener(recordTouchListener);
    }

    /**
     * Only the small layouts change the tip color here; the other layouts keep the color set in
     * their XML.
     */
    private void showRecordTooLong() {
        if (scaleType == ScaleType.Small || scaleType == ScaleType.Mini) {
            recordTipText.setTextColor(AppContext.getContext().getResources().getColor(R.color.black_fade));
        }
        recordTipText.setText(R.string.co_publisher_too_long);
    }

    /**
     * The system camera writes to the shared output file, and its result comes back to
     * onActivityResult under request code 11.
     */
    private void launchCameraCapture() {
        needsPosition = false;
        CameraUtil.show(this, 11, getPhotoOutputFile());
        AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_takepicture");
    }

    /**
     * Reuses an already set-up camera by restarting its preview. The photo container slides left
     * by its own width over 300 ms, and fillAfter keeps it off-screen until onAnimationEnd marks
     * it GONE. Clearing the animation there lets showPhotoPanel later start from a clean state.
     * The invite code is hidden only when non-empty, which matches showPhotoPanel showing it again
     * only in that case.
     */
    private void showCameraPanel() {
        needsPosition = false;
        if (!TextUtils.isEmpty(inviteCode)) {
            inviteCodeView.setVisibility(View.GONE);
        }
        if (cameraSetUp.hasCameraSetUp()) {
            cameraSetUp.restartPreview();
        } else {
            cameraSetUp.setUpCamera();
        }
        cameraSetUp.initializeFocusTone();
        cameraSetUp.showCameraTopView();
        showCameraMode();
        Animation hiddenAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                                                      TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
                                                      TranslateAnimation.RELATIVE_TO_SELF, 0,
                                                      TranslateAnimation.RELATIVE_TO_SELF, 0);
        hiddenAnim.setDuration(300);
        hiddenAnim.setFillAfter(true);
        hiddenAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                photoContainer.setVisibility(View.GONE);
                photoContainer.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        photoContainer.startAnimation(hiddenAnim);
    }

    /**
     * The in-app camera panel is used when the preference flag is true (its default) and the
     * device has Gingerbread or later; otherwise the system camera is launched.
     */
    private void startCapture() {
        if (Preferences.getInstance().getBoolean("USE_PAPACAMERA", true) && Utils.hasGingerbread()) {
            showCameraPanel();
        } else {
            launchCameraCapture();
        }
    }

    private File getTempImageFile() {
        if (tempImageFile == null) {
            tempImageFile = FileUtils.generateTempImageFile(AppContext.getContext());
        }
        return tempImageFile;
    }

    private File getPhotoOutputFile() {
        if (photoOutputFile == null) {
            photoOutputFile = CameraUtil.getPhotoOutputMediaFile(AppContext.getContext());
        }
        return photoOutputFile;
    }

    protected String getImagePathFromUri(Uri uri) {
        return FileUtils.getImagePath(uri);
    }

    /**
     * The photo area is a square as wide as the screen, and the bottom area takes the remaining
     * height minus the action bar (half the action bar on Mini). Example: a 720x1280 screen with a
     * 96 px action bar gives 1280 - 720 - 96 = 464, or 512 on Mini.
     */
    private void adjustLayoutSizes() {
        photoContainer.getLayoutParams().width = PapaApplication.getScreenWidth();
        photoContainer.getLayoutParams().height = PapaApplication.getScreenWidth();
        bottomLayout.getLayoutParams().width = PapaApplication.getScreenWidth();
        bottomLayout.getLayoutParams().height = PapaApplication.getScreenHeight() - PapaApplication.getScreenWidth() -
                         ((scaleType == ScaleType.Mini ?
                                 ViewUtils.getActionbarHeight() / 2 : ViewUtils.getActionbarHeight()));
        rootView.requestLayout();
    }

    /**
     * While the photo panel is visible, the capture button calls switchPhotoSlot with the current
     * photoIndex. Because the index is unchanged, that call always reaches its branch that opens
     * the chooser. When the camera panel is showing, it takes a photo instead, and the result
     * arrives in onPhotoToken.
     */
    private void handleCaptureClick() {
        if (needsPosition) {
            Toaster.toastShort(R.string.co_publisher_choose_position);
        } else {
            if (photoContainer.getVisibility() == View.VISIBLE) {
                switchPhotoSlot(photoIndex);
            } else {
                cameraSetUp.takePhoto();
            }
        }
    }

    protected void handleRecordFinished(RecordInfo recordInfo) {
        // empty
    }

    /**
     * Does nothing unless the photo panel is visible. When a photo exists and index differs from
     * photoIndex, the view at index gets the photo at full size and the view at photoIndex goes
     * back to the wrap-sized camera icon. Then photoIndex becomes index. With no photo yet, or the
     * same slot, it only records index and opens the chooser.
     */
    protected void switchPhotoSlot(int index) {
        if (photoContainer.getVisibility() == View.VISIBLE) {
            doNextText.setText(R.string.do_next);
            if (localImageInfo != null && photoIndex != index) {
                AntiAliasImageView oldView = (AntiAliasImageView) photoViews.get(index).findViewById(R.id.photo);
                oldView.setImageResource(R.drawable.co_publish_camera);
                oldView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                oldView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                if (localImageInfo.getImageUri() == null) {
                    oldView.setLocalImage(localImageInfo.getImageFile().getPath());
                } else {
                    oldView.setLocalImage(getImagePathFromUri(localImageInfo.getImageUri()));
                }
                AntiAliasImageView newView = (AntiAliasImageView) photoViews.get(photoIndex).findViewById(R.id.photo);
                newView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                newView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                newView.setImageResource(R.drawable.co_publish_camera);
                photoIndex = index;

            } else {
                photoIndex = index;
                showPhotoChooser();
            }
        }

    }

    /**
     * Item 0 starts a capture and item 1 opens the gallery, so this depends on the order of
     * PapaDialogBuilder.choosePicItem; any other index is ignored.
     */
    protected void showPhotoChooser() {
        if (getActivity() != null) {
            PapaDialogBuilder builder = new PapaDialogBuilder(getActivity());
            builder.setIconItems(PapaDialogBuilder.choosePicItem(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            startCapture();
                            break;

                        case 1:
                            openGallery();
                            break;

                        default:
                            break;
                    }

                }
            });

            Dialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * The gallery result returns to onActivityResult under request code 12, with the shared temp
     * file as its target.
     */
    protected void openGallery() {
        GalleryUtil.show(this, 12, getTempImageFile());
    }

    /**
     * Does nothing until both a recording and a photo exist. The uploading dialog ignores back
     * presses, and its back listener opens the close dialog instead. The composite is saved only
     * after the fake container's photo view reports a load, so with no localImageInfo no composite
     * is made. Recording is then stopped as not canceled, and both players are stopped.
     */
    private void submitPublish() {
        if (hasRecordAndPhoto()) {
            LoadingDialogFragment.newInstance(R.string.uploading).setNeedDismissOnBack(false)
                    .setLoadingBackListener(new LoadingDialogFragment.LoadingBackListener() {
                        @Override
                        public void onClick() {
                            showCloseDialog();
                        }
                    }).showLoading(getFragmentManager(), getSimpleName());

            if (localImageInfo != null) {
                AntiAliasImageView photoImage = (AntiAliasImageView) fakePhotoContainer.getChildAt(photoIndex + 1)
                        .findViewById(R.id.photo);
                photoImage.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
                photoImage.getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;
                photoImage.setPlayGradientAnimation(Boolean.FALSE);
                photoImage.setOnLoadListener(new PaImageView.OnLoadListener() {
                    @Override
                    public void onLoad(Bitmap bitmap, String url) {
                        saveCompositeBitmap();
                    }
                });
                if (localImageInfo.getImageUri() == null) {
                    photoImage.setLocalImage(localImageInfo.getImageFile().getPath());
                } else {
                    photoImage.setLocalImage(getImagePathFromUri(localImageInfo.getImageUri()));
                }
            }


            forceStopRecord(false);
            MediaController.getInstance().stop();
            WavPlayController.getInstance().stop();
        }
    }

    /**
     * Renders fakePhotoContainer at its current size. The save is skipped once
     * PhotoTemplateService reports canceled, which exitFragment sets, so an exit during upload
     * does not save the image. onPhotoSaved runs after the save task finishes.
     */
    private void saveCompositeBitmap() {
        compositeBitmap = captureViewBitmap(fakePhotoContainer);
        if (!PhotoTemplateService.isCanceled()) {
            SaveImageTask saveImageTask = new SaveImageTask(getActivity().getContentResolver()) {
                @Override
                public void onPostExecute(String imageUri) {
                    onPhotoSaved();
                }
            };
            saveImageTask.execute(compositeBitmap);
        }
    }

    protected void onPhotoSaved() {
    }

    /**
     * The order matters. Recording is force-stopped as canceled before the draft is dropped, and
     * the time-out flag is cleared so a new recording can start. recordInfo is cleared last, so
     * updateRecordUi takes its not-recording branch and hides the "done" button.
     */
    private void resetRecord() {
        forceStopRecord(true);
        MediaController.getInstance().stop();
        WavPlayController.getInstance().stop();
        recordTouchListener.cancelDraftRecordInfo();
        RecordUtil.hideRecordLayout(recordLayout);
        recordTouchListener.setTimeOut(false);
        onRecordCleared();
        clearRecordInfo();
        recordButton.setClickable(false);
    }

    protected void onRecordCleared() {

    }

    private void clearRecordInfo() {
        recordInfo = null;
        updateRecordUi();
    }

    /**
     * Marks the template service canceled before resetting, so any pending composite save is
     * skipped. It then opens the discovery screen and finishes the host activity.
     */
    private void exitFragment() {
        LoadingDialogFragment.dismissLoading(getFragmentManager(), getSimpleName());
        PhotoTemplateService.setCanceled();
        resetRecord();
        CopublisherDiscoveryActivity.show(getActivity());
        getActivity().finish();
    }


    /**
     * Needs a laid-out view, because Bitmap.createBitmap rejects a zero width or height. ARGB_8888
     * takes 4 bytes per pixel: the 640x640 frame is 1,638,400 bytes. Returns null when memory runs
     * out.
     */
    private Bitmap captureViewBitmap(View view) {
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            if (bitmap != null) {
                Canvas canvas = new Canvas(bitmap);
                canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                view.draw(canvas);
            }
        } catch (OutOfMemoryError e) {
            Log.e(getSimpleName(), "createBitmap OutOfMemoryError");
            System.gc();
            System.runFinalization();
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Returns true when the press was consumed. A locked recording that has not timed out is ended
     * as if the button were released at (0, 0). Otherwise, any recording or photo brings up the
     * close dialog. With neither, it returns false so the host handles back.
     */
    @Override
    public boolean onBackPressed() {
        super.onBackPressed();
        if (recordTouchListener != null && recordTouchListener.isRecordLock() && !recordTouchListener.isTimeOut()) {
            recordTouchListener.doActionUp(recordButton, 0, 0);
        } else if (recordInfo != null || localImageInfo != null) {
            showCloseDialog();
        } else {
            return false;
        }
        return true;
    }

    /**
     * recordTouchListener is created in onCreateView, so calls made before that are ignored.
     * submitPublish passes false and resetRecord passes true.
     */
    private void forceStopRecord(boolean caceled) {
        if (recordTouchListener != null) {
            recordTouchListener.forceStopRecord(caceled);
        }
    }

    /**
     * The two permission toggles flip a flag and mirror it in the icon's selected state;
     * updateRecordUi makes both layouts unclickable while recording.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.replay_layout_A:
                onReplayAClicked();
                break;
            case R.id.replay_layout_B:
                onReplayBClicked();
                break;
            case R.id.co_publish_do_previous:
                showPreviousStep();
                break;
            case R.id.co_publish_capture_photo:
                handleCaptureClick();
                break;
            case R.id.co_publish_do_next:
                handleNextClick();
                break;
            case R.id.allow_co_publish:
                allowCoPublish = !allowCoPublish;
                allowCoPublishIcon.setSelected(allowCoPublish);
                break;
            case R.id.allow_recommend:
                allowRecommend = !allowRecommend;
                allowRecommendIcon.setSelected(allowRecommend);
                break;
            default:
                break;
        }
    }

    /**
     * Returns to the photo step: the capture button replaces the record button, and
     * coPublisherLayout is disabled again.
     */
    protected void showPreviousStep() {
        doPreviousLayout.setVisibility(View.INVISIBLE);
        doNextLayout.setVisibility(View.VISIBLE);
        doNextText.setText(R.string.do_next);
        capturePhotoButton.setVisibility(View.VISIBLE);
        recordButton.setVisibility(View.GONE);
        recordTipText.setVisibility(View.GONE);
        showPhotoPanel();
        coPublisherLayout.setEnabled(false);
    }

    /**
     * The current label of the next button is the step state: when it reads the "done" string, the
     * photo and recording are submitted; otherwise the screen advances. Any code that sets
     * doNextText must keep that label and the state in step.
     */
    protected void handleNextClick() {
        if (StringUtils.equals(doNextText.getText().toString(), getString(R.string.done))) {
            submitPublish();
        } else {
            showNextStep();
        }
    }

    /**
     * "Done" is offered only when both a recording and a photo exist; otherwise the next button
     * stays hidden until updateRecordUi sees a long enough recording.
     */
    protected void showNextStep() {
        doPreviousLayout.setVisibility(View.VISIBLE);
        if (hasRecordAndPhoto()) {
            doNextText.setText(R.string.done);
            doNextLayout.setVisibility(View.VISIBLE);
        } else {
            doNextText.setText(R.string.do_next);
            doNextLayout.setVisibility(View.INVISIBLE);
        }
        capturePhotoButton.setVisibility(View.GONE);
        recordButton.setVisibility(View.VISIBLE);
        recordTipText.setVisibility(View.VISIBLE);
        showPhotoPanel();
        coPublisherLayout.setEnabled(true);
    }

    /**
     * While the camera panel is showing, both navigation buttons are hidden, so only the capture
     * button remains.
     */
    protected void showCameraMode() {
        doPreviousLayout.setVisibility(View.INVISIBLE);
        doNextLayout.setVisibility(View.INVISIBLE);
        capturePhotoButton.setVisibility(View.VISIBLE);
        recordButton.setVisibility(View.GONE);
        recordTipText.setVisibility(View.GONE);
    }

    @Override
    public void onRecordUpdate(long duration) {

    }

    /**
     * Runs later through handler and checks getActivity, since the fragment may be detached by the
     * time it runs.
     */
    @Override
    public void onRecordVolumeChanged(final int size) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    RecordUtil.changeVolume(recordLayout, size, getString(R.string.cancel_area));
                }
            }
        });
    }


    @Override
    public void onRecordStart(final RecordInfo info) {
        // recordInfo is assigned inside the posted runnable, so updateRecordUi sees the new
        // Recording state.
        handler.post(new Runnable() {
            @Override
            public void run() {
                recordInfo = info;
                updateRecordUi();
            }
        });
    }

    @Override
    public void onRecordCountDown(final int time) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    RecordUtil.recordCountDown(recordLayout, getString(R.string.cound_down_prefix), getString(R.string.count_down_postfix), time);
                }
            }
        });
    }

    /**
     * recordInfo is replaced and the UI refreshed before the checks, so a null info clears the
     * recording. Error code 2 resets silently, and error code 1 resets with an unknown-error
     * toast. A missing processed file or a duration under 1500 resets with a "too short" toast: a
     * 1200 result is reset, while a 2000 result is kept.
     */
    @Override
    public void onRecordStop(final RecordInfo info) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                RecordUtil.hideRecordLayout(recordLayout);
                recordInfo = info;
                updateRecordUi();
                if (info != null) {
                    if (info.getErrorCode() == 2) {
                        resetRecord();
                    } else if (info.getErrorCode() == 1) {
                        Toaster.toastShort(R.string.audio_recorder_error_unknown);
                        resetRecord();
                    } else if (info.getProcessedFilePath() == null || info.getDuration() < 1500L) {
                        resetRecord();
                        Toaster.toastShort(R.string.record_too_short);
                    }
                }
            }
        });
    }

    /**
     * Marks the time-out before anything else, so onBackPressed no longer treats the recording as
     * locked. The info goes to handleRecordFinished without being stored in recordInfo.
     */
    @Override
    public void onRecordTimeOut(final RecordInfo info) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                recordTouchListener.setTimeOut(true);
                RecordUtil.hideRecordLayout(recordLayout);
                handleRecordFinished(info);
                updateRecordUi();
                recordTouchListener.setRecordPublishOpened(true);
                showRecordTooLong();
            }
        });
    }

    @Override
    public void onRecordResume(final RecordInfo info) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                RecordUtil.showRecordLayout(recordLayout, info);
                updateRecordUi();
                onPlaybackReleased();
            }
        });
    }

    /**
     * Applies the same checks as onRecordStop but also requires the processed file to exist. Only
     * a result that passes all checks reaches handleRecordFinished; each failure resets, which
     * clears recordInfo again.
     */
    @Override
    public void onRecordPause(final RecordInfo info) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                recordInfo = info;
                updateRecordUi();
                RecordUtil.hideRecordLayout(recordLayout);
                if (info.getErrorCode() == 2) {
                    resetRecord();
                } else if (info.getErrorCode() == 1) {
                    Toaster.toastShort(R.string.audio_recorder_error_unknown);
                    resetRecord();
                } else if (info.getProcessedFilePath() != null && info.getDuration() >= 1500L) {
                    if (new File(info.getProcessedFilePath()).exists()) {
                        handleRecordFinished(info);
                    } else {
                        Toaster.toastShort(R.string.empty_file);
                        resetRecord();
                    }
                } else {
                    resetRecord();
                    Toaster.toastShort(R.string.record_too_short);
                }
            }
        });
    }

    /**
     * When no recording exists, a placeholder in RecordLoading state is stored at once rather than
     * in the posted runnable. That makes updateRecordUi take its recording branch and disable the
     * controls while loading. An existing recordInfo keeps its current state.
     */
    @Override
    public void onRecordLoading() {
        if (recordInfo == null) {
            recordInfo = new RecordInfo();
            recordInfo.setRecordState(RecordInfo.RecordState.RecordLoading);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                RecordUtil.showRecordLoading(recordLayout);
                updateRecordUi();
                onPlaybackReleased();
            }
        });
    }

    /**
     * Unlike the other record callbacks, this one runs directly rather than through handler.
     */
    @Override
    public void onRecordReset() {
        resetRecord();
        recordTouchListener.setRecordPublishOpened(true);
    }

    /**
     * Acts only while the fragment is attached and resumed. Each failure (error code 1, too short,
     * or missing file) clears the pause state on the listener and shows a toast. Success only
     * stores info; the UI is not refreshed here.
     */
    @Override
    public void onRecordFinished(final RecordInfo info) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && info != null && isResumed()) {
                    if (info.getErrorCode() == 1) {
                        Toaster.toastShort(R.string.audio_recorder_error_unknown);
                        if (recordTouchListener != null) {
                            recordTouchListener.setRecordPause(false);
                        }
                    } else if (info.getProcessedFilePath() == null || info.getDuration() < 1500L) {
                        Toaster.toastShort(R.string.record_too_short);
                        if (recordTouchListener != null) {
                            recordTouchListener.setRecordPause(false);
                        }
                    } else if (new File(info.getProcessedFilePath()).exists()) {
                        recordInfo = info;
                    } else {
                        if (recordTouchListener != null) {
                            recordTouchListener.setRecordPause(false);
                        }
                        Toaster.toastShort(R.string.empty_file);
                    }
                }
            }
        });
    }

    /**
     * Re-enables the record button 400 ms after the request, through handler.
     */
    @Override
    public void onRecordButtonEnable() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recordButton.setEnabled(true);
            }
        }, 400);
    }

    protected boolean isRecording() {
        return recordInfo != null && recordInfo.getRecordState() == RecordInfo.RecordState.Recording;
    }

    /**
     * Both Recording and RecordLoading count as recording: navigation is hidden, the button is
     * restyled, and the back, replay and permission controls are disabled. Otherwise the previous
     * button returns only in the record step (record button visible). "Done" appears when duration
     * is at least 1500, the same threshold used by the stop and pause checks: 2000 shows "done",
     * while 1000 hides the next button. Small and Mini restyle the button by background, and the
     * other layouts cast it to ImageView.
     */
    protected void updateRecordUi() {
        if (recordInfo != null && (recordInfo.getRecordState() == RecordInfo.RecordState.Recording || recordInfo.getRecordState() == RecordInfo.RecordState.RecordLoading)) {
            //隐藏相关按钮
            doPreviousLayout.setVisibility(View.INVISIBLE);
            doNextLayout.setVisibility(View.INVISIBLE);
            //改变录音按钮样式
            if (scaleType == ScaleType.Small || scaleType == ScaleType.Mini) {
                recordButton.setBackgroundResource(R.drawable.co_publisher_record_selected_small);
                recordTipText.setTextColor(AppContext.getContext().getResources().getColor(R.color.white));
            } else {
                ((ImageView) recordButton).setImageResource(R.drawable.publisher_record_btn_red_selector);
            }
            //显示结束录音提示
            recordTipText.setText(R.string.press_to_stop_record);
            //禁用相关控制
            cameraSetUp.disableActionbarBack();
            replayLayoutA.setClickable(false);
            replayLayoutB.setClickable(false);
            allowCoPublishLayout.setClickable(false);
            allowRecommendLayout.setClickable(false);
            onRecordingStateChanged(true);
        } else {
            if (recordButton.getVisibility() == View.VISIBLE) {
                doPreviousLayout.setVisibility(View.VISIBLE);
            }
            //改变录音按钮样式
            if (scaleType == ScaleType.Small || scaleType == ScaleType.Mini) {
                recordButton.setBackgroundResource(R.drawable.co_publisher_record_normal_small);
            } else {
                ((ImageView) recordButton).setImageResource(R.drawable.publisher_continue_record_selector);
            }
            if (recordInfo != null && recordInfo.getDuration() >= 1500L) {
                doNextText.setText(R.string.done);
                doNextLayout.setVisibility(View.VISIBLE);
                if (scaleType == ScaleType.Small || scaleType == ScaleType.Mini) {
                    recordTipText.setTextColor(AppContext.getContext().getResources().getColor(R.color.black_fade));
                }
                recordTipText.setText(R.string.continue_record);
            } else {
                doNextLayout.setVisibility(View.INVISIBLE);
                if (scaleType == ScaleType.Small || scaleType == ScaleType.Mini) {
                    recordTipText.setTextColor(AppContext.getContext().getResources().getColor(R.color.black_fade));
                    recordTipText.setText(R.string.publisher_record_text);
                } else {
                    recordTipText.setText("");
                }
            }
            //启用相关控制
            cameraSetUp.enableActionbarBack();
            replayLayoutA.setClickable(true);
            replayLayoutB.setClickable(true);
            allowCoPublishLayout.setClickable(true);
            allowRecommendLayout.setClickable(true);
            onRecordingStateChanged(false);
        }
    }

    protected void onRecordingStateChanged(boolean isRecording) {

    }

    /**
     * Does nothing when the panel is already visible, so showPreviousStep and showNextStep can
     * call it freely. It slides the container in from the left over 300 ms, then stops the preview
     * and closes the camera.
     */
    protected void showPhotoPanel() {
        if (photoContainer.getVisibility() != View.VISIBLE) {
            photoContainer.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(inviteCode)) {
                inviteCodeView.setVisibility(View.VISIBLE);
            }
            Animation showAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
                                                        TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                                                        TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                                                        TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
            showAnim.setDuration(300);
            showAnim.setFillAfter(true);
            showAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    photoContainer.clearAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            photoContainer.startAnimation(showAnim);
            cameraSetUp.hideCameraTopView();
            cameraSetUp.stopPreview();
            cameraSetUp.closeCamera();
        }
    }

    protected void onReplayAClicked() {
    }

    protected void onReplayBClicked() {
    }

    /**
     * With nothing chosen, it exits directly; otherwise it asks for confirmation first.
     */
    @Override
    public void onActionbarBackPressed() {
        if (getActivity() != null) {
            if (recordInfo == null && localImageInfo == null) {
                exitFragment();
            } else {
                showCloseDialog();
            }
        }
    }

    @Override
    public void onProgress(int progress) {
        progressRunnable.setProgress(progress);
        handler.post(progressRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        // On first creation the camera is not started here; it starts only when the camera panel
        // opens, and later resumes reopen it only while that panel is showing.
        if (!isFirstCreated() && photoContainer.getVisibility() != View.VISIBLE) {
            cameraSetUp.restartPreview();
            cameraSetUp.initializeFocusTone();
        }
    }

    /**
     * Pauses any recording through the listener. If playback was active, it pauses the player,
     * posts the release task via onPausePlay and drops pending progress updates. The camera is
     * always stopped and closed; onResume reopens it only while the camera panel is showing.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (recordTouchListener != null) {
            recordTouchListener.pause(recordButton, false);
        }
        if (wakeLocked) {
            wakeLocked = false;
            WavPlayController.getInstance().pause();
            onPausePlay();
            handler.removeCallbacks(progressRunnable);
        }
        cameraSetUp.stopPreview();
        cameraSetUp.closeCamera();
    }

    /**
     * All three pending tasks are removed before posting, so after quick changes only the latest
     * runs: a start followed at once by a pause leaves only releaseWakeLockTask queued.
     */
    @Override
    public void onStartPlay() {
        handler.removeCallbacks(acquireWakeLockTask);
        handler.removeCallbacks(releaseWakeLockTask);
        handler.removeCallbacks(releaseWakeLockAfterStopTask);
        handler.post(acquireWakeLockTask);
    }

    @Override
    public void onPausePlay() {
        handler.removeCallbacks(acquireWakeLockTask);
        handler.removeCallbacks(releaseWakeLockTask);
        handler.removeCallbacks(releaseWakeLockAfterStopTask);
        handler.post(releaseWakeLockTask);
    }

    /**
     * Acts only while resumed. It resets progress to 0 and drops a queued progress post, so a
     * stale value is not shown after the stop.
     */
    @Override
    public void onStopPlay() {
        if (isResumed()) {
            progressRunnable.setProgress(0);
            handler.removeCallbacks(acquireWakeLockTask);
            handler.removeCallbacks(releaseWakeLockTask);
            handler.removeCallbacks(releaseWakeLockAfterStopTask);
            handler.removeCallbacks(progressRunnable);
            handler.post(releaseWakeLockAfterStopTask);
        }
    }

    protected void stopPlayback() {
        WavPlayController.getInstance().stop();
    }

    protected void pausePlayback() {
        WavPlayController.getInstance().pause();
    }

    /**
     * Reports whether (x, y) lies inside the cancel area of the record overlay.
     */
    @Override
    public boolean onRecordCancel(int x, int y) {
        return ViewUtils.isPointInView(x, y, recordLayout.findViewById(R.id.record_cancel_layout));
    }

    /**
     * Only ACTION_UP is checked, via RecordUtil; every other event returns false.
     */
    @Override
    public boolean onRecordAction(int event, int x, int y) {
        boolean touched = false;
        switch (event) {
            case MotionEvent.ACTION_UP:
                touched = RecordUtil.recordButtonActionUp(recordLayout, x, y);
                break;
        }
        return touched;
    }

    /**
     * Only a back-key press is intercepted, and the result of onBackPressed decides whether the
     * key counts as consumed.
     */
    @Override
    public boolean isInterceptKey(KeyEvent event) {
        return (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) ?
            onBackPressed() : false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results count. Camera (11) and gallery (12) both lead to a crop
        // returning 13. The gallery crop is a square of half the screen width: 360x360 on a 720 px
        // screen. Code 13 carries the image's file: address in the intent action.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case 11:
                    CameraUtil.handleFragmentResult(this, data, getPhotoOutputFile(), 13);
                    break;
                case 12:
                    GalleryUtil.handleFragmentResult(this, data, getTempImageFile(), 13,
                        PapaApplication.getScreenWidth() / 2, PapaApplication.getScreenWidth() / 2);
                    break;
                case 13:
                    // Ignored when photoViews is null or empty, so no slot receives the image. On
                    // success the photo step offers "next" and hides "previous".
                    if (data != null && !CollectionUtils.isEmpty(photoViews)) {
                        String imageUri = data.getAction();
                        AntiAliasImageView targetView = (AntiAliasImageView) photoViews.get(photoIndex).findViewById(R.id.photo);
                        targetView.setLocalImage(imageUri);
                        localImageInfo = new LocalImageInfo(imageUri);
                        doPreviousLayout.setVisibility(View.INVISIBLE);
                        doNextLayout.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    }

    /**
     * True only when both a recording and a photo are present; it gates showNextStep and
     * submitPublish.
     */
    protected boolean hasRecordAndPhoto() {
        return recordInfo != null && localImageInfo != null;
    }

    /**
     * Skips the call when the dialog is already showing, so repeated back presses do not stack it.
     */
    protected void showCloseDialog() {
        if (closeDialog != null && !closeDialog.isShowing()) {
            closeDialog.show();
        }
    }

    /**
     * Runs from onCreate, so both dialogs are built with the activity the fragment is attached to.
     * The loading dialog is shown at once and stays up until onLoad hides it.
     */
    private void initDialogs() {
        // close dialog
        PapaDialogBuilder closeDialogBuilder = new PapaDialogBuilder(getActivity()).setMessage(R.string.co_publisher_close_message)
                .setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exitFragment();
                    }
                });
        closeDialog = closeDialogBuilder.create();

        // loading dialog
        loadingDialog = new BaseDialog(getActivity(), R.style.loading_dialog);
        loadingDialog.setContentView(R.layout.loading);
        TextView message = (TextView) loadingDialog.findViewById(R.id.message);
        message.setVisibility(View.VISIBLE);
        message.setText(R.string.fetch_crop_image);
        showLoadingDialog();
    }

    protected void hideLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    protected void showLoadingDialog() {
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * Registers this fragment for progress and play callbacks before starting. With no recording,
     * only the registration happens.
     */
    protected void startPreviewPlayback() {
        WavPlayController.getInstance().registerAudioProcessListener(this);
        if (recordInfo != null) {
            WavPlayController.getInstance().start(recordInfo.getPreviewAudioPath());
        }
    }

    /**
     * Result of the in-app camera. An image without a URI is ignored. The current slot shows the
     * photo at full size, and the screen returns to the photo panel, which closes the camera.
     */
    @Override
    public void onPhotoToken(LocalImageInfo imageInfo) {
        if (imageInfo != null && imageInfo.getImageUri() != null) {
            localImageInfo = imageInfo;
            final AntiAliasImageView imageView = (AntiAliasImageView) photoViews.get(photoIndex).findViewById(R.id.photo);
            imageView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            imageView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            imageView.setLocalImage(getImagePathFromUri(imageInfo.getImageUri()));
            doPreviousLayout.setVisibility(View.INVISIBLE);
            doNextLayout.setVisibility(View.VISIBLE);
            showPhotoPanel();
        }
    }

    @Override
    public void onSuccess(PhotoTemplate template) {

    }

    /**
     * Dismisses the uploading dialog that submitPublish opened under the same tag.
     */
    @Override
    public void onError(int errorCode) {
        LoadingDialogFragment.dismissLoading(getFragmentManager(), getSimpleName());
    }

    /**
     * Load listener for photoImage. A null bitmap shows a toast and finishes the activity, and the
     * loading dialog from initDialogs is hidden either way.
     */
    @Override
    public void onLoad(Bitmap bitmap, String url) {
        if (bitmap == null) {
            Toaster.toastShort(R.string.fetch_image_faild);
            getActivity().finish();
        }
        hideLoadingDialog();
    }

    /**
     * Ordered from the least to the most vertical room, as chosen by initScaleType.
     */
    protected enum ScaleType {
        Mini, Small, Middle, Large
    }
}
