/*
 * Drives the inviter side of co-publishing: it loads photo frames through a loader, lays each
 * frame's stickers over the photo area, and turns the recording plus the composed bitmap into a
 * photo template. Frames go to photoFramesLayout, and its frame-change callback swaps the
 * background and rebuilds the tappable sticker slots. A tapped slot's sticker id is kept in
 * extraText and later becomes the template's sticker id. After saving, a CreatePhotoTemplateTask
 * builds the template and this fragment registers with PhotoTemplateService. onSuccess then opens
 * the template screen in a new activity and finishes this one.
 */
package me.papa.copublish.fragment;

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
import me.papa.controller.WavPlayController;
import me.papa.copublisher.fragment.CoPublisherTemplateFragment;
import me.papa.copublisher.widget.PhotoFramesLayout;
import me.papa.fragment.LoadingDialogFragment;
import me.papa.loader.PhotoFrameLoader;
import me.papa.model.PhotoFrameInfo;
import me.papa.model.PhotoTemplate;
import me.papa.model.RecordInfo;
import me.papa.model.Sticker;
import me.papa.model.response.PhotoFrameResponse;
import me.papa.service.CoPublishFrameFetcher;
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

public class CoPublishInviterFragment extends CoPublishBaseFragment implements PhotoFramesLayout.OnFrameChangedListener {

    /**
     * Loader callbacks for the frame list; each loader is destroyed once its result has been
     * delivered.
     */
    protected class PhotoFrameLoaderCallback implements LoaderManager.LoaderCallbacks<PhotoFrameResponse> {

        @Override
        public Loader<PhotoFrameResponse> onCreateLoader(int loaderId, Bundle bundle) {
            // Anonymous loader whose background work is a direct call to
            // CoPublishFrameFetcher.loadPhotoFrames, routed through fetchPhotoFrames.
            PhotoFrameLoader loader = new PhotoFrameLoader(getActivity()) {
                protected PhotoFrameResponse fetchPhotoFrames() {
                    return CoPublishFrameFetcher.loadPhotoFrames();
                }

                @Override
                protected PhotoFrameResponse onLoadInBackground() {
                    return fetchPhotoFrames();
                }
            };
            // Delivery mode changes only when a bundle is given with deliverOnly false, as
            // onActivityCreated passes; the null bundle from onCreate leaves the loader's default.
            if (bundle != null && !bundle.getBoolean("deliverOnly")) {
                loader.setDeliverOnly(false);
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<PhotoFrameResponse> loader, PhotoFrameResponse response) {
            if (getActivity() != null) {
                // The loader is destroyed after its result arrives, so each fetch delivers once;
                // another fetch needs initLoader or restartLoader again.
                getActivity().getSupportLoaderManager().destroyLoader(loader.getId());
                // A missing layout or an empty or missing frame list leads to the else branch.
                // There the dialog is dismissed, and only without a network is the user told and
                // the activity closed; with a connection the screen stays without frames.
                if (photoFramesLayout != null && hasFrames(response)) {
                    photoFramesLayout.updateFrames(response.getFrames().getList());
                } else {
                    dismissLoadingDialog();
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
     * The same id is used by initLoader in onCreate and restartLoader in onActivityCreated, so the
     * restart replaces the first loader rather than adding a second.
     */
    private int getLoaderId() {
        return R.id.load_cache_id_co_publish_photo_frame;
    }
    @Override
    protected void onRecordFileReady(RecordInfo recordInfo) {
        if (replayIconA.getVisibility() != View.VISIBLE) {
            replayIconA.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onRecordingStateChanged(boolean recording) {
        // Shows the recorded duration when a recording exists, otherwise the placeholder duration
        // text.
        if (recordInfo != null) {
            replayDurationA.setText(Utils.formatCoPublishDuration(recordInfo.getDuration()));
        } else {
            replayDurationA.setText(R.string.co_publish_default_duration);
        }
    }

    @Override
    protected void onPlaybackStarted() {
        replayIconA.setSelected(true);
        replaySeekBarA.setVisibility(View.VISIBLE);
        // The seek bar's maximum is taken from the player's duration, matching the bar to the clip
        // the controller is playing.
        replaySeekBarA.setMax(WavPlayController.getInstance().getDuration());
    }

    @Override
    protected void onPlaybackPaused() {
        replayIconA.setSelected(false);
    }

    @Override
    protected void onPlaybackStopped() {
        replayIconA.setSelected(false);
        replaySeekBarA.setVisibility(View.GONE);
        replaySeekBarA.setProgress(0);
    }

    @Override
    protected void showCameraPreview() {
        super.showCameraPreview();
        // The frame chooser and the recording summary are shown alternately: here and in
        // onPreviousClick the chooser is visible, while showFinishedRecordState shows the summary
        // instead.
        photoFramesLayout.setVisibility(View.VISIBLE);
        recordInfoLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void pausePlayback() {
        super.pausePlayback();
        replayIconA.setSelected(false);
    }

    @Override
    protected void onSaveFinished() {
        // Both paths stay null when nothing was recorded, and the task receives them as they are.
        String audioPath = null;
        String rawAudioPath = null;
        if(recordInfo != null) {
            audioPath = recordInfo.getProcessedFilePath();
            rawAudioPath = recordInfo.getRawAudioFilePath();
        }
        // No template is built when the service already reports a cancellation.
        if (!PhotoTemplateService.isCanceled()) {
            new CreatePhotoTemplateTask(getActivity(), audioPath, rawAudioPath) {
                protected void handleTemplate(PhotoTemplate template) {
                    // Exceptions thrown while filling or handing off the template are printed,
                    // the loading dialog is dismissed and the failure toast is shown.
                    try {
                        if (template == null) {
                            Toaster.toastLong(R.string.publish_failed);
                        } else if (CoPublishInviterFragment.this.getActivity() != null && !PhotoTemplateService.isCanceled()) {
                            // extraText holds the id of the selected sticker slot, set in
                            // updateStickerViews or by a sticker tap.
                            template.setStickerId(extraText);
                            template.setPhotoTemplateId(photoFramesLayout.getCurrentFrame().getId());
                            template.setAllowCoPublish(allowCoPublish);
                            template.setAllowRecommend(allowRecommend);
                            template.setRawAudioLength(recordInfo.getDuration());
                            // The fragment is registered before transcode and configure run so
                            // that onSuccess can be reached; onSuccess removes the registration
                            // again.
                            PhotoTemplateService.setListener(CoPublishInviterFragment.this);
                            PhotoTemplateService.transcode(template);
                            PhotoTemplateService.configure(template);
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        LoadingDialogFragment.dismissLoading(getFragmentManager(), "CoPublishInviterFragment");
                        Toaster.toastLong(R.string.publish_failed);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LoadingDialogFragment.dismissLoading(getFragmentManager(), "CoPublishInviterFragment");
                        Toaster.toastLong(R.string.publish_failed);
                    }
                }

                @Override
                protected void onPostExecute(Object o) {
                    handleTemplate((PhotoTemplate)o);
                }
            }.originalExecute(composedBitmap);
        }
    }
    @Override
    protected void startPlayback() {
        super.startPlayback();
        replayIconA.setSelected(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = new Bundle();
        args.putBoolean("deliverOnly", false);
        // Restarting with deliverOnly false forces a new fetch once the activity exists, replacing
        // the loader that onCreate set up under the same id.
        getActivity().getSupportLoaderManager().restartLoader(getLoaderId(), args, new PhotoFrameLoaderCallback());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both permissions start enabled; onCreateView mirrors them onto their icons.
        allowCoPublish = true;
        allowRecommend = true;
        getActivity().getSupportLoaderManager().initLoader(getLoaderId(), null, new PhotoFrameLoaderCallback());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        permissionLayout.setVisibility(View.VISIBLE);
        replayLayoutA.setVisibility(View.VISIBLE);
        allowCoPublishIcon.setSelected(allowCoPublish);
        allowRecommendIcon.setSelected(allowRecommend);
        // Binds the playback progress updater to the inviter's seek bar.
        progressRunnable.setSeekBar(replaySeekBarA);
        photoFramesLayout.setOnFrameChangedListener(this);
        return view;
    }

    @Override
    public void onLoad(Bitmap bitmap, String filePath) {
        super.onLoad(bitmap, filePath);
        // The preview is built for the frame currently shown in photoFramesLayout.
        showStickerPreview(bitmap, photoFramesLayout.getCurrentFrame());
    }

    @Override
    public void onPhotoFrameChanged(PhotoFrameInfo frame) {
        photoImage.setUrl(frame.getBgImage());
        updateStickerViews(frame);
    }

    /**
     * Frames without stickers leave the preview untouched. Otherwise the container is emptied, the
     * loaded bitmap is added at full size as the bottom layer, and each sticker is added above it
     * in list order.
     */
    private void showStickerPreview(Bitmap bitmap, PhotoFrameInfo frameInfo) {
        if (frameInfo != null && !CollectionUtils.isEmpty(frameInfo.getStickers())) {
            List<Sticker> stickers = frameInfo.getStickers();

            fakePhotoContainer.removeAllViews();

            //show background
            PaImageView imageView = new PaImageView(getActivity());
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setImageBitmap(bitmap);
            fakePhotoContainer.addView(imageView);

            for (Sticker sticker : stickers) {
                RotationLayout laout = (RotationLayout) View.inflate(getActivity(), R.layout.layout_co_publish_frame_image, null);
                laout.setRotation(sticker.getR());
                ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.WRAP_CONTENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT);
                // Sticker coordinates are in the frame's background pixels and are scaled to a
                // fixed width of 640. x and y are the sticker's centre, so half the scaled size is
                // subtracted. Example: bgImageW 1280 gives scale 0.5, so a sticker with w 400 and
                // x 600 gets width 200 and leftMargin 600*0.5 - 100 = 200.
                float scale =  ((float) 640) / frameInfo.getBgImageW();
                params.width = (int) (sticker.getW() * scale);
                params.height = (int) (sticker.getH() * scale);
                params.leftMargin = (int) (sticker.getX() * scale - params.width / 2);
                params.topMargin = (int) (sticker.getY() * scale - params.height / 2);

                laout.init(params);
                // The margins are carried into RelativeLayout params pinned to the top-left, so
                // they act as offsets from the container's corner.
                RelativeLayout.LayoutParams laoutParams = new RelativeLayout.LayoutParams(params);
                laoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                laoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                laout.setLayoutParams(laoutParams);
                fakePhotoContainer.addView(laout);
            }
        }
    }

    /**
     * Replaces the slots in photoContainer with one per sticker of the new frame and defaults
     * extraText to the first sticker's id. Any chosen local image is then re-applied to the slot
     * at currentPhotoIndex. A frame with no stickers changes nothing.
     */
    private void updateStickerViews(PhotoFrameInfo frameInfo) {
        if (frameInfo != null && !CollectionUtils.isEmpty(frameInfo.getStickers())) {
            if (CollectionUtils.isEmpty(photoViews)) {
                photoViews = new ArrayList<ViewGroup>();
            }
            List<Sticker> stickers = frameInfo.getStickers();
            extraText = stickers.get(0).getId();

            // Old slots are removed from the container before the list is cleared, since the list
            // is how these children are found for removal.
            for (ViewGroup view : photoViews) {
                photoContainer.removeView(view);
            }
            photoViews.clear();
            int index = 0;
            for (final Sticker sticker : stickers) {
                RotationLayout laoutA = (RotationLayout) View.inflate(getActivity(), R.layout.layout_co_publish_frame_image, null);
                laoutA.setRotation(sticker.getR());
                // The index is copied into a final local so each listener keeps its own slot
                // position; taps are ignored while recording.
                final int position = index;
                laoutA.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isRecording()) {
                            extraText = sticker.getId();
                            selectPhoto(position);
                        }
                    }
                });
                ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.WRAP_CONTENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT);;
                // Uses the same centre-based placement as the preview, but scaled to the screen
                // width. Example: screen width 1080 and bgImageW 720 give scale 1.5, so a sticker
                // 200 wide at x 300 becomes 300 wide with leftMargin 450 - 150 = 300.
                float scale = PapaApplication.getScreenWidth()  * 1.0f / frameInfo.getBgImageW();
                params.width = (int) (sticker.getW() * scale);
                params.height = (int) (sticker.getH() * scale);
                params.leftMargin = (int) (sticker.getX() * scale - params.width / 2);
                params.topMargin = (int) (sticker.getY() * scale - params.height / 2);

                laoutA.init(params);
                RelativeLayout.LayoutParams laoutParams = new RelativeLayout.LayoutParams(params);
                laoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                laoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                laoutA.setLayoutParams(laoutParams);

                photoViews.add(laoutA);
                photoContainer.addView(laoutA);
                index++;
            }
            if (localImage != null) {
                // photoViews was just rebuilt from the new frame, so an index beyond its sticker
                // count falls back to the first sticker, and extraText follows the photo's slot.
                if (currentPhotoIndex >= photoViews.size()) {
                    currentPhotoIndex = 0;
                }
                extraText = stickers.get(currentPhotoIndex).getId();
                AntiAliasImageView photo = (AntiAliasImageView) photoViews.get(currentPhotoIndex).findViewById(R.id.photo);
                // An image without a URI is read from its file; otherwise the URI is resolved to a
                // path first.
                if (localImage.getImageUri() == null) {
                    photo.setLocalImage(localImage.getImageFile().getPath());
                } else {
                    photo.setLocalImage(getLocalImagePath(localImage.getImageUri()));
                }
            }
        }
    }

    /**
     * True only for a non-null response whose frame list exists and is non-empty.
     */
    private boolean hasFrames(PhotoFrameResponse response) {
        return response != null && response.getFrames() != null && !CollectionUtils.isEmpty(response.getFrames().getList());
    }

    @Override
    public void onSuccess(PhotoTemplate template) {
        // The listener is cleared first, undoing the registration made when the template was
        // handed to the service.
        PhotoTemplateService.setListener(null);
        // Navigation and finishing happen only when the service reports no cancellation and the
        // fragment is still attached.
        if (!PhotoTemplateService.takeCanceled() && getActivity() != null) {
            FragmentUtils.navigateToInNewActivity(getActivity(), new CoPublisherTemplateFragment(), null);
            getActivity().finish();
            LoadingDialogFragment.dismissLoading(getFragmentManager(), "CoPublishInviterFragment");
        }
    }

    @Override
    protected void onReplayAClick() {
        // Toggles on isPlaying; the overridden start and pause also update the replay icon's
        // selected state.
        if (isPlaying) {
            pausePlayback();
        } else {
            startPlayback();
        }
    }

    @Override
    protected void onPreviousClick() {
        super.onPreviousClick();
        photoFramesLayout.setVisibility(View.VISIBLE);
        recordInfoLayout.setVisibility(View.INVISIBLE);
        // Going back to the frame chooser also pauses any audio that is playing.
        WavPlayController.getInstance().pause();
    }

    @Override
    protected void showFinishedRecordState() {
        super.showFinishedRecordState();
        photoFramesLayout.setVisibility(View.INVISIBLE);
        recordInfoLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onRecordCleared() {
        replayIconA.setVisibility(View.GONE);
    }
}
