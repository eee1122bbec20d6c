/*
 * Shows a full-screen preview of a photo and plays the audio attached to it. A small copy of the
 * photo zooms from its thumbnail spot to a square as wide as the screen, and the dialog reverses
 * that animation when it is dismissed. Audio goes down one of two paths. Magic audio, network
 * music and local music use MediaController, whose MediaProcessListener callbacks are forwarded to
 * the shared AudioProcessListener. Every other source uses WavPlayController or
 * MixedWavPlayerController, chosen by filterName. The listeners update isPlaying, currentProgress
 * and maxLength on the handler's thread. Playback starts only when the enter animation ends after
 * show(), and the host is expected to forward onPause and onResume.
 */
package me.papa.publish.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import me.papa.PapaApplication;
import me.papa.R;
import me.papa.audio.AudioProgressStore;
import me.papa.controller.MediaController;
import me.papa.controller.MixedWavPlayerController;
import me.papa.controller.PlayListController;
import me.papa.controller.WavPlayController;
import me.papa.filter.PaPaAudioFilter;
import me.papa.filter.PaPaAudioFilter.AudioFilterName;
import me.papa.fragment.BaseFragment;
import me.papa.listener.AudioProcessListener;
import me.papa.listener.MediaProcessListener;
import me.papa.model.AudioFilterInfo;
import me.papa.model.AudioInfo;
import me.papa.model.ImageSize;
import me.papa.model.MultiImageInfo;
import me.papa.taskdecorator.MusicFilterInitializer;
import me.papa.utils.StringUtils;
import me.papa.utils.Utils;
import me.papa.utils.ViewUtils;
import me.papa.widget.dialog.BaseDialog;
import me.papa.widget.image.PaImageView;

/**
 * A dialog that places a small animated copy of the photo (previewLayout) over a full-size copy
 * (publishImageLayout), tracks the playback state of one audio source, and drives the UI from that
 * state.
 */
public class PublishPreviewDialog extends BaseDialog {

    private ViewGroup dialogContainer;
    /**
     * Holds the copy of the photo that is scaled and translated during the enter and exit
     * animations. It is hidden once the enter animation ends.
     */
    private ViewGroup previewLayout;
    private PaImageView previewPhoto;
    private ViewGroup previewReplayLayout;
    /**
     * Holds the full-size photo with its mask, replay overlay and seek bar. It becomes visible
     * when the enter animation ends and is hidden when the exit animation starts.
     */
    private ViewGroup publishImageLayout;
    private PaImageView publishPhoto;
    private ImageView photoMask;
    private ViewGroup publishReplayLayout;
    private SeekBar seekBar;
    /**
     * wavFilePath feeds WavPlayController, audioPath feeds MixedWavPlayerController and
     * reportPlayState, and musicPath is the background track used only by the FilterAdd filter.
     */
    private String wavFilePath, musicPath, audioPath;

    private FragmentActivity activity;
    /**
     * The length in milliseconds that MediaController reports through onGetMaxlength. It sets the
     * seek bar maximum and decides whether a stop counts as finished.
     */
    private int maxLength;
    /**
     * The last position received through onProgress. It is written on the handler thread and read
     * by togglePlay and onStopPlay.
     */
    private long currentProgress;
    /**
     * Set at the start of the enter animation and cleared at its end, so audio starts only once
     * per show.
     */
    private boolean isEntering;
    /**
     * Animation factors computed in the constructors. The translations are multiples of the
     * preview's own size, and scale is the growth from the thumbnail width to the screen width.
     */
    private float translateX, translateY, scale;
    private boolean isPlaying;
    private long audioDuration;
    private AudioFilterInfo filterInfo;
    private String filterName;
    private View anchorView;
    private Handler handler;
    /**
     * The name reads inverted: true means the dialog is not in its open state. It starts true, the
     * end of the enter animation clears it, and dismissWithAnimation runs only while it is false,
     * so a second dismiss is ignored.
     */
    private boolean isShown = true;
    /**
     * The key under which AudioProgressStore keeps the saved position. The constructors replace it
     * for magic audio and local music.
     */
    private String audioId;
    private String audioUrl;
    private boolean isMagicAudio;
    private MediaController mediaController;
    private TextView replayIcon;

    /**
     * Pauses the wav players when a headset is unplugged and resumes them when one is plugged back
     * in. It acts only while no phone call is active, and it never touches MediaController
     * sources.
     */
    private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // A missing "state" extra defaults to 0, so that broadcast is treated as an
                // unplug.
                int state = intent.getIntExtra("state", 0);
                TelephonyManager telephonyManager = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null
                        && telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                    if (state == 1) {
                        // Picks the same controller that showWithAnimation started. The mixed
                        // player resumes with audioPath and the plain wav player resumes with
                        // wavFilePath, and each resumes only if it was paused.
                        if (PaPaAudioFilter.isAddBackGroundMusic(filterName)) {
                            if (MixedWavPlayerController.getInstance()
                                    .isPaused()) {
                                MixedWavPlayerController.getInstance().start(
                                        audioPath);
                            }
                        } else {
                            if (WavPlayController.getInstance().isPaused()) {
                                WavPlayController.getInstance().start(
                                        wavFilePath);
                            }
                        }

                    } else if (state == 0) {
                        if (PaPaAudioFilter.isAddBackGroundMusic(filterName)) {
                            MixedWavPlayerController.getInstance().pause();
                        } else {
                            WavPlayController.getInstance().pause();
                        }
                    }
                }
            }
        }

    };
    /**
     * Updates the UI for every source. For MediaController sources it is reached only through
     * mediaProcessListener.
     */
    private AudioProcessListener audioProcessListener;
    /**
     * Created only for MediaController sources. It turns that controller's callbacks into calls on
     * audioProcessListener.
     */
    private MediaProcessListener mediaProcessListener;
    /**
     * isNetworkMusic and isLocalMusic, together with isMagicAudio, select the MediaController path
     * in togglePlay, onProgress, showWithAnimation, onResume and reportPlayState.
     */
    private boolean isNetworkMusic;
    private boolean isLocalMusic = false;

    /**
     * Builds the dialog from a local bitmap and classifies the audio source before any view
     * exists. The result is one or more of the magic, network and local flags, or none of them, in
     * which case the wav path is used.
     */
    public PublishPreviewDialog(FragmentActivity activity,
            final BaseFragment fragment, View anchorView, final Bitmap bitmap,
            Handler handler, String audioPath, String musicPath,
            AudioFilterInfo filterInfo, String wavFilePath, long audioDuration,
            String filterName, boolean isMagicAudio, String audioUrl,
            String audioId) {
        super(activity, R.style.previewDialog);
        this.isMagicAudio = isMagicAudio;
        this.audioId = audioId;
        this.audioUrl = audioUrl;
        // Magic audio always uses one fixed id, and its saved position is deleted so each preview
        // starts from the beginning.
        if (isMagicAudio) {
            this.audioId = "publish_MAGIC_AUDIO_ID";
            AudioProgressStore.getInstance().delete(this.audioId);
            mediaController = MediaController.getInstance();
        }
        if (StringUtils.equals(filterName,
                AudioFilterName.addNetWorkMusic.getValue())
                && !TextUtils.isEmpty(audioPath)
                && audioPath.toLowerCase().startsWith("http://")) {
            isNetworkMusic = true;
            AudioProgressStore.getInstance().delete(this.audioId);
            mediaController = MediaController.getInstance();
        } else if (StringUtils.equals(filterName,
                AudioFilterName.addLocalMusicOriginal.getValue())) {
            if (!TextUtils.isEmpty(audioPath)) {
                isLocalMusic = true;
                // Local music is keyed by the current time in milliseconds, so any position saved
                // earlier under another key is never picked up.
                this.audioId = System.currentTimeMillis() + "";
                AudioProgressStore.getInstance().delete(this.audioId);
                mediaController = MediaController.getInstance();
            }
        }
        setContentView(R.layout.layout_publish_preview_dialog);
        this.activity = activity;

        // 停止播放
        MixedWavPlayerController.getInstance().clearAppendFile();
        MediaController.getInstance().stop();
        PlayListController.getInstance().clear();

        this.musicPath = musicPath;
        this.wavFilePath = wavFilePath;
        this.audioDuration = audioDuration;
        this.audioPath = audioPath;
        this.filterInfo = filterInfo;
        // An empty or null filter name falls back to Original, so later isAddBackGroundMusic
        // checks always get a name.
        this.filterName = TextUtils.isEmpty(filterName) ? AudioFilterName.Original
                .getValue() : filterName;
        int smlMargin = ViewUtils
                .getDimenPx(R.dimen.publish_photo_layout_small_margin_left);
        int margin = ViewUtils.getDimenPx(R.dimen.publish_photo_layout_small_margin);
        int photoWidth = ViewUtils
                .getDimenPx(R.dimen.publish_submit_photo_width);
        // The centre offset is computed in whole pixels and then divided by photoWidth. For
        // example, with screen width 720, smlMargin 20 and photoWidth 200, translateX = (360 - 20
        // - 100) / 200 = 1.2.
        translateX = ((float) (PapaApplication.getScreenWidth() / 2 - smlMargin - photoWidth / 2))
                / photoWidth;
        // Screens shorter than 960 px subtract 20 px and taller ones subtract 24. For example,
        // with height 1280, margin 30 and photoWidth 200, translateY = (640 - 30 - 100 - 24) / 200
        // = 2.43.
        translateY = ((float) (PapaApplication.getScreenHeight() / 2 - margin
                - photoWidth / 2 - (PapaApplication.getScreenHeight() < 960 ? 20
                : 24))) / photoWidth;
        // With width 720 and photoWidth 200, scale is 3.6, so the thumbnail grows to the full
        // screen width, which matches the square size that show() gives publishImageLayout.
        scale = ((float) PapaApplication.getScreenWidth()) / photoWidth;
        this.handler = handler;

        this.anchorView = anchorView;
        // The headset receiver and the dismiss listener are set up only when an anchor exists. The
        // dismiss listener unregisters the receiver, shows the anchor again and stops
        // MediaController.
        if (anchorView != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            getContext().registerReceiver(headsetReceiver, filter);
            setOnDismissListener(new OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    PublishPreviewDialog.this.anchorView.setVisibility(View.VISIBLE);
                    getContext().unregisterReceiver(headsetReceiver);
                    MediaController.getInstance().stop();
                }

            });
        }

        dialogContainer = (ViewGroup) findViewById(R.id.dialog_container);
        // The dimmed container stays hidden until showWithAnimation fades it in.
        dialogContainer.setVisibility(View.GONE);
        dialogContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tap anywhere on the container closes the dialog with the reverse animation.
                dismissWithAnimation();
            }
        });
        previewLayout = (ViewGroup) findViewById(R.id.preview_layout);

        previewPhoto = (PaImageView) previewLayout.findViewById(R.id.photo);
        previewPhoto.setImageBitmap(bitmap);
        previewReplayLayout = (ViewGroup) previewLayout
                .findViewById(R.id.replay_layout);
        // The small copy never shows replay controls. Only publishReplayLayout is toggled by
        // playback.
        previewReplayLayout.setVisibility(View.GONE);

        publishImageLayout = (ViewGroup) findViewById(R.id.publish_image_layout);
        publishPhoto = (PaImageView) publishImageLayout.findViewById(R.id.photo);
        publishPhoto.setImageBitmap(bitmap);
        // Tapping the photo toggles playback only when there is audio. Without audio the photo
        // does not react to taps.
        if (hasAudio()) {
            publishPhoto.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    togglePlay(PublishPreviewDialog.this.activity);
                }
            });
        }
        photoMask = (ImageView) publishImageLayout.findViewById(R.id.photo_mask);
        publishReplayLayout = (ViewGroup) publishImageLayout
                .findViewById(R.id.replay_layout);
        publishReplayLayout.setVisibility(View.GONE);
        replayIcon = (TextView) publishImageLayout.findViewById(R.id.replay_icon);
        seekBar = (SeekBar) publishImageLayout.findViewById(R.id.seek_bar);

        // Player callbacks may come from other threads, so each one posts its work to the handler,
        // and the fields and views are touched only there.
        audioProcessListener = new AudioProcessListener() {

            @Override
            public void onPausePlay() {
                PublishPreviewDialog.this.handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // A pause keeps the seek bar position, shows the mask and replay overlay,
                        // and lets the fragment release its wake lock.
                        isPlaying = false;
                        photoMask.setVisibility(View.VISIBLE);
                        publishReplayLayout.setVisibility(View.VISIBLE);
                        if (fragment != null) {
                            fragment.onReleaseWakeLock();
                        }
                    }
                });
            }

            @Override
            public void onStopPlay() {
                PublishPreviewDialog.this.handler.post(new Runnable() {

                    @Override
                    public void run() {
                        isPlaying = false;

                        // Unlike a pause, a stop puts the seek bar back to zero, so a replay shows
                        // from the start.
                        seekBar.setProgress(0);

                        photoMask.setVisibility(View.VISIBLE);
                        publishReplayLayout.setVisibility(View.VISIBLE);
                        if (fragment != null) {
                            fragment.onReleaseWakeLock();
                        }
                    }
                });
            }

            @Override
            public void onStartPlay() {
                PublishPreviewDialog.this.handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Starting playback hides the overlays and asks the fragment to keep the
                        // wake lock while audio plays.
                        isPlaying = true;

                        photoMask.setVisibility(View.GONE);
                        publishReplayLayout.setVisibility(View.GONE);
                        if (fragment != null) {
                            fragment.onAcquireWakeLock();
                        }
                    }
                });
            }

            @Override
            public void onProgress(final int currentProgress) {
                PublishPreviewDialog.this.handler.post(new Runnable() {

                    @Override
                    public void run() {
                        PublishPreviewDialog.this.currentProgress = currentProgress;

                        // The maximum comes from maxLength for MediaController sources. Otherwise
                        // it is the duration of whichever wav controller filterName selects, so
                        // progress and maximum always share one source.
                        if (isMagicAudio || isNetworkMusic || isLocalMusic) {
                            seekBar.setMax(maxLength);
                        } else {
                            if (PaPaAudioFilter
                                    .isAddBackGroundMusic(PublishPreviewDialog.this.filterName)) {
                                seekBar.setMax(MixedWavPlayerController
                                        .getInstance().getDuration());
                            } else {
                                seekBar.setMax(WavPlayController.getInstance()
                                        .getDuration());
                            }

                        }
                        seekBar.setProgress(currentProgress);

                    }
                });
            }

            @Override
            public void onCompletePlay() {
            }
        };

        if (isMagicAudio || isNetworkMusic || isLocalMusic) {
            mediaProcessListener = new MediaProcessListener() {

                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    return false;
                }

                @Override
                public void onStartPlay(AudioInfo audioInfo, int position) {
                    audioProcessListener.onStartPlay();
                }

                @Override
                public void onPausePlay(AudioInfo audioInfo, int position) {
                    audioProcessListener.onPausePlay();
                }

                @Override
                public void onDownloadStart(AudioInfo audioInfo) {

                }

                @Override
                public void onDownloadFinished(AudioInfo audioInfo) {

                }

                @Override
                public void onDisturbPlay(AudioInfo audioInfo, int position) {

                }

                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {

                }

                @Override
                public void onStopPlay(AudioInfo audioInfo,
                        boolean isOnCompleted) {
                    // A stop within 500 ms of the end counts as finished. For example, with
                    // maxLength 30000 and progress 29700 the difference is 300, so it is a stop
                    // and the bar resets. At progress 20000 the difference is 10000, so it is a
                    // pause and the position is kept. togglePlay pauses by calling stop, and this
                    // check is how that shows up as a pause.
                    long delta = maxLength - currentProgress;
                    if (delta < 500) {
                        audioProcessListener.onStopPlay();
                    } else {
                        audioProcessListener.onPausePlay();
                    }
                }

                @Override
                public void onProgress(AudioInfo audioInfo, int position) {
                    audioProcessListener.onProgress(position);
                }

                @Override
                public void onCompletePlay() {
                    audioProcessListener.onCompletePlay();
                }

                @Override
                public void onPrepare(int maxLength) {

                }

                @Override
                public void onInit(AudioInfo audioInfo) {

                }

                @Override
                public void onGetMaxlength(int maxLength) {
                    // Only stores the length. onProgress and the 500 ms checks read it later.
                    PublishPreviewDialog.this.maxLength = maxLength;
                }
            };
        }
        // Runs last because it needs replayIcon, photoMask, publishReplayLayout and seekBar to be
        // assigned.
        updateDurationText();
    }

    /**
     * Builds a magic-audio preview whose image is loaded from a URL.
     */
    public PublishPreviewDialog(final BaseFragment fragment, View anchorView,
            String audioId, String audioUrl, long audioDuration,
            String previewImageUrl) {
        super(fragment.getActivity(), R.style.previewDialog);
        initFromFragment(fragment, anchorView, audioId, audioUrl, audioDuration,
                previewImageUrl);
    }

    /**
     * Takes the audio length in seconds and converts it to milliseconds, so 12 becomes 12000. The
     * photo is requested at the 640 image size.
     */
    public PublishPreviewDialog(final BaseFragment fragment, View anchorView,
            AudioInfo audioInfo, MultiImageInfo multiImageInfo) {
        super(fragment.getActivity(), R.style.previewDialog);
        initFromFragment(fragment, anchorView, audioInfo.getId(),
                audioInfo.getUrl(), ((long)audioInfo.getLength()) * 1000,
                multiImageInfo.createImageUrlSize(ImageSize.Image_640));
    }

    /**
     * Pauses or resumes the current source. Resuming a wav source uses the wav controller picked
     * by filterName.
     */
    private void togglePlay(FragmentActivity activity) {
        if (isPlaying) {
            if (isMagicAudio || isNetworkMusic || isLocalMusic) {
                // 保存当前播放的进度
                AudioProgressStore.getInstance().add(audioId, currentProgress);
                mediaController.stop();
            } else {
                if (PaPaAudioFilter.isAddBackGroundMusic(filterName)) {
                    MixedWavPlayerController.getInstance().pause();
                } else {
                    WavPlayController.getInstance().pause();
                }
            }
        } else {
            if (isMagicAudio || isNetworkMusic || isLocalMusic) {
                // 如果播放完成，恢复初始进度
                long delta = maxLength - currentProgress;
                // A position within 500 ms of the end counts as finished, so the saved position is
                // deleted and the next request starts from zero. For example, with maxLength 30000
                // and progress 29800 the entry is deleted, but at progress 15000 it stays.
                if (delta < 500) {
                    AudioProgressStore.getInstance().delete(audioId);
                }
                // Asks MediaController to play the source described by audioId and the chosen URL
                // or path.
                reportPlayState();
            } else if (PaPaAudioFilter.isAddBackGroundMusic(filterName)) {
                MixedWavPlayerController.getInstance().start(audioPath);
            } else {
                WavPlayController.getInstance().start(wavFilePath);
            }
        }
    }

    /**
     * Shared setup for the URL-based constructors. It always takes the magic-audio path through
     * MediaController and places the small preview exactly over the anchor view on screen.
     */
    private void initFromFragment(final BaseFragment fragment,
            View anchorView, String audioId, String audioUrl,
            long audioDuration, String previewImageUrl) {
        this.audioId = audioId;
        this.audioUrl = audioUrl;
        // The id passed in is replaced with the fixed magic-audio id, and any position saved under
        // that id is removed.
        isMagicAudio = true;
        this.audioId = "publish_MAGIC_AUDIO_ID";
        AudioProgressStore.getInstance().delete(this.audioId);
        mediaController = MediaController.getInstance();
        AudioProgressStore.getInstance().delete(this.audioId);
        mediaController = MediaController.getInstance();

        setContentView(R.layout.layout_publish_preview_dialog);
        this.activity = fragment.getActivity();

        // 停止播放
        MixedWavPlayerController.getInstance().clearAppendFile();
        MediaController.getInstance().stop();
        PlayListController.getInstance().clear();

        this.audioDuration = audioDuration;
        int smlMargin = ViewUtils
                .getDimenPx(R.dimen.publish_photo_layout_small_margin_left);
        int photoWidth = ViewUtils
                .getDimenPx(R.dimen.publish_submit_photo_width);

        previewLayout = (ViewGroup) findViewById(R.id.preview_layout);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) previewLayout
                .getLayoutParams();
        int[] location = new int[2];
        this.anchorView = anchorView;
        this.anchorView.getLocationOnScreen(location);
        // The anchor's top on screen minus the status bar height becomes the preview's top margin.
        // For example, an anchor at y 500 with a 50 px status bar gives margin 450. That same
        // margin feeds translateY, so the zoom ends centred no matter where the anchor was.
        int margin = location[1] - ViewUtils.getStatusHeight();
        layoutParams.topMargin = margin;

        translateX = ((float) (PapaApplication.getScreenWidth() / 2 - smlMargin - photoWidth / 2))
                / photoWidth;
        translateY = ((float) (PapaApplication.getScreenHeight() / 2 - margin
                - photoWidth / 2 - (PapaApplication.getScreenHeight() < 960 ? 20
                : 24))) / photoWidth;
        scale = ((float) PapaApplication.getScreenWidth()) / photoWidth;

        // A Handler made here is bound to the looper of the thread that builds the dialog, and
        // every listener update is posted to it.
        handler = new Handler();

        if (this.anchorView != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            getContext().registerReceiver(headsetReceiver, filter);
            setOnDismissListener(new OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    PublishPreviewDialog.this.anchorView.setVisibility(View.VISIBLE);
                    getContext().unregisterReceiver(headsetReceiver);
                    MediaController.getInstance().stop();
                }

            });
        }

        dialogContainer = (ViewGroup) findViewById(R.id.dialog_container);
        dialogContainer.setVisibility(View.GONE);
        dialogContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissWithAnimation();
            }
        });

        previewPhoto = (PaImageView) previewLayout.findViewById(R.id.photo);
        // Both copies of the photo load previewImageUrl instead of receiving a bitmap.
        previewPhoto.setUrl(previewImageUrl);
        previewReplayLayout = (ViewGroup) previewLayout
                .findViewById(R.id.replay_layout);
        previewReplayLayout.setVisibility(View.GONE);

        publishImageLayout = (ViewGroup) findViewById(R.id.publish_image_layout);
        publishPhoto = (PaImageView) publishImageLayout.findViewById(R.id.photo);
        publishPhoto.setUrl(previewImageUrl);
        if (hasAudio()) {
            publishPhoto.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    togglePlay(PublishPreviewDialog.this.activity);
                }
            });
        }
        photoMask = (ImageView) publishImageLayout.findViewById(R.id.photo_mask);
        publishReplayLayout = (ViewGroup) publishImageLayout
                .findViewById(R.id.replay_layout);
        publishReplayLayout.setVisibility(View.GONE);
        replayIcon = (TextView) publishImageLayout.findViewById(R.id.replay_icon);
        seekBar = (SeekBar) publishImageLayout.findViewById(R.id.seek_bar);

        audioProcessListener = new AudioProcessListener() {

            @Override
            public void onPausePlay() {
                PublishPreviewDialog.this.handler.post(new Runnable() {

                    @Override
                    public void run() {
                        isPlaying = false;
                        photoMask.setVisibility(View.VISIBLE);
                        publishReplayLayout.setVisibility(View.VISIBLE);
                        if (fragment != null) {
                            fragment.onReleaseWakeLock();
                        }
                    }
                });
            }

            @Override
            public void onStopPlay() {
                PublishPreviewDialog.this.handler.post(new Runnable() {

                    @Override
                    public void run() {
                        isPlaying = false;

                        seekBar.setProgress(0);

                        photoMask.setVisibility(View.VISIBLE);
                        publishReplayLayout.setVisibility(View.VISIBLE);
                        if (fragment != null) {
                            fragment.onReleaseWakeLock();
                        }
                    }
                });
            }

            @Override
            public void onStartPlay() {
                PublishPreviewDialog.this.handler.post(new Runnable() {

                    @Override
                    public void run() {
                        isPlaying = true;

                        photoMask.setVisibility(View.GONE);
                        publishReplayLayout.setVisibility(View.GONE);
                        if (fragment != null) {
                            fragment.onAcquireWakeLock();
                        }
                    }
                });
            }

            @Override
            public void onProgress(final int currentProgress) {
                PublishPreviewDialog.this.handler.post(new Runnable() {

                    @Override
                    public void run() {
                        PublishPreviewDialog.this.currentProgress = currentProgress;

                        if (isMagicAudio || isNetworkMusic || isLocalMusic) {
                            seekBar.setMax(maxLength);
                        } else {
                            if (PaPaAudioFilter
                                    .isAddBackGroundMusic(PublishPreviewDialog.this.filterName)) {
                                seekBar.setMax(MixedWavPlayerController
                                        .getInstance().getDuration());
                            } else {
                                seekBar.setMax(WavPlayController.getInstance()
                                        .getDuration());
                            }

                        }
                        seekBar.setProgress(currentProgress);

                    }
                });
            }

            @Override
            public void onCompletePlay() {
            }
        };
        // Always created here because this path always uses MediaController. Its 500 ms stop rule
        // matches the one in the bitmap constructor.
        mediaProcessListener = new MediaProcessListener() {

            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                return false;
            }

            @Override
            public void onStartPlay(AudioInfo audioInfo, int position) {
                audioProcessListener.onStartPlay();
            }

            @Override
            public void onPausePlay(AudioInfo audioInfo, int position) {
                audioProcessListener.onPausePlay();
            }

            @Override
            public void onDownloadStart(AudioInfo audioInfo) {

            }

            @Override
            public void onDownloadFinished(AudioInfo audioInfo) {

            }

            @Override
            public void onDisturbPlay(AudioInfo audioInfo, int position) {

            }

            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {

            }

            @Override
            public void onStopPlay(AudioInfo audioInfo, boolean isOnCompleted) {
                long delta = maxLength - currentProgress;
                if (delta < 500) {
                    audioProcessListener.onStopPlay();
                } else {
                    audioProcessListener.onPausePlay();
                }
            }

            @Override
            public void onProgress(AudioInfo audioInfo, int position) {
                audioProcessListener.onProgress(position);
            }

            @Override
            public void onCompletePlay() {
                audioProcessListener.onCompletePlay();
            }

            @Override
            public void onPrepare(int maxLength) {

            }

            @Override
            public void onInit(AudioInfo audioInfo) {

            }

            @Override
            public void onGetMaxlength(int maxLength) {
                PublishPreviewDialog.this.maxLength = maxLength;
            }
        };
        updateDurationText();
    }

    /**
     * A positive duration is the single test for audio. It gates the photo tap, the duration
     * label, the start of playback and the destruction of the wav players on dismiss.
     */
    private boolean hasAudio() {
        return audioDuration > 0;
    }

    private void updateDurationText() {
        if (hasAudio()) {
            int duration = 0;
            // Only a clip played before or after the recording makes the result longer, so only
            // then is its length added. For example, 8000 ms of audio plus a 2000 ms prefix is
            // formatted from 10000 ms.
            if (filterInfo != null
                    && (filterInfo.prefix() || filterInfo.suffix())) {
                duration = filterInfo.getAudioFilterDuration();
            }
            replayIcon.setText(Utils.getAudioTimeStr(
                    Utils.millisToSeconds(audioDuration + duration), true));
        } else {
            // Without audio every playback overlay is hidden, leaving only the photo.
            photoMask.setVisibility(View.GONE);
            publishReplayLayout.setVisibility(View.GONE);
            seekBar.setVisibility(View.GONE);
        }
    }

    /**
     * Runs the enter animation. The container fades in over 400 ms while the preview scales around
     * its centre and moves by the precomputed factors. Playback is chosen and started in
     * onAnimationEnd.
     */
    private void showWithAnimation() {
        isEntering = true;
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setDuration(400);

        dialogContainer.setVisibility(View.VISIBLE);
        dialogContainer.startAnimation(alphaAnimation);

        // Passing true makes the scale and translation share one interpolator, so they stay in
        // step.
        AnimationSet animationSet = new AnimationSet(true);

        ScaleAnimation scaleAnimation = new ScaleAnimation(1, scale, 1, scale,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);

        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                translateX, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, translateY);

        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(translateAnimation);
        animationSet.setFillAfter(true);
        animationSet.setDuration(400);
        animationSet.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // Taps on the container are blocked during the animation so a dismiss cannot start
                // halfway through the enter animation.
                dialogContainer.setClickable(false);
                if (PublishPreviewDialog.this.anchorView != null) {
                    // The original thumbnail is hidden so only the moving copy is seen.
                    PublishPreviewDialog.this.anchorView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing the flag here is what allows dismissWithAnimation to run from now on.
                isShown = false;
                // The animations are cleared and the moving copy is swapped for the full-size
                // layout, which already sits at the animation's end position.
                dialogContainer.clearAnimation();
                previewLayout.clearAnimation();

                publishImageLayout.setVisibility(View.VISIBLE);
                previewLayout.setVisibility(View.GONE);
                dialogContainer.setClickable(true);

                if (isEntering) {
                    isEntering = false;
                    // 如果需要播放音频
                    if (audioDuration > 0) {
                        if (isMagicAudio || isNetworkMusic || isLocalMusic) {
                            // The listener is registered before playback is requested so the first
                            // start and progress callbacks reach the dialog.
                            PublishPreviewDialog.this.mediaController.registerProcessListener(mediaProcessListener);
                            reportPlayState();
                        } else {
                            if (PaPaAudioFilter
                                    .isAddBackGroundMusic(PublishPreviewDialog.this.filterName)) {
                                MixedWavPlayerController.getInstance()
                                        .registerAudioProcessListener(
                                                audioProcessListener);
                                // Each mixing filter prepares the mixed player differently before
                                // start. FilterAdd mixes musicPath, and AudioCustomized passes its
                                // own filter name as the music path.
                                if (StringUtils.equals(filterName,
                                        AudioFilterName.FilterAdd.getValue())) {
                                    MixedWavPlayerController.getInstance()
                                            .setMusicPath(musicPath);
                                    MixedWavPlayerController
                                            .getInstance()
                                            .start(audioPath);
                                } else if (StringUtils.equals(filterName,
                                        AudioFilterName.AudioCustomized
                                                .getValue())) {
                                    MixedWavPlayerController.getInstance()
                                            .setMusicPath(
                                                    AudioFilterName.AudioCustomized
                                                            .getValue());
                                    MixedWavPlayerController
                                            .getInstance()
                                            .start(audioPath);
                                } else if (StringUtils.equals(filterName,
                                        AudioFilterName.FilterADSeries
                                                .getValue())) {
                                    // Appended clips are cleared first, so only this filter's clip
                                    // is attached. Prefix wins over suffix, and suffix wins over
                                    // overlap, and overlap mixes the clip as background music.
                                    MixedWavPlayerController.getInstance()
                                            .clearAppendFile();
                                    if (filterInfo.prefix()) {
                                        MixedWavPlayerController
                                                .getInstance()
                                                .appendToFirst(
                                                        filterInfo
                                                                .getLocalAudioPath());
                                    } else if (filterInfo.suffix()) {
                                        MixedWavPlayerController
                                                .getInstance()
                                                .appendToEnd(
                                                        filterInfo
                                                                .getLocalAudioPath());
                                    } else if (filterInfo.overlap()) {
                                        MixedWavPlayerController
                                                .getInstance()
                                                .setMusicPath(
                                                        filterInfo
                                                                .getLocalAudioPath());
                                    }
                                    MixedWavPlayerController
                                            .getInstance()
                                            .start(audioPath);
                                } else {
                                    // Other music filters depend on MusicFilterInitializer. The
                                    // listener is set first, so if the filter is not ready yet,
                                    // playback starts when onInitialized fires. If it is ready,
                                    // playback starts at once.
                                    MusicFilterInitializer.getInstance()
                                            .setListener(
                                                    new MusicFilterInitializer.InitializerListener() {

                                                        @Override
                                                        public void onInitialized() {
                                                            MixedWavPlayerController
                                                                    .getInstance()
                                                                    .start(audioPath);
                                                        }
                                                    });
                                    if (MusicFilterInitializer.getInstance()
                                            .isInitialized(activity,
                                                    PublishPreviewDialog.this.filterName)) {
                                        MixedWavPlayerController
                                                .getInstance()
                                                .setMusicPath(
                                                        MusicFilterInitializer
                                                                .getInstance()
                                                                .getWavMusicFilePath());
                                        MixedWavPlayerController
                                                .getInstance()
                                                .start(audioPath);
                                    } else {
                                        // The music path is set even before initialization, so the
                                        // later onInitialized start needs nothing but the start
                                        // call.
                                        MixedWavPlayerController
                                                .getInstance()
                                                .setMusicPath(
                                                        MusicFilterInitializer
                                                                .getInstance()
                                                                .getWavMusicFilePath());
                                    }
                                }
                            } else {
                                // Plain recordings go to WavPlayController with wavFilePath, and
                                // its listener is registered before start.
                                WavPlayController.getInstance()
                                        .registerProcessListener(
                                                audioProcessListener);
                                WavPlayController.getInstance().start(
                                        wavFilePath);
                            }
                        }

                    }
                }
            }
        });

        // The preview must be visible before startAnimation, or the animation would not be seen.
        previewLayout.setVisibility(View.VISIBLE);
        previewLayout.startAnimation(animationSet);
    }

    /**
     * Runs only while the dialog is open. It stops the wav player, plays the enter animation in
     * reverse, and calls dismiss() when that finishes. MediaController is stopped by the dismiss
     * listener, not here.
     */
    private void dismissWithAnimation() {
        if (!isShown) {
            isShown = true;
            if (hasAudio()) {
                if (PaPaAudioFilter.isAddBackGroundMusic(filterName)) {
                    // The controller to destroy is picked by filterName the same way it was picked
                    // to start.
                    MixedWavPlayerController.getInstance().destroy();
                } else {
                    WavPlayController.getInstance().destroy();
                }
            }
            AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
            alphaAnimation.setFillAfter(true);
            alphaAnimation.setDuration(400);

            dialogContainer.startAnimation(alphaAnimation);

            AnimationSet animationSet = new AnimationSet(true);

            ScaleAnimation scaleAnimation = new ScaleAnimation(scale, 1, scale,
                    1, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);

            TranslateAnimation translateAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, translateX,
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                    translateY, Animation.RELATIVE_TO_SELF, 0);

            animationSet.addAnimation(scaleAnimation);
            animationSet.addAnimation(translateAnimation);
            animationSet.setFillAfter(true);
            animationSet.setDuration(400);
            animationSet.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    dialogContainer.setClickable(false);
                    // The full-size layout is hidden so the shrinking copy takes its place.
                    publishImageLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    dialogContainer.clearAnimation();
                    previewLayout.clearAnimation();

                    dialogContainer.setVisibility(View.GONE);
                    previewLayout.setVisibility(View.GONE);

                    dialogContainer.setClickable(true);

                    // dismiss() fires the OnDismissListener set in the constructors, which
                    // unregisters the headset receiver when an anchor exists.
                    dismiss();
                }
            });

            previewLayout.setVisibility(View.VISIBLE);
            previewLayout.startAnimation(animationSet);
            // The anchor is shown again at 350 ms, just before the 400 ms animation ends, so it is
            // already in place when the shrinking copy disappears.
            if (handler != null && anchorView != null) {
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        PublishPreviewDialog.this.anchorView.setVisibility(View.VISIBLE);
                    }
                }, 350);
            }
        }
    }

    /**
     * Describes the source to MediaController and asks it to update its play state. When more than
     * one flag is set, the magic-audio URL wins, then network music, then local music, which also
     * sets the file path.
     */
    protected void reportPlayState() {
        AudioInfo audioInfo = new AudioInfo();
        audioInfo.setId(audioId);
        if (isMagicAudio) {
            audioInfo.setUrl(audioUrl);
        } else if (isNetworkMusic) {
            audioInfo.setUrl(audioPath);
        } else if (isLocalMusic) {
            audioInfo.setUrl(audioPath);
            audioInfo.setFilePath(audioPath);
        }
        mediaController.updateCommentPlayInfo(audioInfo);
        mediaController.updatePlayState(audioInfo);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back is handled on key-down and runs the animated close instead of the default one.
        // Every other key goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            dismissWithAnimation();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Meant to be called when the host pauses. It pauses only the wav controllers, and only while
     * isPlaying is set, so MediaController sources keep their state.
     */
    public void onPause() {
        if (isPlaying) {
            if (PaPaAudioFilter
                    .isAddBackGroundMusic(PublishPreviewDialog.this.filterName)) {
                MixedWavPlayerController.getInstance().pause();
            } else {
                WavPlayController.getInstance().pause();
            }
        }
    }

    /**
     * Meant to be called when the host resumes. It registers the listener again with whichever
     * controller this source uses, so callbacks keep reaching the dialog.
     */
    public void onResume() {
        if (isMagicAudio || isNetworkMusic || isLocalMusic) {
            MediaController.getInstance().registerProcessListener(
                    mediaProcessListener);
        } else {
            if (PaPaAudioFilter
                    .isAddBackGroundMusic(PublishPreviewDialog.this.filterName)) {
                MixedWavPlayerController.getInstance()
                        .registerAudioProcessListener(audioProcessListener);
            } else {
                WavPlayController.getInstance().registerProcessListener(
                        audioProcessListener);
            }
        }
    }

    @Override
    public void show() {
        // super.show() runs first so the content views are attached before their size is changed.
        super.show();

        // Makes the full-size photo a square as wide as the screen. This equals photoWidth times
        // scale, so the swap at the end of the enter animation lines up.
        publishImageLayout.getLayoutParams().width = PapaApplication
                .getScreenWidth();
        publishImageLayout.getLayoutParams().height = PapaApplication
                .getScreenWidth();
        publishImageLayout.requestLayout();

        showWithAnimation();
    }
}
