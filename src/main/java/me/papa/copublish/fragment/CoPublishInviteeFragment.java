/*
 * Lets an invitee join a co-publish: the invite code from the arguments selects a template, loaded
 * from the serialized cache or fetched from the server, and applyTemplate then shows the ad, the
 * photo frame, the inviter's audio as track A and tappable sticker views. Track A plays through
 * mediaController, whose callbacks post runnables to handler that update the replay A widgets.
 * Track B is the local recording, played through the base class and WavPlayController. After
 * saving, onSaveFinished builds a PhotoTemplate and hands it to PhotoTemplateService, whose
 * onSuccess callback starts publishing and closes the activity.
 */
package me.papa.copublish.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import me.papa.PapaApplication;
import me.papa.R;
import me.papa.activity.CopublishDiscoveryActivity;
import me.papa.activity.PublishActivity;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractApiCallbacks;
import me.papa.audio.AudioProgressStore;
import me.papa.controller.WavPlayController;
import me.papa.copublish.request.FetchInviteeTemplateRequest;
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

public class CoPublishInviteeFragment extends CoPublishBaseFragment {

  /**
   * Inviter's audio, set by applyTemplate; the track A play, pause and progress-store paths all
   * read it.
   */
  private AudioInfo audioInfo;
  /**
   * Created on the first fetch and reused for later fetches.
   */
  private FetchInviteeTemplateRequest inviteeTemplateRequest;
  /**
   * Flipped by initDialogs at request start and again at request finish; initCamera refuses to
   * fetch while it is true.
   */
  private boolean loading = false;
  /**
   * Track A play state, set only by the posted runnables and onPause; onReplayAClick uses it to
   * choose between pause and play.
   */
  private boolean playing;

  private RequestCallbacks requestCallbacks;
  /**
   * Sticker already taken by the inviter; both drawing loops skip the sticker with this id.
   */
  private String usedStickerId;

  /**
   * Progress of track A, bound to replaySeekBarA in onCreateView and reposted on every onProgress.
   */
  protected ProgressRunnable progressUpdater = new ProgressRunnable();

  /**
   * Runs on the handler after onStartPlay; the attachment check matters because the post can run
   * after the fragment is detached. Setting the max to the active audio duration lets played-time
   * values map directly onto the bar.
   */
  private Runnable startPlayRunnable2 = new Runnable() {

    @Override
    public void run() {
      if (getActivity() != null) {
        playing = true;
        replayIconA.setSelected(true);
        replaySeekBarA.setVisibility(View.VISIBLE);
        replaySeekBarA.setMax(mediaController.getActiveAudioDuration());
        onAcquireWakeLock();
      }
    }
  };

  /**
   * Pause keeps the seek bar visible at its current position, unlike stop.
   */
  private Runnable pausePlayRunnable2 = new Runnable() {

    @Override
    public void run() {
      playing = false;
      replayIconA.setSelected(false);
      onReleaseWakeLock();
    }
  };

  /**
   * Stop hides the bar and resets it to 0 so the next start begins from an empty bar.
   */
  private Runnable stopPlayRunnable2 = new Runnable() {

    @Override
    public void run() {
      playing = false;
      replayIconA.setSelected(false);
      replaySeekBarA.setVisibility(View.GONE);
      replaySeekBarA.setProgress(0);
      onReleaseWakeLock();
    }

  };

  /**
   * Starts track A: it makes this fragment the process listener if it is not already, stops track
   * B playback and stores the current progress under the audio id before calling playComment.
   */
  private void showRecordTooLong() {
    if (mediaController.getMediaProcessListener() != this) {
      mediaController.registerProcessListener(this);
    }

    if (audioInfo != null) {
      stopPlayback();
      AudioProgressStore.getInstance().add(audioInfo.getId(), progressUpdater.getProgress());
      playComment(audioInfo);
    }
  }

  /**
   * Pauses track A, storing its progress under the audio id first.
   */
  private void openSystemCamera() {
    AudioProgressStore.getInstance().add(audioInfo.getId(), progressUpdater.getProgress());
    mediaController.pause();
  }

  /**
   * Fades coPublishAdLayout out over 500 ms; fillAfter keeps it transparent until the end, where
   * it is set to GONE and its animation cleared, so it stops taking space and touches.
   */
  private void openPapaCamera() {
    final Animation animation = new AlphaAnimation(1.f, 0.f);
    // Change alpha from fully visible to invisible
    animation.setDuration(500);
    // duration - half a second
    animation.setFillAfter(true);
    animation.setAnimationListener(new Animation.AnimationListener() {

      @Override
      public void onAnimationEnd(Animation animation) {
        coPublishAdLayout.setVisibility(View.GONE);
        coPublishAdLayout.clearAnimation();
      }

      @Override
      public void onAnimationRepeat(Animation arg0) {

      }

      @Override
      public void onAnimationStart(Animation arg0) {

      }
    });
    // Start animating the ad layout
    coPublishAdLayout.startAnimation(animation);
  }

  /**
   * Entry point from onActivityCreated; an empty invite code loads nothing. A cached template
   * skips the network entirely.
   */
  private void startCameraCapture() {
    // invite code should not be empty
    if (TextUtils.isEmpty(inviteCode)) {
      return;
    }

    // use the cached template if present, else fetch it from the server
    CoPublishTemplateInfo cacheInfo = CoPublishTemplateInfo.loadSerializedTemplate(inviteCode);

    // Without a cache, initCamera fetches, and a successful response reaches applyTemplate through
    // RequestCallbacks.onSuccess.
    if (cacheInfo == null) {
      initCamera();
    } else {
      applyTemplate(cacheInfo);
    }
  }

  /**
   * Rebuilds fakePhotoContainer from the loaded bitmap plus every sticker except the used one;
   * these views get no click listener. With no frame or no stickers, the container is left
   * untouched.
   */
  private void drawStickerFrames(Bitmap bitmap, PhotoFrameInfo frameInfo) {
    if (frameInfo == null || CollectionUtils.isEmpty(frameInfo.getStickers())) {
      return;
    }

    List<Sticker> stickers = frameInfo.getStickers();
    fakePhotoContainer.removeAllViews();

    // draw photo
    PaImageView photoImage = new PaImageView(getActivity());
    LayoutParams photoLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    photoImage.setLayoutParams(photoLayoutParams);
    photoImage.setImageBitmap(bitmap);
    fakePhotoContainer.addView(photoImage);

    // layout params in cloud is based on 640x640 images, so here are the converts
    final float wFactor = 640.0F / frameInfo.getBgImageW();

    for (final Sticker sticker : stickers) {
      // ignore selected sticker
      if (StringUtils.equals(usedStickerId, sticker.getId())) {
        continue;
      }

      final RotationLayout layout = (RotationLayout) View.inflate(getActivity(), R.layout.layout_co_publish_frame_image, null);
      layout.setRotation(sticker.getR());

      final MarginLayoutParams layoutParams = new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      // Sticker x and y are centres: with w = 200, x = 400 and factor 0.5, width = 100 and
      // leftMargin = 400 * 0.5 - 100 / 2 = 150.
      layoutParams.width = (int) (sticker.getW() * wFactor);
      layoutParams.height = (int) (sticker.getH() * wFactor);
      layoutParams.leftMargin = (int) (sticker.getX() * wFactor - layoutParams.width / 2);
      layoutParams.topMargin = (int) (sticker.getY() * wFactor - layoutParams.height / 2);

      layout.init(layoutParams);

      // Margins are copied into RelativeLayout params anchored top-left, so they act as offsets
      // from the container's top-left corner.
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(layoutParams);
      params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      layout.setLayoutParams(params);

      fakePhotoContainer.addView(layout);
    }

  }

  /**
   * Any exception from the toast or the dialog dismissal is printed and swallowed, so the catch
   * blocks that call this cannot throw again.
   */
  private void showPublishFailed() {
    try {
      Toaster.toastLong(R.string.publish_failed);
      if (getActivity() != null) {
        LoadingDialogFragment.dismissLoading(getFragmentManager(), getSimpleName());
      }
    } catch (Exception t) {
      t.printStackTrace();
    }
  }

  /**
   * Opens PublishActivity as a Commit publish of the pending post saved as a draft; the extras use
   * literal string keys that the receiving side must read under the same names.
   */
  private void launchPublish(String pendingPostFromDraft) {
    final Intent intent = new Intent();
    intent.putExtra("PublishCommitFragment.INTENT_EXTRA_PENDING_POST_FROM_DRAFT", true);
    intent.putExtra("PublishCommitFragment.INTENT_EXTRA_PENDING_POST", pendingPostFromDraft);
    intent.putExtra("PublishCommitFragment.INTENT_EXTRA_CO_PUBLISH", true);
    intent.putExtra("me.papa.activity.PublisherActivity.INTENT_EXTRA_PUBLISH_TYPE", PublishType.Commit.getValue());
    intent.putExtra("me.papa.activity.PublisherActivity.INTENT_EXTRA_ANIMATE_TYPE", 1);
    PublishActivity.show(getActivity(), intent, 0);
  }

  /**
   * Does nothing when the template has no ad image URL. The empty listener makes the ad layout
   * clickable, so it consumes taps rather than letting them reach views beneath; tapping
   * inviteCodeText fades the ad out.
   */
  private void showAdImage(final CoPublishTemplateInfo cacheInfo) {
    if (!TextUtils.isEmpty(cacheInfo.getAdImage())) {
      // show ad layout
      coPublishAdLayout.setVisibility(View.VISIBLE);
      coPublishAdLayout.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {

        }
      });
      cameraAdImage.setUrl(cacheInfo.getAdImage());
      inviteCodeText.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          openPapaCamera();
        }
      });
    }
  }

  /**
   * A null template, a null frame or an empty sticker list returns early, so the audio, the flags
   * and the tags also stay unset.
   */
  private void applyTemplate(final CoPublishTemplateInfo cacheInfo) {
    if (cacheInfo == null || cacheInfo.getPhotoFrame() == null || CollectionUtils.isEmpty(cacheInfo.getPhotoFrame().getStickers())) {
      return;
    }

    usedStickerId = cacheInfo.getUsedSticker();

    showAdImage(cacheInfo);

    // The frames layout always gets a one-element list holding the template's single frame.
    final List<PhotoFrameInfo> frames = new ArrayList<PhotoFrameInfo>();
    frames.add(cacheInfo.getPhotoFrame());
    photoFramesLayout.updateFrames(frames);

    // The audio length is formatted into replay A's duration label.
    audioInfo = cacheInfo.getAudio();
    replayLayoutA.setVisibility(View.VISIBLE);
    long length = audioInfo.getLength();
    replayDurationA.setText(Utils.getCoAudioTimeStr(length));
    replayIconA.setVisibility(View.VISIBLE);
    replaySeekBarA.setVisibility(View.VISIBLE);

    // Both flags are copied into the PhotoTemplate in onSaveFinished; allowCoPublish also decides
    // in onSuccess whether publishing is launched.
    allowCoPublish = cacheInfo.getAllowPublish();
    allowRecommend = cacheInfo.getAllowRecommend();

    if (!CollectionUtils.isEmpty(cacheInfo.getTags())) {
      savedText = CaptionUtil.getTagJsonString(cacheInfo.getTags());
    }

    // A null or empty list is replaced; otherwise the new sticker views are appended to the
    // existing ones.
    if (CollectionUtils.isEmpty(photoViews)) {
      photoViews = new ArrayList<>();
    }

    // draw first image
    final PhotoFrameInfo photoFrameInfo = cacheInfo.getPhotoFrame();
    final List<Sticker> stickers = photoFrameInfo.getStickers();

    photoImage.setUrl(cacheInfo.getImage().createImageUrl(photoFrameInfo.getBgImageW(), photoFrameInfo.getBgImageH()));

    // sticker coordinates are relative to the background image width, scale them to the screen width
    final float wFactor = (float) PapaApplication.getScreenWidth() / photoFrameInfo.getBgImageW();

    // idx advances only for drawn stickers, so skipping the used sticker leaves no gap in the
    // indices passed to selectPhoto.
    int idx = 0;
    // draw sticker layer
    for (final Sticker sticker : stickers) {
      // ignore selected sticker
      if (StringUtils.equals(usedStickerId, sticker.getId())) {
        continue;
      }

      final RotationLayout layout = (RotationLayout) View.inflate(getActivity(), R.layout.layout_co_publish_frame_image, null);
      layout.setRotation(sticker.getR());
      final int itemIndex = idx;
      layout.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          // Taps are ignored while recording; otherwise the chosen sticker id goes into extraText
          // before the photo is selected.
          if (isRecording()) {
            return;
          }
          extraText = sticker.getId();
          selectPhoto(itemIndex);
        }
      });

      final MarginLayoutParams layoutParams = new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      layoutParams.width = (int) (sticker.getW() * wFactor);
      layoutParams.height = (int) (sticker.getH() * wFactor);
      layoutParams.leftMargin = (int) (sticker.getX() * wFactor - layoutParams.width / 2);
      layoutParams.topMargin = (int) (sticker.getY() * wFactor - layoutParams.height / 2);

      layout.init(layoutParams);

      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(layoutParams);
      params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      layout.setLayoutParams(params);
      photoViews.add(layout);
      photoContainer.addView(layout);

      idx++;

    }
  }

  // toggled at request start and at request finish
  protected void initDialogs() {
    // This only toggles the flag, so it stays correct only while onRequestStart and
    // onRequestFinished each call it exactly once per request.
    if (!loading) {
      loading = true;
    } else {
      loading = false;
    }
  }

  /**
   * Checks run in order: attached, network available, not already loading; each failure returns
   * without a request.
   */
  protected void initCamera() {
    if (getActivity() == null) {
      Log.d(getSimpleName(), "Fragment not attached to Activity");
      return;
    }

    if (!NetworkUtil.hasConnection()) {
      Toaster.toastShort(R.string.error_network_unknown);
      return;
    }

    if (loading) {
      Log.d(getSimpleName(), "Is loading already set, not performing request");
      return;
    }

    if (requestCallbacks == null) {
      requestCallbacks = initRecordTouch();
    }
    if (inviteeTemplateRequest == null) {
      inviteeTemplateRequest = createRequest(requestCallbacks);
    }

    inviteeTemplateRequest.perform(inviteCode);
  }

  /**
   * Overridable factories for the callbacks and the request; initCamera calls each once and caches
   * the result.
   */
  protected RequestCallbacks initRecordTouch() {
    return new RequestCallbacks();
  }

  protected FetchInviteeTemplateRequest createRequest(AbstractApiCallbacks<CoPublishTemplateInfo> callbacks) {
    return new FetchInviteeTemplateRequest(this, callbacks);
  }

  /**
   * The replay B icon appears once a recording file exists.
   */
  @Override
  protected void onRecordFileReady(RecordInfo recordInfo) {
    if (replayIconB.getVisibility() != View.VISIBLE) {
      replayIconB.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Shows the recording's duration, or the default label when there is no recording.
   */
  @Override
  protected void onRecordingStateChanged(boolean start) {
    if (recordInfo != null) {
      replayDurationB.setText(Utils.formatCoPublishDuration(recordInfo.getDuration()));
    } else {
      replayDurationB.setText(R.string.co_publish_default_duration);
    }
  }

  /**
   * The seek bar max comes from WavPlayController, so track B progress values map onto it.
   */
  @Override
  protected void onPlaybackStarted() {
    replayIconB.setSelected(true);
    replaySeekBarB.setVisibility(View.VISIBLE);
    replaySeekBarB.setMax(WavPlayController.getInstance().getDuration());
  }

  @Override
  protected void onPlaybackPaused() {
    replayIconB.setSelected(false);
  }

  @Override
  protected void onPlaybackStopped() {
    replayIconB.setSelected(false);
    replaySeekBarB.setVisibility(View.GONE);
    replaySeekBarB.setProgress(0);
  }

  /**
   * Adds the icon deselection to the base pause.
   */
  @Override
  protected void pausePlayback() {
    super.pausePlayback();
    replayIconB.setSelected(false);
  }

  /**
   * With no recording, both paths stay null. The whole step is skipped when PhotoTemplateService
   * reports a cancel; isCanceled is only read here, while onSuccess uses takeCanceled.
   */
  @Override
  protected void onSaveFinished() {
    // save process file
    String audioFile = null;
    String rawAudioFile = null;

    if (recordInfo != null) {
      audioFile = recordInfo.getProcessedFilePath();
      rawAudioFile = recordInfo.getRawAudioFilePath();
    }

    boolean isCanceled = PhotoTemplateService.isCanceled();
    if (!isCanceled) {
      CreatePhotoTemplateTask task = new CreatePhotoTemplateTask(getActivity(), audioFile, rawAudioFile) {

        @Override
        protected void onPostExecute(Object result) {
          onTemplateCreated((PhotoTemplate) result);
        }

        // A null template shows the failure toast and stops; unlike showPublishFailed, it does not
        // dismiss the loading dialog.
        protected void onTemplateCreated(PhotoTemplate data) {
          if (data == null) {
            try {
              Toaster.toastLong(R.string.publish_failed);
            } catch (IllegalStateException t) {
              t.printStackTrace();
            } catch (Exception t) {
              t.printStackTrace();
            }
            return;
          }

          // Any exception here, including one from a null recordInfo or audioInfo, is printed
          // and shown as a failed publish, and the service steps below are then skipped.
          try {
            if (CoPublishInviteeFragment.this.getActivity() != null) {
              data.setInviteCode(inviteCode);
              data.setAllowCoPublish(allowCoPublish);
              data.setAllowRecommend(allowRecommend);
              // Total raw length is the recording plus track A in milliseconds, for example 8000 +
              // 12000 = 20000.
              long rawAudioLength = recordInfo.getDuration() + audioInfo.getLengthInMillis();
              data.setRawAudioLength(rawAudioLength);
              data.setAudioInfoA(audioInfo);
              data.setAudioFilePathB(recordInfo.getRawAudioFilePath());
              data.setTagJsonString(savedText);
              // The listener is set before the service steps so that onSuccess reaches this
              // fragment; onSuccess clears it again.
              PhotoTemplateService.setListener(CoPublishInviteeFragment.this);
              PhotoTemplateService.download(data);
              PhotoTemplateService.transcode(data);
              PhotoTemplateService.saveDraft(data);
            }
          } catch (IllegalStateException t) {
            t.printStackTrace();
            showPublishFailed();
          } catch (Exception t) {
            t.printStackTrace();
            showPublishFailed();
          }
        }
      };

      // The composed bitmap is the task's only input; its result arrives in onPostExecute.
      task.originalExecute(new Bitmap[]{composedBitmap});
    }
  }

  /**
   * Stopping mediaController keeps tracks A and B from playing at the same time.
   */
  @Override
  protected void startPlayback() {
    super.startPlayback();
    mediaController.stop();
    replayIconB.setSelected(true);
  }

  /**
   * onCreateView has already run by now, so the views that applyTemplate fills exist when loading
   * starts.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    startCameraCapture();
  }

  /**
   * Without arguments inviteCode is not assigned here, and an empty code makes startCameraCapture
   * return without loading.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      inviteCode = getArguments().getString("me.papa.CoPublishCodeFragment.ARGUMENTS_KEY_EXTRA_CODE");
    }
    isCameraPending = false;
  }

  /**
   * Binds progressRunnable to track B's seek bar and progressUpdater to track A's; the frames
   * layout starts invisible.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    inviteCodeView.setText(getString(R.string.co_invite_code_format, inviteCode));
    inviteCodeView.setVisibility(View.VISIBLE);
    replayLayoutB.setVisibility(View.VISIBLE);
    replayDurationB.setVisibility(View.VISIBLE);
    doNextText.setText(R.string.done);
    recordInfoLayout.setVisibility(View.VISIBLE);
    photoFramesLayout.setVisibility(View.INVISIBLE);
    progressRunnable.setSeekBar(replaySeekBarB);
    progressUpdater.setSeekBar(replaySeekBarA);
    return view;
  }

  /**
   * After the base handling, any error sends the user to the discovery screen and closes this
   * activity.
   */
  @Override
  public void onError(int error) {
    super.onError(error);
    if (getActivity() != null) {
      CopublishDiscoveryActivity.show(getActivity());
      getActivity().finish();
    }
  }

  /**
   * Once the base has loaded the bitmap, the stickers of the current frame are redrawn over it.
   */
  @Override
  public void onLoad(Bitmap bitmap, String requestUrl) {
    super.onLoad(bitmap, requestUrl);
    drawStickerFrames(bitmap, photoFramesLayout.getCurrentFrame());
  }

  /**
   * Leaving the screen while track A plays pauses the player, runs the same path as a pause
   * callback and cancels pending progress updates.
   */
  @Override
  public void onPause() {
    super.onPause();
    if (playing) {
      playing = false;
      mediaController.pause();
      onPausePlay(audioInfo, progressUpdater.getProgress());
      handler.removeCallbacks(progressUpdater);
    }
  }

  /**
   * All three state runnables are removed before posting, so only the newest play state reaches
   * the UI thread.
   */
  @Override
  public void onPausePlay(AudioInfo audioInfo, int startPosition) {
    handler.removeCallbacks(startPlayRunnable2);
    handler.removeCallbacks(pausePlayRunnable2);
    handler.removeCallbacks(stopPlayRunnable2);
    handler.post(pausePlayRunnable2);
  }

  /**
   * Each progress callback updates the position and reposts the same runnable to move the seek
   * bar.
   */
  @Override
  public void onProgress(AudioInfo audioInfo, int playedTime) {
    progressUpdater.setProgress(playedTime);
    handler.post(progressUpdater);
  }

  @Override
  public void onStartPlay(AudioInfo audioInfo, int startPosition) {
    handler.removeCallbacks(startPlayRunnable2);
    handler.removeCallbacks(pausePlayRunnable2);
    handler.removeCallbacks(stopPlayRunnable2);
    handler.post(startPlayRunnable2);
  }

  /**
   * Only acts while resumed: it deletes the stored progress, resets the updater to 0 and cancels
   * every pending runnable before posting the stop.
   */
  @Override
  public void onStopPlay(AudioInfo audioInfo, boolean success) {
    if (isResumed()) {
      AudioProgressStore.getInstance().delete(audioInfo.getId());
      progressUpdater.setProgress(0);
      handler.removeCallbacks(startPlayRunnable2);
      handler.removeCallbacks(pausePlayRunnable2);
      handler.removeCallbacks(stopPlayRunnable2);
      handler.removeCallbacks(progressUpdater);
      handler.post(stopPlayRunnable2);
    }
  }

  /**
   * Clears the listener and takes the cancel flag; if not cancelled, publishing starts only for a
   * logged-in user with allowCoPublish set while attached. The dialog is then dismissed, the
   * activity finished and a success toast posted through handler.
   */
  @Override
  public void onSuccess(final PhotoTemplate entity) {
    PhotoTemplateService.setListener(null);
    boolean isCanceled = PhotoTemplateService.takeCanceled();
    if (!isCanceled) {
      // start publish
      if (AuthHelper.getInstance().isLogined()) {
        if(allowCoPublish && getActivity() != null){
          launchPublish(entity.getPendingPostKey());
        }
      }
      LoadingDialogFragment.dismissLoading(getFragmentManager(), getSimpleName());
      if (getActivity() != null) {
        getActivity().finish();
      }
      handler.post(new Runnable() {

        @Override
        public void run() {
          Toaster.toastShort(R.string.upload_success);
        }
      });
    }
  }

  /**
   * Tapping replay A pauses track A when it is playing and starts it otherwise.
   */
  @Override
  protected void onReplayAClick() {
    if (playing) {
      openSystemCamera();
    } else {
      showRecordTooLong();
    }
  }

  /**
   * Replay B does nothing until a recording exists, then toggles its playback.
   */
  @Override
  protected void onReplayBClick() {
    if (recordInfo != null) {
      if (isPlaying) {
        pausePlayback();
      } else {
        startPlayback();
      }
    }
  }

  @Override
  protected void onRecordCleared() {
    replayIconB.setVisibility(View.GONE);
  }

  /**
   * A failed fetch shows the server message and closes the activity; success applies the template.
   * Request start and finish both call initDialogs, which pairs the loading toggle.
   */
  protected class RequestCallbacks extends AbstractApiCallbacks<CoPublishTemplateInfo> {

    @Override
    protected void onRequestFail(ApiResponse<CoPublishTemplateInfo> response) {
      ResponseMessage.show(response);
      if (CoPublishInviteeFragment.this.getActivity() != null) {
        CoPublishInviteeFragment.this.getActivity().finish();
      }
    }

    @Override
    protected void onSuccess(CoPublishTemplateInfo result) {
      applyTemplate(result);
    }

    @Override
    public void onRequestFinished() {
      initDialogs();
    }

    @Override
    public void onRequestStart() {
      initDialogs();
    }
  }
}
