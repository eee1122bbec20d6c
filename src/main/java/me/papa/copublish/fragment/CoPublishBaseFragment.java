/*
 * Runs a two-step co-publish screen: the user first puts one photo into a frame slot, taken with
 * the in-app camera preview, the system camera, or picked from the gallery and cropped, and then
 * records an audio clip. onCreate picks a ScaleType from the screen size before onCreateView
 * inflates the layout chosen by it, binds the views and sets up the camera and the record button.
 * Recording callbacks are posted to the fragment's handler, store the latest RecordInfo in
 * recordInfo and redraw the controls through updateRecordUi, while playback events go through
 * three shared runnables. localImage and recordInfo together decide whether publishing is allowed
 * and whether leaving needs confirmation. On publish the chosen image is drawn into
 * fakePhotoContainer, snapshotted to a bitmap and saved, and subclasses react through empty
 * protected hooks such as onSaveFinished, onRecordFileReady and the onPlayback methods.
 */
package me.papa.copublish.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PaintFlagsDrawFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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
import me.papa.activity.CopublishDiscoveryActivity;
import me.papa.controller.WavPlayController;
import me.papa.copublisher.widget.PhotoFramesLayout;
import me.papa.enumeration.RecordState;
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
import me.papa.publish.utils.CameraSetUp;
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
 * The fragment is its own record, playback, camera, template and image-load listener, so it hands
 * `this` to RecordTouchListener, CameraSetUp, WavPlayController and photoImage instead of creating
 * separate listener objects.
 */
public class CoPublishBaseFragment extends BaseFragment implements AudioProcessListener,
        OnInterceptKeyListener, RecordCallbacks, RecordUploadListener, CameraSetUp.CameraTakePhotoListener,
        PhotoTemplateService.ConfigureTemplateListener, PaImageView.OnLoadListener {

    /**
     * Screen-fit classes, from least to most vertical room. getLayoutResource maps Mini and Small
     * to one shared small layout, and several UI branches give Mini and Small their own colours
     * and drawables.
     */
    protected enum ScaleType {
        Mini,
        Small,
        Middle,
        Large
    }

    protected TextView inviteCodeText;
    protected PaImageView cameraAdImage;
    protected String inviteCode;
    /**
     * Index into photoViews of the frame slot being filled; submitPublish reads the matching slot
     * in fakePhotoContainer as child currentPhotoIndex + 1.
     */
    protected int currentPhotoIndex;
    protected String extraText;
    protected boolean allowCoPublish;
    protected boolean allowRecommend;
    protected String savedText;
    /**
     * Set and cleared by the playback runnables on the handler; onPause checks it to decide
     * whether WavPlayController needs pausing.
     */
    protected boolean isPlaying;
    /**
     * Assigned in onCreate, which runs before onCreateView reads it for the layout and sizes.
     */
    protected ScaleType scaleType;
    /**
     * Created lazily by getTempImageFile, so the file given to the gallery is the same one handed
     * to the crop step in onActivityResult.
     */
    protected File tempImageFile;
    /**
     * Created lazily by getPhotoOutputFile, so the system camera writes to the same file that
     * onActivityResult later reads.
     */
    protected File photoOutputFile;
    /**
     * The chosen photo; with recordInfo it decides isReadyToPublish and whether back and the
     * action bar ask before exiting.
     */
    protected LocalImageInfo localImage;
    protected Bitmap composedBitmap;
    /**
     * Latest recording state from the record callbacks; null means nothing recorded, and
     * resetRecord sets it back to null.
     */
    protected RecordInfo recordInfo;
    /**
     * Frame slot views indexed by currentPhotoIndex; the crop result in onActivityResult is
     * ignored while this is null or empty.
     */
    protected List<ViewGroup> photoViews;
    /**
     * Shown from onCreate until photoImage reports its load in onLoad.
     */
    protected Dialog loadingDialog;
    protected Dialog cancelDialog;
    private ViewGroup rootView;
    protected TextView inviteCodeView;
    private ViewGroup bottomLayout;
    private ViewGroup coPublishLayout;
    private TextView tipText;
    private ViewGroup recordLayout;
    private RecordTouchListener recordTouchListener;
    protected RelativeLayout photoContainer;
    protected RelativeLayout fakePhotoContainer;
    protected PaImageView photoImage;
    protected CameraSetUp cameraSetUp;
    protected ViewGroup recordInfoLayout;
    protected ViewGroup replayLayoutA;
    protected TextView replayDurationA;
    protected ImageView replayIconA;
    protected SeekBar replaySeekBarA;
    protected ViewGroup replayLayoutB;
    protected TextView replayDurationB;
    protected ImageView replayIconB;
    protected SeekBar replaySeekBarB;
    protected PhotoFramesLayout photoFramesLayout;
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
    protected ViewGroup coPublishAdLayout;
    // Stays true until a camera has been opened; capturing is refused before that.
    protected boolean isCameraPending = true;

    /**
     * Built in onCreate, where getActivity() is already attached. The cancel dialog's OK runs
     * cancelAndExit and its negative button just closes it.
     */
    private void initDialogs() {
        cancelDialog= new PapaDialogBuilder(getActivity())
                .setMessage(R.string.dialog_action_cancel)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelAndExit();
                    }
                })
                .create();

        loadingDialog = new BaseDialog(getActivity(), R.style.loading_dialog);
        loadingDialog.setContentView(R.layout.loading);

        final TextView view = (TextView) loadingDialog.findViewById(R.id.message);
        view.setVisibility(View.VISIBLE);
        view.setText(R.string.fetch_crop_image);
        // The loading dialog stays up from fragment creation until onLoad dismisses it after
        // photoImage has loaded.
        showLoadingDialog();
    }

    protected void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    protected void showLoadingDialog() {
        // The isShowing check keeps a second show call from stacking on an open dialog.
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * One shared instance: onProgress updates its value and re-posts it, so
     * removeCallbacks(progressRunnable) can drop a pending update by the same reference.
     */
    protected ProgressRunnable progressRunnable = new ProgressRunnable();

    /**
     * All three URI-based image loads here (selectPhoto, submitPublish, onPhotoTaken) resolve
     * paths through this method, so an override changes them together.
     */
    protected String getLocalImagePath(Uri uri) {
        return FileUtils.getImagePath(uri);
    }

    /**
     * Needs rootView, so it runs after inflation. The camera top bar starts hidden; openPapaCamera
     * shows it and showPhotoContainer hides it again.
     */
    private void initCamera() {
        cameraSetUp = new CameraSetUp(this, rootView);
        cameraSetUp.hideCameraTopView();
        cameraSetUp.setCameraTakePhotoListener(this);
    }

    private void initRecordTouch() {
        // WAV writing is turned on before the listener exists, so the first recording already
        // writes a WAV file.
        RecordUtil.setNeedWriteWavFile(true);
        recordTouchListener = new RecordTouchListener(this, this,
                this, true) {

            @Override
            protected void beforePress() {
                // Stops both players before a press starts recording, so a new take doesn't run
                // over playback of the previous one.
                mediaController.stop();
                WavPlayController.getInstance().stop();
            }

            @Override
            protected void onTimeOutStopped() {
                showRecordTooLong();
            }
        };
        // Passed in its three roles, this fragment receives the record callbacks, and the class
        // simple name serves as the analytics event id.
        recordTouchListener.setCanReset(true);
        recordTouchListener.setIsRecordPublish(true);
        recordTouchListener.setAnalyticsEventId(getSimpleName());
        recordButton.setOnTouchListener(recordTouchListener);
    }

    /**
     * Also called by onRecordTimeOut after updateRecordUi, so this tip replaces the text
     * updateRecordUi has just set; Small and Mini layouts also switch the tip to a darker colour.
     */
    private void showRecordTooLong() {
        if (scaleType == ScaleType.Small || scaleType == ScaleType.Mini) {
            tipText.setTextColor(AppContext.getColor(R.color.black_fade));
        }
        tipText.setText(R.string.co_publish_too_long);
    }

    // Picks the layout size that fits the photo square plus frames and controls on this screen.
    protected  void initScaleType() {
        // padding is the action bar height plus a margin; the photo square is as tall as the
        // screen is wide, as updateLayoutSize sets it.
        int padding = ViewUtils.getActionbarHeight()
                + ViewUtils.getDimenPx(R.dimen.normal_large_margin);
        int largeFrameHeight = ViewUtils.getDimenPx(R.dimen.frame_large_height);
        int smallFrameHeight = ViewUtils.getDimenPx(R.dimen.frame_small_height);
        int largeOperationHeight = ViewUtils.getDimenPx(R.dimen.co_publish_operation_height_large);
        int smallOperationHeight = ViewUtils.getDimenPx(R.dimen.co_publish_operation_height_small);
        // Example with a 720 px wide, 1280 px high screen, padding 150, large and small frame 150
        // and 100, large and small controls 300 and 200: Large needs 300+150+720+150 = 1320 >
        // 1280; Mini threshold 200+100+720+150 = 1170 is met; Small threshold 300+100+720+150 =
        // 1270 is met, so Middle is chosen.
        if (PapaApplication.getScreenHeight() <
                largeOperationHeight+largeFrameHeight+(PapaApplication.getScreenWidth()+padding)) {
            if (PapaApplication.getScreenHeight() <
                    smallOperationHeight+smallFrameHeight+PapaApplication.getScreenWidth()+padding) {
                scaleType = ScaleType.Mini;
            } else if (PapaApplication.getScreenHeight() <
                    largeOperationHeight+smallFrameHeight+PapaApplication.getScreenWidth()+padding) {
                scaleType = ScaleType.Small;
            } else {
                scaleType = ScaleType.Middle;
            }
        } else {
            scaleType = ScaleType.Large;
        }
    }

    @Override
    public int getLayoutResource() {
        // Called from onCreateView, so it relies on initScaleType having run in onCreate; a null
        // scaleType falls through to the default large layout.
        if (scaleType == ScaleType.Mini || scaleType == ScaleType.Small) {
            return R.layout.fragment_co_publish_small;
        } else if (scaleType == ScaleType.Middle) {
            return R.layout.fragment_co_publish_middle;
        }
        return R.layout.fragment_co_publish;
    }

    /**
     * Only acts while the photo panel is visible, and resets the next button label to do_next,
     * which moves a "done" state back to the photo step.
     */
    protected void selectPhoto(int index) {
        if (photoContainer.getVisibility() == View.VISIBLE) {
            doNextText.setText(R.string.do_next);
            // With a photo already chosen and a different slot tapped, the photo moves: the new
            // slot gets it at full size and the old slot goes back to the placeholder at wrap
            // size. A tap on the same slot or with no photo yet opens the source dialog for that
            // slot instead.
            if (localImage != null && currentPhotoIndex != index) {
                AntiAliasImageView image = (AntiAliasImageView) photoViews
                        .get(index).findViewById(R.id.photo);
                image.setImageResource(R.drawable.co_publish_camera);
                image.getLayoutParams().width = LayoutParams.MATCH_PARENT;
                image.getLayoutParams().height = LayoutParams.MATCH_PARENT;
                // LocalImageInfo carries either a URI (in-app camera) or a file (crop result built
                // from a path); a null URI means the file path is used directly.
                if (localImage.getImageUri() == null) {
                    image.setLocalImage(localImage.getImageFile().getPath());
                } else {
                    image.setLocalImage(getLocalImagePath(localImage.getImageUri()));
                }
                image = (AntiAliasImageView) photoViews.get(currentPhotoIndex)
                        .findViewById(R.id.photo);
                image.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
                image.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
                image.setImageResource(R.drawable.co_publish_camera);
                currentPhotoIndex = index;
            } else {
                // The index is set before the dialog opens, so the later camera or crop result
                // lands in this slot.
                currentPhotoIndex = index;
                showPhotoSourceDialog();
            }
        }
    }

    private void openSystemCamera() {
        // Clearing the pending flag lets capturePhoto work; request code 11 is the case
        // onActivityResult handles with the same output file.
        isCameraPending = false;
        CameraUtil.show(this, 11, getPhotoOutputFile());
    }

    protected void openGallery() {
        // Request code 12 matches the gallery case in onActivityResult, which crops into the same
        // temp file.
        GalleryUtil.show(this, 12, getTempImageFile());
    }

    private void openPapaCamera() {
        isCameraPending = false;

        // The invite code label is hidden while the camera covers the photo panel;
        // showPhotoContainer shows it again.
        if (!TextUtils.isEmpty(inviteCode)) {
            inviteCodeView.setVisibility(View.GONE);
        }

        // An existing camera only has its preview restarted; the first time the camera is fully
        // set up.
        if (cameraSetUp.hasCameraSetUp()) {
            cameraSetUp.restartPreview();
        } else {
            cameraSetUp.setUpCamera();
        }

        cameraSetUp.initializeFocusTone();
        cameraSetUp.showCameraTopView();
        showCameraPreview();

        // Slides the photo panel left by its own width over 300 ms; fillAfter keeps it off screen
        // until the end callback sets GONE, and that GONE state is what capturePhoto uses to
        // choose takePhoto.
        final Animation animation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(300);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                photoContainer.setVisibility(View.GONE);
                photoContainer.clearAnimation();
            }
        });
        photoContainer.startAnimation(animation);
    }

    protected void showPhotoSourceDialog() {
        if (getActivity() != null) {
            PapaDialogBuilder builder = new PapaDialogBuilder(getActivity());
            builder.setIconItems(PapaDialogBuilder.choosePicItem(),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Item 0 opens the camera and item 1 the gallery; other indices do
                            // nothing.
                            switch (which) {
                                case 0:
                                    startCameraCapture();
                                    break;
                                case 1:
                                    openGallery();
                                    break;
                            }
                        }
                    }).create().show();
        }
    }

    private void startCameraCapture() {
        // The preference defaults to true; the in-app camera is only used when
        // Utils.hasGingerbread() is also true, otherwise the system camera is used.
        if (Preferences.getInstance().getBoolean("USE_PAPACAMERA", true)) {
            if (Utils.hasGingerbread()) {
                openPapaCamera();
            } else {
                openSystemCamera();
            }
        } else {
            openSystemCamera();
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

    private void updateLayoutSize() {
        // The photo square is screen width on each side; the bottom controls get the remaining
        // height minus the action bar, or half of it for Mini. Example: 1280 high, 720 wide,
        // action bar 100 gives 1280-720-100 = 460 px, or 510 px for Mini.
        photoContainer.getLayoutParams().width = PapaApplication.getScreenWidth();
        photoContainer.getLayoutParams().height = PapaApplication.getScreenWidth();
        bottomLayout.getLayoutParams().width = PapaApplication.getScreenWidth();
        int v = ViewUtils.getActionbarHeight();
        int height;
        if (scaleType == ScaleType.Mini) {
            height = v / 2;
        } else {
            height = v;
        }
        bottomLayout.getLayoutParams().height
                = PapaApplication.getScreenHeight() - PapaApplication.getScreenWidth() - height;
        rootView.requestLayout();
    }

    private void capturePhoto() {
        // Until a camera has been opened there is nothing to capture, so the user is told to pick
        // a slot first.
        if (isCameraPending) {
            Toaster.toastShort(R.string.co_publish_choose_position);
            return;
        }
        // With the photo panel visible the button reopens the slot choice; with the camera showing
        // it takes a picture, which comes back through onPhotoTaken.
        if (photoContainer.getVisibility() == View.VISIBLE) {
            selectPhoto(currentPhotoIndex);
        } else {
            cameraSetUp.takePhoto();
        }
    }

    protected void pausePlayback() {
        WavPlayController.getInstance().pause();
    }

    protected boolean isReadyToPublish() {
        return recordInfo != null && localImage != null;
    }

    protected void onNextClick() {
        // The button label doubles as the step state: when it reads the "done" string the post is
        // submitted, otherwise the screen moves on to the recording step.
        if (StringUtils.equals(doNextText.getText().toString(),
                getString(R.string.done))) {
            submitPublish();
        } else {
            showFinishedRecordState();
        }
    }

    private void submitPublish() {
        // Returns without feedback unless both a photo and a recording exist.
        if (!isReadyToPublish()) {
            return;
        }

        // The uploading dialog is not dismissed by back; a back press there shows the exit
        // confirmation instead.
        LoadingDialogFragment.newInstance(R.string.uploading).setNeedDismissOnBack(false)
                .setLoadingBackListener(new LoadingDialogFragment.LoadingBackListener() {
                    @Override
                    public void onClick() {
                        showExitConfirm();
                    }
                })
                .showLoading(getFragmentManager(), getSimpleName());

        if (localImage != null) {
            // The slot for currentPhotoIndex is read as child currentPhotoIndex + 1, so index 0
            // maps to the container's second child.
            View view = fakePhotoContainer.getChildAt(currentPhotoIndex + 1);
            AntiAliasImageView image = (AntiAliasImageView) view.findViewById(R.id.photo);
            image.getLayoutParams().width = LayoutParams.MATCH_PARENT;
            image.getLayoutParams().height = LayoutParams.MATCH_PARENT;
            image.setPlayGradientAnimation(Boolean.FALSE);
            // Saving waits for this load callback, so the snapshot is taken only after the image
            // has been drawn into the slot.
            image.setOnLoadListener(new PaImageView.OnLoadListener() {
                @Override
                public void onLoad(Bitmap bitmap, String url) {
                    saveComposedImage();
                }
            });

            if (localImage.getImageUri() == null) {
                image.setLocalImage(localImage.getImageFile().getPath());
            } else {
                image.setLocalImage(getLocalImagePath(localImage.getImageUri()));
            }
        }

        // Recording and both players are stopped right after the image load starts, before the
        // snapshot is saved.
        stopRecording(false);
        mediaController.stop();
        WavPlayController.getInstance().stop();
    }

    private void saveComposedImage() {
        // Snapshot of the composed frame container at its current size; see captureViewBitmap for
        // when it can be null.
        composedBitmap = captureViewBitmap(fakePhotoContainer);
        // cancelAndExit marks the template service as canceled, and in that case nothing is saved.
        if (!PhotoTemplateService.isCanceled()) {
            SaveImageTask saveTask = new SaveImageTask(getActivity()
                    .getContentResolver()) {
                @Override
                protected void onPostExecute(String result) {
                    onImageSaved(result);
                }

                // The saved result string is not passed on; subclasses only learn that saving
                // finished.
                protected void onImageSaved(String result) {
                    onSaveFinished();
                }
            };
            saveTask.execute(composedBitmap);
        }
    }

    protected void onSaveFinished() {

    }

    /**
     * Order matters: the recording is force-stopped and both players stopped before the draft is
     * dropped. The timeout flag is cleared so a new take can start, subclasses are told, and
     * recordInfo is nulled so updateRecordUi shows the idle controls.
     */
    private void resetRecord() {
        stopRecording(true);
        mediaController.stop();
        WavPlayController.getInstance().stop();
        recordTouchListener.cancelDraftRecordInfo();
        RecordUtil.hideRecordLayout(recordLayout);
        recordTouchListener.setTimeOut(false);
        onRecordCleared();
        clearRecordInfo();
        recordButton.setClickable(false);
    }

    private void stopRecording(boolean force) {
        if (recordTouchListener != null) {
            // force is passed straight to the listener: resetRecord forces the stop, submitPublish
            // does not.
            recordTouchListener.forceStopRecord(force);
        }
    }

    protected void onRecordCleared() {

    }

    private void clearRecordInfo() {
        recordInfo = null;
        updateRecordUi();
    }

    /**
     * Dismisses the upload dialog by the same tag used to show it, marks the template service
     * canceled so a pending save is skipped, resets the recording, then opens the discovery screen
     * and finishes this activity.
     */
    private void cancelAndExit() {
        LoadingDialogFragment.dismissLoading(getFragmentManager(), getSimpleName());
        PhotoTemplateService.setCanceled();
        resetRecord();
        CopublishDiscoveryActivity.show(getActivity());
        getActivity().finish();
    }

    @Override
    public void onActionbarBackPressed() {
        if (getActivity() != null) {
            // With nothing captured the screen is left at once; otherwise the user must confirm.
            if (recordInfo == null && localImage == null) {
                cancelAndExit();
            } else {
                showExitConfirm();
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        super.onBackPressed();
        // While a locked recording is running and has not timed out, back acts as releasing the
        // record button at (0, 0) and the event is consumed.
        if (recordTouchListener != null
                && recordTouchListener.isRecordLock() && !recordTouchListener.isTimeOut()) {
            recordTouchListener.doActionUp(recordButton, 0, 0);
            return true;
        }
        // Returning false leaves the back press to the host when there is nothing to lose.
        if (recordInfo == null && localImage == null) {
            return false;
        }
        showExitConfirm();
        return true;
    }

    protected void showExitConfirm() {
        if (cancelDialog != null  && !cancelDialog.isShowing()) {
            cancelDialog.show();
        }
    }

    @Override
    public boolean isInterceptKey(KeyEvent event) {
        // Only back key-down events are routed to onBackPressed; other keys and key-up events are
        // not intercepted.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return onBackPressed();
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.replay_layout_A:
                onReplayAClick();
                break;
            case R.id.replay_layout_B:
                onReplayBClick();
                break;
            case R.id.co_publish_capture_photo:
                capturePhoto();
                break;
            case R.id.co_publish_do_previous:
                onPreviousClick();
                break;
            case R.id.co_publish_do_next:
                onNextClick();
                break;
            case R.id.allow_co_publish:
                // Each tap flips the permission flag and mirrors it in the icon's selected state.
                allowCoPublish = allowCoPublish ? false : true;
                allowCoPublishIcon.setSelected(allowCoPublish);
                break;
            case R.id.allow_recommend:
                allowRecommend = allowRecommend ? false : true;
                allowRecommendIcon.setSelected(allowRecommend);
                break;
            default:
                break;
        }
    }

    /**
     * Empty hooks for the two replay areas; subclasses provide the playback behaviour.
     */
    protected void onReplayAClick() {

    }

    protected void onReplayBClick() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated layout depends on scaleType, which is why initScaleType runs in onCreate.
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
        coPublishLayout = (ViewGroup) rootView.findViewById(R.id.co_publish_layout);
        // The record controls start disabled and are enabled only by showFinishedRecordState.
        coPublishLayout.setEnabled(false);
        capturePhotoButton = (ImageView) coPublishLayout.findViewById(R.id.co_publish_capture_photo);
        capturePhotoButton.setOnClickListener(this);
        // The record button is looked up inside coPublishLayout; updateRecordUi casts it to
        // ImageView outside Small and Mini layouts.
        recordButton = coPublishLayout.findViewById(R.id.co_publish_record);
        tipText = (TextView) rootView.findViewById(R.id.tip_text);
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
        replaySeekBarA = (SeekBar) replayLayoutA.findViewById(R.id.seek_bar);
        replayLayoutB = (ViewGroup) rootView.findViewById(R.id.replay_layout_B);
        replayLayoutB.setOnClickListener(this);
        replayDurationB = (TextView) replayLayoutB.findViewById(R.id.replay_duration);
        replayIconB = (ImageView) replayLayoutB.findViewById(R.id.replay_icon);
        replaySeekBarB = (SeekBar) replayLayoutB.findViewById(R.id.seek_bar);
        coPublishAdLayout = (ViewGroup) rootView.findViewById(R.id.co_publish_ad);
        cameraAdImage = (PaImageView) rootView.findViewById(R.id.co_publish_camera_ad);
        inviteCodeText = (TextView) rootView.findViewById(R.id.button1);
        // Sizing, camera and record setup come last because they use the views bound above.
        updateLayoutSize();
        initCamera();
        initRecordTouch();
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loading dialog appears as soon as the fragment is created and waits for photoImage's
        // load.
        initDialogs();
        initScaleType();
        PhotoTemplateService.takeCanceled();
        // Caps recording length at 90 * 1000 = 90000 through RecordUtil before any recording can
        // start.
        RecordUtil.setMaxDuration(90 * 1000);
    }

    protected void showCameraPreview() {
        // Camera step: only the capture button stays visible, with navigation and the record
        // button hidden.
        doPreviousLayout.setVisibility(View.INVISIBLE);
        doNextLayout.setVisibility(View.INVISIBLE);
        capturePhotoButton.setVisibility(View.VISIBLE);
        recordButton.setVisibility(View.GONE);
        tipText.setVisibility(View.GONE);
    }

    protected void showPhotoContainer() {
        // The visibility guard keeps the slide-in from replaying and the camera from being closed
        // twice while the panel is already shown.
        if (photoContainer.getVisibility() != View.VISIBLE) {
            photoContainer.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(inviteCode)) {
                inviteCodeView.setVisibility(View.VISIBLE);
            }
            // Slides the panel back in from the left over 300 ms; the camera bar is hidden and the
            // preview and camera are released at the same time.
            final Animation animation = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
            animation.setDuration(300);
            animation.setFillAfter(true);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    photoContainer.clearAnimation();
                }
            });
            photoContainer.startAnimation(animation);
            cameraSetUp.hideCameraTopView();
            cameraSetUp.stopPreview();
            cameraSetUp.closeCamera();
        }
    }

    private Bitmap captureViewBitmap(View view) {
        // Draws the view at its current width and height; it returns null if the bitmap can't be
        // allocated.
        Bitmap viewBitmap = null;
        try {
            // ARGB_8888 uses 4 bytes per pixel. The 640×640 container needs 1,638,400 bytes, which
            // is why an OutOfMemoryError is caught and null is returned.
            viewBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                    Bitmap.Config.ARGB_8888);
            if (viewBitmap == null)
                return viewBitmap;
        } catch (OutOfMemoryError error) {
            Log.e(getSimpleName(), "createBitmap OutOfMemoryError");
            // After an allocation failure the collector and finalizers are requested before null
            // is returned to the caller.
            System.gc();
            System.runFinalization();
            return viewBitmap;
        }
        Canvas canvas = new Canvas(viewBitmap);
        // The filter adds its paint flags to every draw made through this canvas while the view
        // and its children render into the bitmap.
        PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(
                0, 3);
        canvas.setDrawFilter(drawFilter);
        view.draw(canvas);
        return viewBitmap;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled or failed results are ignored, leaving the current slot unchanged.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case 11:
                    // Camera result: the photo file goes to the crop step, whose result comes back
                    // as request code 13.
                    CameraUtil.handleFragmentResult(this, data, getPhotoOutputFile(),
                            13);
                    break;
                case 12:
                    // Gallery result is cropped to a square half the screen width, for example 360
                    // x 360 on a 720 px wide screen.
                    GalleryUtil.handleFragmentResult(this, data,
                            getTempImageFile(), 13,
                            PapaApplication.getScreenWidth() / 2, PapaApplication.getScreenWidth() / 2);
                    break;
                case 13:
                    if (data != null) {
                        if (!CollectionUtils.isEmpty(photoViews)) {
                            // The cropped image's file: address is carried in the Intent action, not in
                            // its data URI.
                            String path = data.getAction();
                            AntiAliasImageView image = (AntiAliasImageView) photoViews
                                    .get(currentPhotoIndex).findViewById(R.id.photo);
                            // The crop result fills the current slot, becomes the chosen photo,
                            // and shows the next button.
                            image.setLocalImage(path);
                            localImage = new LocalImageInfo(path);
                            doPreviousLayout.setVisibility(View.INVISIBLE);
                            doNextLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onError(int errorCode) {
        // Dismisses the uploading dialog by the same tag submitPublish used to show it.
        LoadingDialogFragment.dismissLoading(getFragmentManager(), getSimpleName());
    }

    @Override
    public boolean onRecordAction(int action, int x, int y) {
        boolean result = false;
        switch (action) {
            case MotionEvent.ACTION_UP:
                // Only a finger lift is handed to RecordUtil with its coordinates; other actions
                // report false.
                result = RecordUtil.recordButtonActionUp(recordLayout, x, y);
                break;
            default:
                break;
        }

        return result;
    }

    @Override
    public boolean onRecordCancel(int x, int y) {
        View cancelLayout = recordLayout.findViewById(R.id.record_cancel_layout);
        // True when the point lies inside the cancel area of the record overlay.
        return ViewUtils.isPointInView(x, y, cancelLayout);
    }

    @Override
    public void onRecordCountDown(final int seconds) {
        // Record callbacks are posted to the fragment's handler so the views change on that
        // handler's thread; a detached fragment skips the update.
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                RecordUtil.recordCountDown(recordLayout, getString(R.string.count_down_prefix),
                        getString(R.string.count_down_postfix), seconds);
            }
        });
    }

    @Override
    public void onRecordFinished(final RecordInfo info) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }

                if (info == null) {
                    return;
                }

                // The result is dropped when the fragment is detached, the info is null or the
                // fragment is not resumed.
                if (!isResumed()) {
                    return;
                }

                // Error code 1 shows the unknown-error toast and un-pauses the recorder; a result
                // with a path, at least 1500 duration and an existing file is kept. For example, a
                // duration of 1200 gets the too-short toast.
                if (info.getErrorCode() == 1) {
                    Toaster.toastShort(R.string.audio_recorder_error_unknown);
                    if (recordTouchListener != null) {
                        recordTouchListener.setRecordPause(false);
                    }
                } else if (info.getProcessedFilePath() != null && info.getDuration() >= 1500) {
                    File file = new File(info.getProcessedFilePath());
                    if (file.exists()) {
                        recordInfo = info;
                    } else {
                        if (recordTouchListener != null) {
                            recordTouchListener.setRecordPause(false);
                        }
                        Toaster.toastShort(R.string.empty_file);
                    }
                } else {
                    Toaster.toastShort(R.string.record_too_short);
                    if (recordTouchListener != null) {
                        recordTouchListener.setRecordPause(false);
                    }
                }
            }
        });
    }

    @Override
    public void onRecordLoading() {
        // The placeholder is stored right away rather than in the posted runnable, so
        // updateRecordUi there sees the Loading state and hides the navigation; an existing
        // recordInfo is left as is.
        if (recordInfo == null) {
            recordInfo = new RecordInfo();
            recordInfo.setRecordState(RecordState.Loading);
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                RecordUtil.showRecordLoading(recordLayout);
                updateRecordUi();
                onPlaybackPaused();
            }
        });
    }

    @Override
    public void onRecordPause(final RecordInfo info) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                recordInfo = info;
                updateRecordUi();
                RecordUtil.hideRecordLayout(recordLayout);

                // Error 2 resets quietly and error 1 resets with a toast. A valid file goes to the
                // onRecordFileReady hook, a missing file is reported and reset, and anything
                // shorter than 1500 is reset with the too-short toast.
                if (info.getErrorCode() == 2) {
                    resetRecord();
                } else if (info.getErrorCode() == 1) {
                    Toaster.toastShort(R.string.audio_recorder_error_unknown);
                    resetRecord();
                } else if (info.getProcessedFilePath() != null
                        && info.getDuration() >= 1500) {
                    if (new File(info.getProcessedFilePath()).exists()) {
                        onRecordFileReady(info);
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
     * Hook for subclasses once a usable recording file exists; it is also called from
     * onRecordTimeOut.
     */
    protected void onRecordFileReady(RecordInfo info) {

    }

    @Override
    public void onRecordReset() {
        resetRecord();
        // After the reset the listener is told publishing is open again, as onRecordTimeOut also
        // does.
        recordTouchListener.setRecordPublishOpened(true);
    }

    @Override
    public void onRecordResume(final RecordInfo info) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Shows the record overlay for the resumed take and suspends the playback UI
                // through onPlaybackPaused.
                RecordUtil.showRecordLayout(recordLayout, info);
                updateRecordUi();
                onPlaybackPaused();
            }
        });
    }

    @Override
    public void onRecordStart(final RecordInfo info) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                recordInfo = info;
                updateRecordUi();
            }
        });
    }

    @Override
    public void onRecordStop(final RecordInfo info) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                // Same error handling as onRecordPause, except that a valid take is kept without
                // calling onRecordFileReady; a null info just redraws the idle controls.
                RecordUtil.hideRecordLayout(recordLayout);
                recordInfo = info;
                updateRecordUi();

                if (info != null) {
                    if (info.getErrorCode() == 2) {
                        resetRecord();
                    } else if (info.getErrorCode() == 1) {
                        Toaster.toastShort(R.string.audio_recorder_error_unknown);
                        resetRecord();
                    } else if (info.getProcessedFilePath() == null
                            || info.getDuration() < 1500) {
                        resetRecord();
                        Toaster.toastShort(R.string.record_too_short);
                    }
                }
            }
        });
    }

    @Override
    public void onRecordTimeOut(final RecordInfo info) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                // The timeout flag stops onBackPressed from simulating a button release until
                // resetRecord clears it. showRecordTooLong runs after updateRecordUi so its tip is
                // the one left showing.
                recordTouchListener.setTimeOut(true);
                RecordUtil.hideRecordLayout(recordLayout);
                onRecordFileReady(info);
                updateRecordUi();
                recordTouchListener.setRecordPublishOpened(true);
                showRecordTooLong();
            }
        });
    }

    @Override
    public void onRecordUpdate(long durationInMillis) {

    }

    @Override
    public void onRecordVolumeChanged(final int volume) {
        // Volume changes redraw the record overlay's level and cancel-area text on the handler.
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }

                RecordUtil.changeVolume(recordLayout, volume,
                        getString(R.string.cancel_area));
            }
        });
    }

    /**
     * Counts only the Recording state, while updateRecordUi treats Loading as recording too.
     */
    protected boolean isRecording() {
        return recordInfo != null
                && recordInfo.getRecordState() == RecordState.Recording;
    }

    protected void onPreviousClick() {
        // Returns to the photo step: the capture button is shown, the record controls are hidden
        // and disabled, and the photo panel comes back.
        doPreviousLayout.setVisibility(View.INVISIBLE);
        doNextLayout.setVisibility(View.VISIBLE);
        doNextText.setText(R.string.do_next);
        capturePhotoButton.setVisibility(View.VISIBLE);
        recordButton.setVisibility(View.GONE);
        tipText.setVisibility(View.GONE);
        showPhotoContainer();
        coPublishLayout.setEnabled(false);
    }

    protected void showFinishedRecordState() {
        // Record step: "done" is offered only when isReadyToPublish holds, otherwise next is
        // hidden with its do_next label. showPhotoContainer also closes the camera if it is open.
        doPreviousLayout.setVisibility(View.VISIBLE);
        if (isReadyToPublish()) {
            doNextText.setText(R.string.done);
            doNextLayout.setVisibility(View.VISIBLE);
        } else {
            doNextText.setText(R.string.do_next);
            doNextLayout.setVisibility(View.INVISIBLE);
        }
        capturePhotoButton.setVisibility(View.GONE);
        recordButton.setVisibility(View.VISIBLE);
        tipText.setVisibility(View.VISIBLE);
        showPhotoContainer();
        coPublishLayout.setEnabled(true);
    }

    protected void onRecordingStateChanged(boolean isRecording) {

    }

    protected void updateRecordUi() {
        // While recording or loading, navigation, the replay areas and the permission toggles are
        // locked and the action bar back is disabled; subclasses hear true through
        // onRecordingStateChanged.
        if (recordInfo != null && (recordInfo.getRecordState() == RecordState.Recording
                || recordInfo.getRecordState() == RecordState.Loading)) {
            doPreviousLayout.setVisibility(View.INVISIBLE);
            doNextLayout.setVisibility(View.INVISIBLE);
            // Small and Mini layouts change the button background; larger layouts treat the button
            // as an ImageView and swap its image.
            if (scaleType == ScaleType.Small || scaleType == ScaleType.Mini) {
                recordButton.setBackgroundResource(
                        R.drawable.co_publish_record_selected_small);
                tipText.setTextColor(AppContext.getColor(R.color.white));
            } else {
                ((ImageView)recordButton).setImageResource(R.drawable.publish_record_btn_red_selector);
            }

            tipText.setText(R.string.press_to_stop_record);
            cameraSetUp.disableActionbarBack();
            replayLayoutA.setClickable(false);
            replayLayoutB.setClickable(false);
            allowCoPublishLayout.setClickable(false);
            allowRecommendLayout.setClickable(false);
            onRecordingStateChanged(true);
        } else {
            if (recordButton.getVisibility() == View.VISIBLE) {
                // Previous becomes visible again only on the record step, where the record button
                // is shown.
                doPreviousLayout.setVisibility(View.VISIBLE);
            }
            if (scaleType == ScaleType.Small || scaleType == ScaleType.Mini) {
                recordButton.setBackgroundResource(R.drawable.co_publish_record_normal_small);
            } else {
                ((ImageView)recordButton).setImageResource(R.drawable.publish_continue_record_selector);
            }

            // A take of at least 1500 offers "done"; exactly 1500 qualifies, while 1499 hides
            // next.
            if (recordInfo != null && recordInfo.getDuration() >= 1500) {
                doNextText.setText(R.string.done);
                doNextLayout.setVisibility(View.VISIBLE);
                if (scaleType == ScaleType.Small || scaleType == ScaleType.Mini) {
                    tipText.setTextColor(AppContext.getContext()
                            .getResources().getColor(R.color.black_fade));
                }
                tipText.setText(R.string.continue_record);
            } else {
                doNextLayout.setVisibility(View.INVISIBLE);
                if (scaleType == ScaleType.Small || scaleType == ScaleType.Mini) {
                    tipText.setTextColor(AppContext.getContext()
                            .getResources().getColor(R.color.black_fade));
                    tipText.setText(R.string.publish_record_text);
                } else {
                    tipText.setText("");
                }
            }

            cameraSetUp.enableActionbarBack();
            replayLayoutA.setClickable(true);
            replayLayoutB.setClickable(true);
            allowCoPublishLayout.setClickable(true);
            allowRecommendLayout.setClickable(true);
            onRecordingStateChanged(false);
        }
    }

    @Override
    public void onRecordButtonEnable() {
        // The record button is re-enabled 400 ms after the listener asks for it.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                recordButton.setEnabled(true);
            }
        }, 400);
    }

    @Override
    public void onProgress(int progress) {
        progressRunnable.setProgress(progress);
        handler.post(progressRunnable);
    }

    /**
     * Pauses any recording, pauses playback and drops pending progress updates, then releases the
     * camera so onResume can restart the preview.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (recordTouchListener != null) {
            recordTouchListener.pause(recordButton, false);
        }
        if (isPlaying) {
            isPlaying = false;
            WavPlayController.getInstance().pause();
            onPausePlay();
            handler.removeCallbacks(progressRunnable);
        }
        cameraSetUp.stopPreview();
        cameraSetUp.closeCamera();
    }

    @Override
    public void onPhotoTaken(LocalImageInfo image) {
        // Images without a URI are ignored; a taken photo fills the current slot and brings the
        // photo panel back, which closes the camera.
        if (image != null) {
            if (image.getImageUri() != null) {
                localImage = image;
                AntiAliasImageView imageView = (AntiAliasImageView) photoViews
                        .get(currentPhotoIndex).findViewById(R.id.photo);
                imageView.getLayoutParams().width = LayoutParams.MATCH_PARENT;
                imageView.getLayoutParams().height = LayoutParams.MATCH_PARENT;
                imageView.setLocalImage(getLocalImagePath(image.getImageUri()));
                doPreviousLayout.setVisibility(View.INVISIBLE);
                doNextLayout.setVisibility(View.VISIBLE);
                showPhotoContainer();
            }
        }
    }

    @Override
    public void onPausePlay() {
        // Pending start, pause and stop posts are cleared so only the latest playback state change
        // runs.
        handler.removeCallbacks(startPlayRunnable);
        handler.removeCallbacks(pausePlayRunnable);
        handler.removeCallbacks(stopPlayRunnable);
        handler.post(pausePlayRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume no camera is running yet, because the camera opens from the source
        // dialog. On later resumes the preview that onPause closed is restarted while the camera
        // panel is showing.
        if (!isFirstCreated() && photoContainer.getVisibility() != View.VISIBLE) {
            cameraSetUp.restartPreview();
            cameraSetUp.initializeFocusTone();
        }
    }

    @Override
    public void onStartPlay() {
        handler.removeCallbacks(startPlayRunnable);
        handler.removeCallbacks(pausePlayRunnable);
        handler.removeCallbacks(stopPlayRunnable);
        handler.post(startPlayRunnable);
    }

    protected void startPlayback() {
        // The fragment registers before playback starts so progress and state callbacks reach it;
        // with no recording only the registration happens.
        WavPlayController.getInstance().registerProcessListener(this);
        if (recordInfo != null) {
            WavPlayController.getInstance().start(recordInfo.getPreviewAudioPath());
        }
    }

    protected void stopPlayback() {
        WavPlayController.getInstance().stop();
    }

    @Override
    public void onStopPlay() {
        // Ignored unless resumed; progress is reset to 0 and pending progress posts are removed
        // along with the state posts.
        if (isResumed()) {
            progressRunnable.setProgress(0);
            handler.removeCallbacks(startPlayRunnable);
            handler.removeCallbacks(pausePlayRunnable);
            handler.removeCallbacks(stopPlayRunnable);
            handler.removeCallbacks(progressRunnable);
            handler.post(stopPlayRunnable);
        }
    }

    /**
     * startPlayRunnable skips its work when the fragment is detached, while the pause and stop
     * runnables always clear isPlaying and release the wake lock.
     */
    private Runnable startPlayRunnable = new Runnable() {

        @Override
        public void run() {
            if (getActivity() != null) {
                isPlaying = true;
                onPlaybackStarted();
                onAcquireWakeLock();
            }
        }
    };

    private Runnable pausePlayRunnable = new Runnable() {

        @Override
        public void run() {
            isPlaying = false;
            onPlaybackPaused();
            onReleaseWakeLock();
        }
    };

    private Runnable stopPlayRunnable = new Runnable() {

        @Override
        public void run() {
            isPlaying = false;
            onPlaybackStopped();
            onReleaseWakeLock();
        }
    };

    protected void onPlaybackStarted() {

    }

    protected void onPlaybackPaused() {

    }

    protected void onPlaybackStopped() {

    }

    /**
     * Template results need no handling here.
     */
    @Override
    public void onSuccess(PhotoTemplate template) {

    }

    @Override
    public void onLoad(Bitmap bitmap, String url) {
        // photoImage's load listener: a failed load shows a toast and finishes the activity, and
        // the loading dialog is dismissed in both cases.
        if (bitmap == null) {
            Toaster.toastShort(R.string.fetch_image_failed);
            getActivity().finish();
        }
        dismissLoadingDialog();
    }
}
