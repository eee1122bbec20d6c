/*
 * Drives the inviter side of co-publishing: the user picks a photo frame, puts a photo into one of
 * its sticker slots, records audio, and publishes the result as a photo template. Frames come from
 * a loader that is started in onCreate and restarted in onActivityCreated. When a frame is chosen,
 * photoFramesLayout reports it to onPhotoFrameChanged, which rebuilds the on-screen sticker slots,
 * and onLoad draws a second copy of the current frame into fakePhotoContainer. After onPhotoSaved,
 * a background task builds the template, tags it with the chosen sticker and frame and hands it to
 * PhotoTemplateService. onSuccess then opens the template screen and finishes this activity.
 */
package me.papa.copublisher.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import me.papa.PapaApplication;
import me.papa.R;
import me.papa.audio.controller.WavPlayController;
import me.papa.copublisher.widget.PhotoFramesLayout;
import me.papa.fragment.LoadingDialogFragment;
import me.papa.loader.PhotoFrameLoader;
import me.papa.model.PhotoFrameInfo;
import me.papa.model.response.PhotoFrameResponse;
import me.papa.model.PhotoTemplate;
import me.papa.model.RecordInfo;
import me.papa.model.Sticker;
import me.papa.service.CoPublisherFrameFetcher;
import me.papa.service.PhotoTemplateService;
import me.papa.task.CreatePhotoTemplateTask;
import me.papa.utils.CollectionUtils;
import me.papa.utils.FragmentUtils;
import me.papa.utils.NetworkUtil;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;
import me.papa.widget.AntiAliasImageView;
import me.papa.widget.RotationLayout;
import me.papa.widget.image.PaImageView;

/**
 * Replay button A, its seek bar and the permission toggles serve this fragment's single recording.
 * The overrides below keep them in step with the base class's recording and playback callbacks.
 */
public class CoPublisherInviterFragment extends CoPublisherBaseFragment implements PhotoFramesLayout.OnFrameChangedListener {
    // Id of the sticker slot the photo goes into; sent with the template.
    private String stickerId;

    /**
     * The visibility check means setVisibility runs only when the icon is not already shown.
     */
    @Override
    protected void handleRecordFinished(RecordInfo recordInfo) {
        if (replayIconA.getVisibility() != View.VISIBLE) {
            replayIconA.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on both start and stop, so the label shows the recorded duration whenever a recording
     * exists and the default text otherwise.
     */
    @Override
    protected void onRecordingStateChanged(boolean isRecording) {
        if (recordInfo != null) {
            replayDurationA.setText(Utils.formatCoPublishDuration(recordInfo.getDuration()));
        } else {
            replayDurationA.setText(R.string.co_publisher_default_duration);
        }
    }

    @Override
    protected void onRecordCleared() {
        replayIconA.setVisibility(View.GONE);
    }

    @Override
    protected void onPlaybackReleased() {
        replayIconA.setSelected(false);
    }

    /**
     * A selected replay icon marks playback in progress. The seek bar's max is the player's
     * duration, so progress values reported against that duration fill the bar exactly.
     */
    @Override
    protected void onPlaybackAcquired() {
        replayIconA.setSelected(true);

        previewSeekBarA.setVisibility(View.VISIBLE);
        previewSeekBarA.setMax(WavPlayController.getInstance().getDuration());
    }

    @Override
    protected void onPlaybackStopped() {
        // Progress is reset to 0 so the next playback starts from an empty bar.
        replayIconA.setSelected(false);

        previewSeekBarA.setVisibility(View.GONE);
        previewSeekBarA.setProgress(0);
    }

    @Override
    protected void showCameraMode() {
        super.showCameraMode();

        // The frame selector and the record info swap places. INVISIBLE keeps the record info's
        // layout space reserved instead of collapsing it.
        photoFramesLayout.setVisibility(View.VISIBLE);
        recordInfoLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void startPreviewPlayback() {
        super.startPreviewPlayback();

        replayIconA.setSelected(true);
    }

    @Override
    public void onPhotoFrameChanged(PhotoFrameInfo frame) {
        // frame is dereferenced here before renderStickers' own null check, so callers must pass a
        // non-null frame.
        photoImage.setUrl(frame.getBgImage());
        renderStickers(frame);
    }

    /**
     * Replaces the slot views in photoContainer with one RotationLayout per sticker. When the
     * frame is null or has no stickers, nothing changes and the previous slots and stickerId stay
     * as they were.
     */
    private void renderStickers(PhotoFrameInfo frame) {
        if (frame != null && !CollectionUtils.isEmpty(frame.getStickers())) {
            if (CollectionUtils.isEmpty(photoViews)) {
                photoViews = new ArrayList<ViewGroup>();
            }
            List<Sticker> stickers = frame.getStickers();
            // Until the user taps a slot, the photo goes into the first sticker.
            stickerId = stickers.get(0).getId();
            // Each old view is removed from the container before the list is cleared; clearing
            // alone would leave stale slots on screen.
            for (ViewGroup v : photoViews) {
                photoContainer.removeView(v);
            }
            photoViews.clear();
            int index = 0;
            for (final Sticker sticker : stickers) {
                RotationLayout frameLayout = (RotationLayout) View.inflate(getActivity(), R.layout.layout_co_publish_frame_image, null);
                frameLayout.setRotation(sticker.getR());
                // Copied into a final local because the anonymous listener cannot capture the
                // changing index counter.
                final int finalIndex = index;
                frameLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps are ignored while recording, so the target slot cannot change
                        // mid-recording.
                        if (!isRecording()) {
                            stickerId = sticker.getId();
                            switchPhotoSlot(finalIndex);
                        }
                    }
                });

                ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                // Sticker coordinates are in background-image pixels and are scaled to screen
                // width. For example, a 1080-wide screen and a 540-wide background give a ratio of
                // 2.0.
                float scaleRatio = (float) PapaApplication.getScreenWidth() * 1.0f / (float) frame.getBgImageW();

                params.width = (int) (sticker.getW() * scaleRatio);
                params.height = (int) (sticker.getH() * scaleRatio);
                // Sticker x and y are centre points, so half the scaled size is subtracted. At
                // ratio 2.0, a sticker with x=200 and w=100 gets width 200 and leftMargin
                // 400-100=300.
                params.leftMargin = (int) (sticker.getX() * scaleRatio - params.width / 2);
                params.topMargin = (int) (sticker.getY() * scaleRatio - params.height / 2);

                frameLayout.init(params);

                //add layout to parent view
                RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(params);
                // Aligning to the parent's top-left makes the margins absolute offsets within
                // photoContainer.
                rlParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                rlParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                frameLayout.setLayoutParams(rlParams);
                photoViews.add(frameLayout);
                photoContainer.addView(frameLayout);

                index++;
            }

            // A photoIndex beyond the new frame's sticker list falls back to the first slot, and
            // stickerId follows the photo's slot. This puts the picked local photo back into the
            // selected slot after the views are rebuilt.
            if (localImageInfo != null) {
                if (photoIndex >= photoViews.size()) {
                    photoIndex = 0;
                }
                stickerId = stickers.get(photoIndex).getId();
                // Each inflated slot layout contains the image view with id photo that receives
                // the local picture.
                AntiAliasImageView p = (AntiAliasImageView) photoViews.get(photoIndex).findViewById(R.id.photo);
                // Without a URI the picture is read from its file path; otherwise the path is
                // resolved from the URI.
                if (localImageInfo.getImageUri() == null) {
                    p.setLocalImage(localImageInfo.getImageFile().getPath());
                } else {
                    p.setLocalImage(getImagePathFromUri(localImageInfo.getImageUri()));
                }
            }
        }

    }

    /**
     * Rebuilds fakePhotoContainer from scratch. The background is added first so the sticker layouts
     * added after it draw on top. Returns early, leaving the container untouched, when there is no
     * frame info or no stickers.
     */
    private void showFrameImage(Bitmap frame, PhotoFrameInfo frameInfo) {
        if (frameInfo == null || CollectionUtils.isEmpty(frameInfo.getStickers())) {
            return;
        }
        List<Sticker> stickers = frameInfo.getStickers();
        fakePhotoContainer.removeAllViews();
        // A fixed width of 640 is used instead of the screen width, so this copy's geometry does
        // not depend on the device. A 320-wide background gives a ratio of 2.0.
        final int screenWidth = 640;
        PaImageView backgroundImage = new PaImageView(getActivity());
        ViewGroup.LayoutParams imageParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        backgroundImage.setLayoutParams(imageParams);
        backgroundImage.setImageBitmap(frame);
        fakePhotoContainer.addView(backgroundImage);

        // Uses the same geometry as renderStickers, but adds no click listeners and fills in no
        // photo.
        for (Sticker sticker : stickers) {
            RotationLayout frameLayout = (RotationLayout) View.inflate(getActivity(), R.layout.layout_co_publish_frame_image, null);
            frameLayout.setRotation(sticker.getR());

            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            float scaleRatio = (float) screenWidth * 1.0f / (float) frameInfo.getBgImageW();

            params.width = (int) (sticker.getW() * scaleRatio);
            params.height = (int) (sticker.getH() * scaleRatio);
            params.leftMargin = (int) (sticker.getX() * scaleRatio - params.width / 2);
            params.topMargin = (int) (sticker.getY() * scaleRatio - params.height / 2);

            frameLayout.init(params);

            //add frame layout to parent view
            RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(params);
            rlParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rlParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            frameLayout.setLayoutParams(rlParams);
            fakePhotoContainer.addView(frameLayout);
        }
    }

    @Override
    protected void onPhotoSaved() {
        // Both paths stay null when there is no recording, and the task is given nulls.
        String processedAudioFile = null;
        String wavAudioFile = null;

        if (recordInfo != null) {
            processedAudioFile = recordInfo.getProcessedFilePath();
            wavAudioFile = recordInfo.getRawFilePath();
        }

        // A cancel before saving skips template creation entirely.
        if (!PhotoTemplateService.isCanceled()) {
            new CreatePhotoTemplateTask(getActivity(), processedAudioFile, wavAudioFile) {
                protected void onTemplateCreated(PhotoTemplate template) {
                    try {
                        if (template == null) {
                            Toaster.toastLong(R.string.publisher_failure);
                            return;
                        }
                        // Checked again after the background work, because the fragment may have
                        // detached or the user may have cancelled while the task ran.
                        if (CoPublisherInviterFragment.this.getActivity() != null &&
                                !PhotoTemplateService.isCanceled()) {
                            template.setStickerId(stickerId);
                            // The frame id is read from the selector at completion time, paired
                            // with the last stickerId chosen.
                            template.setPhotoTemplateId(photoFramesLayout.getCurrentFrame().getId());
                            template.setAllowCoPublish(allowCoPublish);
                            template.setAllowRecommend(allowRecommend);
                            template.setRawAudioLength(recordInfo.getDuration());
                            // The listener is registered before transcode and configure so that
                            // the service's onSuccess reaches this fragment.
                            PhotoTemplateService.setListener(CoPublisherInviterFragment.this);
                            PhotoTemplateService.transcode(template);
                            PhotoTemplateService.configure(template);
                        }
                    } catch (IllegalStateException ex) {
                        ex.printStackTrace();
                        Toaster.toastLong(R.string.publisher_failure);
                        LoadingDialogFragment.dismissLoading(getFragmentManager(), "CoPublisherInviterFragment");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Toaster.toastLong(R.string.publisher_failure);
                        LoadingDialogFragment.dismissLoading(getFragmentManager(), "CoPublisherInviterFragment");
                    }
                }

                @Override
                protected void onPostExecute(PhotoTemplate template) {
                    onTemplateCreated(template);
                }
            }.originalExecute(compositeBitmap);
        }
    }

    @Override
    public void onSuccess(PhotoTemplate template) {
        // The listener is cleared first so the service stops calling back into this fragment after
        // one result.
        PhotoTemplateService.setListener(null);
        // Navigation and finishing the activity happen only when takeCanceled returns false and
        // the fragment is still attached. The listener is cleared first either way.
        if (!PhotoTemplateService.takeCanceled() && getActivity() != null) {
            FragmentUtils.navigateToInNewActivity(getActivity(), new CoPublisherTemplateFragment(), null);
            getActivity().finish();
            LoadingDialogFragment.dismissLoading(getFragmentManager(), "CoPublisherInviterFragment");
        }
    }

    @Override
    protected void pausePlayback() {
        super.pausePlayback();

        replayIconA.setSelected(false);
    }

    @Override
    protected void onReplayAClicked() {
        // wakeLocked is used as the "playing" flag: a tap pauses when it is set and starts preview
        // playback otherwise.
        if (wakeLocked) {
            pausePlayback();
        } else {
            startPreviewPlayback();
        }
    }

    @Override
    protected void showPreviousStep() {
        super.showPreviousStep();
        photoFramesLayout.setVisibility(View.VISIBLE);
        recordInfoLayout.setVisibility(View.INVISIBLE);
        // Stepping back also pauses any preview audio.
        WavPlayController.getInstance().pause();
    }

    @Override
    protected void showNextStep() {
        super.showNextStep();
        // The frame selector and the record info are shown alternately. Going forward shows the
        // record info, and going back restores the selector.
        photoFramesLayout.setVisibility(View.INVISIBLE);
        recordInfoLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Specific to the inviter: the permission toggles and replay control A are shown here.
        permissionLayout.setVisibility(View.VISIBLE);
        replayLayoutA.setVisibility(View.VISIBLE);

        // Icons mirror the flags, which onCreate sets to true.
        allowCoPublishIcon.setSelected(allowCoPublish);
        allowRecommendIcon.setSelected(allowRecommend);

        // Ties the shared progress updater to seek bar A.
        progressRunnable.setSeekBar(previewSeekBarA);
        photoFramesLayout.setOnFrameChangedListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = new Bundle();
        // With deliverOnly false, onCreateLoader calls setDeliverOnly(false). restartLoader also
        // discards any loader that already has this id.
        args.putBoolean("deliverOnly", false);

        getActivity().getSupportLoaderManager().restartLoader(initDialogs(), args, new PhotoFrameLoaderCallback());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Co-publishing and recommendation are both allowed unless the user turns them off.
        allowCoPublish = true;
        allowRecommend = true;
        // The bundle is null here, so onCreateLoader leaves the loader's deliver-only setting at
        // its default.
        getActivity().getSupportLoaderManager().initLoader(initDialogs(), null, new PhotoFrameLoaderCallback());
    }

    @Override
    public void onLoad(Bitmap frame, String url) {
        super.onLoad(frame, url);
        showFrameImage(frame, photoFramesLayout.getCurrentFrame());
    }

    /**
     * Both loader calls use this id, which is why the restart in onActivityCreated replaces the
     * loader from onCreate.
     */
    private int initDialogs() {
        int loader_id = R.id.loadcache_id_co_publisher_photo_frame;
        return loader_id;
    }

    /**
     * Builds the frame loader and applies its single result to photoFramesLayout.
     */
    protected class PhotoFrameLoaderCallback implements LoaderManager.LoaderCallbacks<PhotoFrameResponse> {

        @Override
        public Loader<PhotoFrameResponse> onCreateLoader(int id, Bundle bundle) {
            // The background load delegates to CoPublisherFrameFetcher.loadPhotoFrames.
            PhotoFrameLoader loader = new PhotoFrameLoader(getActivity()) {
                protected PhotoFrameResponse loadFrames() {
                    return CoPublisherFrameFetcher.loadPhotoFrames();
                }

                @Override
                protected PhotoFrameResponse onLoadInBackground() {
                    return loadFrames();
                }
            };

            // Only a bundle that explicitly carries deliverOnly=false changes the loader. A null
            // bundle or a true value keeps the default.
            if (bundle != null && !bundle.getBoolean("deliverOnly")) {
                loader.setDeliverOnly(false);
            }

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<PhotoFrameResponse> loader, PhotoFrameResponse result) {
            if (getActivity() != null) {
                // The loader is destroyed after one delivery, so a later reload needs a new
                // initLoader or restartLoader call.
                getActivity().getSupportLoaderManager().destroyLoader(loader.getId());
                if (photoFramesLayout != null &&
                        hasFrames(result)) {
                    photoFramesLayout.updateFrames(result.getFrames().getList());
                } else {
                    // With no frames, the dialog is hidden. The activity finishes only when
                    // offline; online with an empty result, the screen stays open without frames.
                    hideLoadingDialog();
                    if (!NetworkUtil.hasConnection()) {
                        Toaster.toastShort(R.string.could_not_refresh);
                        getActivity().finish();
                    }
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<PhotoFrameResponse> loader) {

        }

    }

    /**
     * False for a null response, null frames, or an empty list.
     */
    private boolean hasFrames(PhotoFrameResponse response) {
        return response != null &&
                response.getFrames() != null &&
                !CollectionUtils.isEmpty(response.getFrames().getList());
    }
}
