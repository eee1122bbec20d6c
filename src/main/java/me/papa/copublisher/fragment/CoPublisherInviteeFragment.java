/*
 * Runs the invitee side of a co-publish. It reads an invite code from the arguments, then loads
 * the matching template from a serialized copy or from the server, and lays out its frame,
 * stickers, optional ad and the inviter's audio (track A). The user records a second track (B). A
 * plays through MediaController callbacks posted as runnables on the handler; B plays through the
 * base-class playback hooks; starting either stops the other. After the photo is saved, a
 * CreatePhotoTemplateTask and PhotoTemplateService build and draft the post, and onSuccess opens
 * the publish screen.
 */
package me.papa.copublisher.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.activity.CopublisherDiscoveryActivity;
import me.papa.activity.PublishActivity;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.audio.AudioProgressStore;
import me.papa.controller.MediaController;
import me.papa.audio.controller.WavPlayController;
import me.papa.copublisher.request.FetchInviteeTemplateRequest;
import me.papa.enumeration.PublishType;
import me.papa.fragment.LoadingDialogFragment;
import me.papa.http.ResponseMessage;
import me.papa.model.AudioInfo;
import me.papa.model.CoPublishTemplateInfo;
import me.papa.model.PhotoFrameInfo;
import me.papa.model.PhotoTemplate;
import me.papa.model.RecordInfo;
import me.papa.model.Sticker;
import me.papa.runnable.ProgressRunnable;
import me.papa.service.AuthHelper;
import me.papa.service.PhotoTemplateService;
import me.papa.task.CreatePhotoTemplateTask;
import me.papa.utils.CaptionUtil;
import me.papa.utils.CollectionUtils;
import me.papa.utils.Log;
import me.papa.utils.NetworkUtil;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;
import me.papa.widget.RotationLayout;
import me.papa.widget.image.PaImageView;

public class CoPublisherInviteeFragment extends CoPublisherBaseFragment {

    /**
     * Flipped by initDialogs at request start and again at finish. While true, initCamera skips a
     * new fetch, so a second request cannot start while one is in flight.
     */
    private boolean loading = false;
    /**
     * Created once on the first fetch and reused, so every later request reports to the same
     * callbacks object.
     */
    private RequestCallbacks requestCallbacks;
    private FetchInviteeTemplateRequest inviteeRequest;
    /**
     * Drives seek bar A for track A, while the inherited progressRunnable drives seek bar B. Its
     * last progress is what gets stored in AudioProgressStore when A is paused or restarted.
     */
    protected ProgressRunnable progressRunnable2 = new ProgressRunnable();

    /**
     * True between the MediaController start callback and the next pause or stop callback, or
     * until onPause. It decides whether tapping replay A pauses or plays.
     */
    private boolean audioPlaying;
    /**
     * Track A from the applied template. It stays null until applyTemplate gets past its early
     * return, and both the replay A handlers and the template upload read it.
     */
    private AudioInfo audioInfo;
    /**
     * Id of the template sticker that gets no slot view, both in applyTemplate and in
     * addStickerViews.
     */
    private String usedStickerId;

    /**
     * Posted by onStartPlay. The attachment check keeps it from touching views once the fragment
     * has left its activity. The seek bar maximum comes from the duration MediaController reports
     * for the active audio.
     */
    private Runnable startPlayingRunnable2 = new Runnable() {
        @Override
        public void run() {
            if (getActivity() != null) {
                audioPlaying = true;
                replayIconA.setSelected(true);
                previewSeekBarA.setVisibility(View.VISIBLE);
                previewSeekBarA.setMax(MediaController.getInstance().getActiveAudioDuration());
                onAcquireWakeLock();
            }
        }
    };

    /**
     * Posted by onPausePlay. It leaves seek bar A visible at its current position, so playback can
     * visibly resume from there.
     */
    private Runnable stopPlayingRunnable2 = new Runnable() {
        @Override
        public void run() {
            audioPlaying = false;
            replayIconA.setSelected(false);
            onReleaseWakeLock();
        }
    };

    /**
     * Posted by onStopPlay. Unlike the pause runnable, it hides seek bar A and rewinds it to 0.
     */
    private Runnable resetPlayingRunnable2 = new Runnable() {
        @Override
        public void run() {
            audioPlaying = false;
            replayIconA.setSelected(false);
            previewSeekBarA.setVisibility(View.GONE);
            previewSeekBarA.setProgress(0);
            onReleaseWakeLock();
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        startCapture();
    }

    @Override
    protected void onRecordCleared() {
        replayIconB.setVisibility(View.GONE);
    }

    @Override
    protected void handleRecordFinished(RecordInfo newInfo) {
        if (replayIconB.getVisibility() != View.VISIBLE) {
            replayIconB.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            inviteCode = getArguments().getString("me.papa.CoPublisherCodeFragment.ARGUMENTS_KEY_EXTRA_CODE");
        }
        needsPosition = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        inviteCodeView.setText(getString(R.string.co_invite_code_format, inviteCode));
        inviteCodeView.setVisibility(View.VISIBLE);
        replayLayoutB.setVisibility(View.VISIBLE);
        replayDurationB.setVisibility(View.VISIBLE);
        doNextText.setText(R.string.done);
        recordInfoLayout.setVisibility(View.VISIBLE);
        photoFramesLayout.setVisibility(View.INVISIBLE);
        progressRunnable.setSeekBar(previewSeekBarB);
        progressRunnable2.setSeekBar(previewSeekBarA);
        return rootView;
    }

    /**
     * Toggles rather than sets, so the loading flag is only right if every request start is paired
     * with exactly one finish. Example: start sets it true, finish sets it back to false.
     */
    protected void initDialogs() {
        if (!loading) {
            loading = true;
        } else {
            loading = false;
        }
    }

    /**
     * Returns a fresh RequestCallbacks. initCamera calls it only when no callbacks object exists
     * yet.
     */
    protected RequestCallbacks initRecordTouch() {
        return new RequestCallbacks();
    }

    protected FetchInviteeTemplateRequest createRequest(AbstractApiCallbacks<CoPublishTemplateInfo> callbacks) {
        return new FetchInviteeTemplateRequest(this, callbacks);
    }

    @Override
    protected void onReplayBClicked() {
        if (recordInfo != null) {
            if (wakeLocked) {
                pausePlayback();
            } else {
                startPreviewPlayback();
            }
        }
    }

    @Override
    protected void onPlaybackReleased() {
        replayIconB.setSelected(false);
    }

    @Override
    protected void onPlaybackAcquired() {
        replayIconB.setSelected(true);
        previewSeekBarB.setVisibility(View.VISIBLE);
        // The seek bar maximum is taken from WavPlayController, the player used for the local B
        // recording.
        previewSeekBarB.setMax(WavPlayController.getInstance().getDuration());
    }

    @Override
    protected void onPlaybackStopped() {
        replayIconB.setSelected(false);
        previewSeekBarB.setVisibility(View.GONE);
        previewSeekBarB.setProgress(0);
    }

    @Override
    protected void onReplayAClicked() {
        if (audioPlaying) {
            launchCameraCapture();
        } else {
            showRecordTooLong();
        }
    }

    private void showRecordTooLong() {
        // Registers this fragment for MediaController callbacks only once, so the start, pause and
        // stop runnables below are driven by it. It then stops B and saves A's current progress
        // before playing A.
        if (MediaController.getInstance().getMediaProcessListener() != this) {
            MediaController.getInstance().registerProcessListener(this);
        }
        if (audioInfo != null) {
            stopPlayback();
            AudioProgressStore.getInstance().add(audioInfo.getId(), progressRunnable2.getProgress());
            playComment(audioInfo);
        }
    }

    private void launchCameraCapture() {
        // Stores A's position before pausing. audioInfo is not null-checked here, but this path is
        // only reached while A is playing.
        AudioProgressStore.getInstance().add(audioInfo.getId(), progressRunnable2.getProgress());
        MediaController.getInstance().pause();
    }

    @Override
    protected void pausePlayback() {
        super.pausePlayback();
        replayIconB.setSelected(false);
    }

    @Override
    protected void startPreviewPlayback() {
        // Stops the MediaController (track A) as B starts, so the two tracks never play at the
        // same time.
        super.startPreviewPlayback();
        MediaController.getInstance().stop();
        replayIconB.setSelected(true);
    }

    @Override
    protected void onRecordingStateChanged(boolean isRecording) {
        if (recordInfo != null) {
            // Shows the recorded B length once a recording exists, and a default duration string
            // otherwise.
            replayDurationB.setText(Utils.formatCoPublishDuration(recordInfo.getDuration()));
        } else {
            replayDurationB.setText(R.string.co_publisher_default_duration);
        }
    }

    @Override
    protected void onPhotoSaved() {

        // The paths stay null when nothing has been recorded. The check on
        // PhotoTemplateService.isCanceled drops the save before any task starts.
        String filePath = null;
        String rawAudioPath = null;
        if (recordInfo != null) {
            filePath = recordInfo.getProcessedFilePath();
            rawAudioPath = recordInfo.getRawFilePath();
        }
        if (PhotoTemplateService.isCanceled()) {
            return;
        }
        // The task runs on compositeBitmap. onPostExecute then sets the co-publish fields and
        // hands the template to PhotoTemplateService, which downloads, transcodes and saves a
        // draft, in that order. The service then reports back through onSuccess or onError on this
        // fragment.
        new CreatePhotoTemplateTask(getActivity(), filePath, rawAudioPath) {
            @Override
            protected void onPostExecute(PhotoTemplate template) {
                try {
                    // A null template only shows a failure toast. The loading dialog is not
                    // dismissed on this path.
                    if (template == null) {
                        Toaster.toastLong(R.string.publisher_failure);
                        return;
                    }
                    if (CoPublisherInviteeFragment.this.getActivity() != null) {
                        template.setInviteCode(inviteCode);
                        template.setAllowCoPublish(allowCoPublish);
                        template.setAllowRecommend(allowRecommend);
                        // The raw length is the sum of both tracks. Example: 12000 ms recorded
                        // plus an 8000 ms template track gives 20000.
                        template.setRawAudioLength(recordInfo.getDuration() + audioInfo.getLengthInMillis());
                        template.setAudioInfoA(audioInfo);
                        template.setAudioFilePathB(recordInfo.getRawFilePath());
                        template.setTagJsonString(description);
                        PhotoTemplateService.setListener(CoPublisherInviteeFragment.this);
                        PhotoTemplateService.download(template);
                        PhotoTemplateService.transcode(template);
                        PhotoTemplateService.saveDraft(template);
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    Toaster.toastLong(R.string.publisher_failure);
                    LoadingDialogFragment.dismissLoading(getFragmentManager(), getSimpleName());
                } catch (Exception e) {
                    e.printStackTrace();
                    Toaster.toastLong(R.string.publisher_failure);
                    LoadingDialogFragment.dismissLoading(getFragmentManager(), getSimpleName());
                }
            }
        }.originalExecute(compositeBitmap);
    }

    /**
     * Fetches the template from the server. It checks, in order, that the fragment is attached,
     * that there is a network connection and that no fetch is in flight. The callbacks and request
     * are built lazily and kept for reuse.
     */
    protected void initCamera() {
        if (getActivity() == null) {
            Log.d(getSimpleName(), "Fragment not attached to Activity");
            return;
        }
        if (!NetworkUtil.hasConnection()) {
            Toaster.toastShort(R.string.error_network_unkown);
            return;
        }
        if (loading) {
            Log.d(getSimpleName(), "Is loading already set, not performing request");
            return;
        }

        if (requestCallbacks == null) {
            requestCallbacks = initRecordTouch();
        }
        if (inviteeRequest == null) {
            inviteeRequest = createRequest(requestCallbacks);
        }
        inviteeRequest.perform(inviteCode);
    }

    private void startCapture() {
        // A cached template for this code is applied directly with no network call. Only when none
        // is cached does the server fetch run. An empty code does neither.
        if (!TextUtils.isEmpty(inviteCode)) {
            CoPublishTemplateInfo coPublisherTemplateInfo = CoPublishTemplateInfo.loadSerializedTemplate(inviteCode);
            if (coPublisherTemplateInfo == null) {
                initCamera();
            } else {
                applyTemplate(coPublisherTemplateInfo);
            }
        }
    }

    /**
     * Rebuilds the fake photo container: first a full-size image of the pending bitmap, then one
     * view per sticker on top, skipping the used sticker. A frame that is null or has no stickers
     * leaves the container untouched.
     */
    private void addStickerViews(Bitmap pendingBitmap, PhotoFrameInfo photoFrameInfo) {
        if (photoFrameInfo == null || CollectionUtils.isEmpty(photoFrameInfo.getStickers())) {
            return;
        }
        List<Sticker> stickers = photoFrameInfo.getStickers();

        fakePhotoContainer.removeAllViews();
        PaImageView paImageView = new PaImageView(getActivity());
        paImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        paImageView.setImageBitmap(pendingBitmap);
        fakePhotoContainer.addView(paImageView);

        for (Sticker sticker : stickers) {
            if (StringUtils.equals(usedStickerId, sticker.getId())) {
                continue;
            }
            RotationLayout view = (RotationLayout) View.inflate(getActivity(), R.layout.layout_co_publish_frame_image, null);
            view.setRotation(sticker.getR());
            ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The scale maps template coordinates onto a fixed 640-pixel width. The sticker's x
            // and y are its centre, so half its scaled size is taken off. Example: bg width 1280
            // gives ratio 0.5, so w=200, h=100, x=400, y=300 become 100x50 at left 150, top 125.
            final float ratio = 640.0f / photoFrameInfo.getBgImageW();
            layoutParams.width = (int) (sticker.getW() * ratio);
            layoutParams.height = (int) (sticker.getH() * ratio);
            layoutParams.leftMargin = (int) (sticker.getX() * ratio - layoutParams.width / 2);
            layoutParams.topMargin = (int) (sticker.getY() * ratio - layoutParams.height / 2);
            view.init(layoutParams);
            // The RelativeLayout params copy the computed size and margins, and aligning to the
            // parent's top-left corner makes those margins absolute offsets.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(layoutParams);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            view.setLayoutParams(params);
            fakePhotoContainer.addView(view);
        }
    }

    /**
     * Opens the publish screen for the pending post just saved as a draft, flagged as a co-publish
     * submit. The extra keys are plain literal strings.
     */
    private void launchPublish(String pendingPostId) {
        Intent extras = new Intent();
        extras.putExtra("PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_FROM_DRAFT", true);
        extras.putExtra("PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_ID", pendingPostId);
        extras.putExtra("PublisherSubmitFragment.INTENT_EXTRA_CO_PUBLISH", true);
        extras.putExtra("me.papa.activity.PublisherActivity.INTENT_EXTRA_PUBLISH_TYPE", PublishType.Submit.getValue());
        extras.putExtra("me.papa.activity.PublisherActivity.INTENT_EXTRA_ANIMATE_TYPE", 1);
        PublishActivity.show(getActivity(), extras, 0);
    }

    private void applyTemplate(CoPublishTemplateInfo coPublisherTemplateInfo) {
        // If the template has no frame or no stickers, nothing is applied: audioInfo, the flags
        // and the tags all keep their previous values.
        if (coPublisherTemplateInfo == null || coPublisherTemplateInfo.getPhotoFrame() == null ||
                CollectionUtils.isEmpty(coPublisherTemplateInfo.getPhotoFrame().getStickers())) {
            return;
        }
        this.usedStickerId = coPublisherTemplateInfo.getUsedSticker();
        showAdImage(coPublisherTemplateInfo);

        // init photo frame
        List<PhotoFrameInfo> photoFrames = new ArrayList<PhotoFrameInfo>();
        PhotoFrameInfo photoFrame = coPublisherTemplateInfo.getPhotoFrame();
        photoFrames.add(photoFrame);
        photoFramesLayout.updateFrames(photoFrames);

        // Track A is shown with its length from getLength. The template upload later reads
        // getLengthInMillis instead.
        audioInfo = coPublisherTemplateInfo.getAudio();
        replayLayoutA.setVisibility(View.VISIBLE);
        long audioLength = audioInfo.getLength();
        replayDurationA.setText(Utils.getCoAudioTimeStr(audioLength));
        replayIconA.setVisibility(View.VISIBLE);
        previewSeekBarA.setVisibility(View.VISIBLE);

        allowCoPublish = coPublisherTemplateInfo.getAllowPublish();
        allowRecommend = coPublisherTemplateInfo.getAllowRecommend();

        // The description is overwritten only when the template has tags. Otherwise any earlier
        // value is kept.
        if (!CollectionUtils.isEmpty(coPublisherTemplateInfo.getTags())) {
            description = CaptionUtil.getTagJsonString(coPublisherTemplateInfo.getTags());
        }

        // init stickers
        if (CollectionUtils.isEmpty(photoViews)) {
            photoViews = new ArrayList<ViewGroup>();
        }
        final PhotoFrameInfo frameInfo = coPublisherTemplateInfo.getPhotoFrame();
        List<Sticker> stickers = frameInfo.getStickers();
        int slotIndex = 0;
        // The background image URL is requested at the frame's own background width and height.
        photoImage.setUrl(coPublisherTemplateInfo.getImage().createImageUrl(frameInfo.getBgImageW(), frameInfo.getBgImageH()));

        for (final Sticker sticker : stickers) {
            if (StringUtils.equals(usedStickerId, sticker.getId())) {
                continue;
            }
            // The slot index counts only the views added in this loop, so skipping the used
            // sticker does not leave a gap. Example: stickers s1, s2 and s3 with s2 used give s1
            // slot 0 and s3 slot 1.
            final int current = slotIndex;
            RotationLayout view = (RotationLayout) View.inflate(getActivity(), R.layout.layout_co_publish_frame_image, null);
            view.setRotation(sticker.getR());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored while recording. Otherwise the sticker id becomes the
                    // placeholder text and that slot becomes the active one.
                    if (isRecording()) {
                        return;
                    }
                    placeholderText = sticker.getId();
                    switchPhotoSlot(current);
                }

            });
            ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Same centre-to-corner placement as addStickerViews, but scaled to the screen width
            // instead of 640. Example: a 1080 px screen with a 1080 bg width gives ratio 1, so
            // sizes and positions are used unchanged.
            final float ratio = 1.0f * PapaApplication.getScreenWidth() / photoFrame.getBgImageW();
            layoutParams.width = (int) (sticker.getW() * ratio);
            layoutParams.height = (int) (sticker.getH() * ratio);
            layoutParams.leftMargin = (int) (sticker.getX() * ratio - layoutParams.width / 2);
            layoutParams.topMargin = (int) (sticker.getY() * ratio - layoutParams.height / 2);
            view.init(layoutParams);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(layoutParams);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            view.setLayoutParams(params);
            photoViews.add(view);
            photoContainer.addView(view);
            slotIndex++;
        }
    }

    private void showAdImage(CoPublishTemplateInfo coPublisherTemplateInfo) {
        // The ad overlay is shown only when the template has an ad image; otherwise the method
        // returns with the overlay untouched.
        if (!TextUtils.isEmpty(coPublisherTemplateInfo.getAdImage())) {
            adLayout.setVisibility(View.VISIBLE);
        } else {
            return;
        }
        // An empty click listener makes the overlay clickable, so taps on it are consumed instead
        // of reaching the views underneath.
        adLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // do nothing
            }
        });
        cameraAdImage.setUrl(coPublisherTemplateInfo.getAdImage());
        adButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCameraPanel();
            }
        });
    }

    private void showCameraPanel() {
        // Fades the ad overlay from full to zero alpha over 500 ms. setFillAfter holds it
        // transparent until the end callback sets it to GONE.
        Animation animation = new AlphaAnimation(1, 0);
        animation.setDuration(500);// duration - half a second
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // do nothing
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // do nothing
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                adLayout.setVisibility(View.GONE);
                // Clearing the animation after GONE removes the held zero-alpha transform, so a
                // later VISIBLE shows the overlay opaque.
                adLayout.clearAnimation();
            }
        });
        adLayout.startAnimation(animation);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses A when the fragment pauses. onPausePlay is called directly to post the UI reset,
        // and pending progress updates are cancelled.
        if (audioPlaying) {
            audioPlaying = false;
            MediaController.getInstance().pause();
            onPausePlay(audioInfo, progressRunnable2.getProgress());
            handler.removeCallbacks(progressRunnable2);
        }
    }

    @Override
    public void onSuccess(PhotoTemplate photoTemplate) {
        // Detaches this fragment from the service first. Nothing below runs if takeCanceled
        // reports a cancel.
        PhotoTemplateService.setListener(null);
        if (!PhotoTemplateService.takeCanceled()) {
            // The publish screen opens only if the fragment is attached, the user is logged in and
            // the template allows co-publishing. The activity is finished either way.
            if (getActivity() != null && AuthHelper.getInstance().isLogined() && allowCoPublish) {
                launchPublish(photoTemplate.getPendingPostKey());
            }

            LoadingDialogFragment.dismissLoading(getFragmentManager(), getSimpleName());
            if (getActivity() != null) {
                getActivity().finish();
            }
            // The success toast is posted to the handler rather than shown inline.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toaster.toastShort(R.string.upload_success);
                }
            });
        }
    }

    @Override
    public void onError(int code) {
        // After the base handling, a failed template send takes the user to the co-publisher
        // discovery screen and closes this one.
        super.onError(code);
        if (getActivity() != null) {
            CopublisherDiscoveryActivity.show(getActivity());
            getActivity().finish();
        }
    }

    @Override
    public void onPausePlay(AudioInfo audioInfo, int progress) {
        handler.removeCallbacks(startPlayingRunnable2);
        handler.removeCallbacks(stopPlayingRunnable2);
        handler.removeCallbacks(resetPlayingRunnable2);
        handler.post(stopPlayingRunnable2);
    }

    @Override
    public void onStartPlay(AudioInfo audioInfo, int progress) {
        handler.removeCallbacks(startPlayingRunnable2);
        handler.removeCallbacks(stopPlayingRunnable2);
        handler.removeCallbacks(resetPlayingRunnable2);
        handler.post(startPlayingRunnable2);
    }

    @Override
    public void onStopPlay(AudioInfo audioInfo, boolean completed) {
        // Stop callbacks that arrive while the fragment is not resumed are ignored, so any stored
        // progress and the seek bar state are kept.
        if (!isResumed()) {
            return;
        }
        // A stop clears the stored position and the progress, so the next play starts from the
        // beginning.
        AudioProgressStore.getInstance().delete(audioInfo.getId());
        progressRunnable2.setProgress(0);
        handler.removeCallbacks(startPlayingRunnable2);
        handler.removeCallbacks(stopPlayingRunnable2);
        handler.removeCallbacks(resetPlayingRunnable2);
        handler.removeCallbacks(progressRunnable2);
        handler.post(resetPlayingRunnable2);
    }

    @Override
    public void onProgress(AudioInfo audioInfo, int progress) {
        // Each progress value is stored in the runnable, which is then posted to update seek bar
        // A.
        progressRunnable2.setProgress(progress);
        handler.post(progressRunnable2);
    }

    @Override
    public void onLoad(Bitmap pendingBitmap, String path) {
        super.onLoad(pendingBitmap, path);
        // After the base class loads the pending bitmap, the sticker overlay is rebuilt for the
        // frame currently selected.
        addStickerViews(pendingBitmap, photoFramesLayout.getCurrentFrame());
    }

    /**
     * Callbacks for the template fetch. The start and finish hooks each flip the loading flag.
     */
    protected class RequestCallbacks extends AbstractApiCallbacks<CoPublishTemplateInfo> {

        @Override
        public void onRequestStart() {
            initDialogs();
        }

        @Override
        protected void onSuccess2(CoPublishTemplateInfo item) {
            // A fetched template goes through the same applyTemplate path as a cached one.
            applyTemplate(item);
        }

        @Override
        protected void onResponse(ApiResponse<CoPublishTemplateInfo> response) {
            // This path shows the response message and then closes the screen if the fragment is
            // still attached.
            ResponseMessage.show(AppContext.getContext(), response);
            if (getActivity() != null) {
                getActivity().finish();
            }
        }

        @Override
        public void onRequestFinished() {
            initDialogs();
        }
    }
}
