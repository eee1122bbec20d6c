/*
 * Lets the user select a segment of a WAV track and cut it out. onCreate reads the MusicInfo,
 * output path and maximum length from the arguments, and derives the PCM data length, plus the
 * duration when it is missing, from the file size. onCreateView builds a RangeSeekBar whose values
 * are byte offsets into that data. Dragging updates clipStart and clipEnd, the time labels and the
 * shared WavPlayController's play range, and tapping the artwork plays or pauses that range. The
 * Done button runs ClipMusicTask on the byte range and returns the updated MusicInfo as RESULT_OK;
 * onResume registers the player listener and a headset receiver, and onPause pauses playback and
 * unregisters the receiver.
 */
package me.papa.publish.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import me.papa.AppContext;
import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.cache.PaImageCache;
import me.papa.controller.WavPlayController;
import me.papa.fragment.BaseFragment;
import me.papa.fragment.LoadingDialogFragment;
import me.papa.listener.AudioProcessListener;
import me.papa.model.MusicInfo;
import me.papa.recorder.AudioRecorder;
import me.papa.task.ClipMusicTask;
import me.papa.task.ShowLocalImageTask;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;
import me.papa.widget.ActionbarButton;
import me.papa.widget.RangeSeekBar;

public class PublishClipMusicFragment extends BaseFragment implements AudioProcessListener {

    /**
     * Argument keys: the output path for the clipped file, and the maximum clip length in
     * milliseconds, which defaults to 360000 when absent.
     */
    public static final String INTENT_EXTRA_MUSIC_PATH = "MusicClipFragment.INTENT_EXTRA_CLIPED_MUSIC_PATH";

    public static final String INTENT_EXTRA_MUSIC_MAX_DURATION = "MusicClipFragment.INTENT_EXTRA_MUSIC_MAX_DURATION";

    private TextView artistView;
    private TextView displayNameView;
    /**
     * Read from the arguments. After a successful clip its duration and path are overwritten and
     * the object is sent back as the result.
     */
    MusicInfo musicInfo;

    String clippedMusicPath;

    private Bitmap thumbBitmap;

    private Bitmap rangeBarBackground;

    private ImageView photoView;
    private TextView startTimeView;
    private TextView endTimeView;
    private RelativeLayout clipLayout;
    private FrameLayout photoMask;
    private ViewGroup endTimeLayout;
    private ViewGroup startTimeLayout;

    /**
     * Length in bytes of the PCM data after the WAV header. It stays 0 when the path is empty or
     * the file is missing, and then the range bar is never built.
     */
    long musicDataLength;

    /**
     * Selected range as byte offsets into the PCM data, within 0..musicDataLength. The range bar
     * updates these, and both the player and ClipMusicTask receive them.
     */
    long clipStart;
    long clipEnd;

    private RangeSeekBar<Long> rangeSeekBar;

    private ViewGroup imageLayout;

    private ViewGroup replayLayout;
    private TextView replayDurationView;
    private ViewGroup endTimeLayoutBottom;
    private TextView endTimeBottomView;
    /**
     * Mirrors the player's state through the AudioProcessListener callbacks. The artwork tap uses
     * it to choose between pause and start.
     */
    private boolean playing;
    private long maxDuration;

    /**
     * PCM bytes per second of audio, used to turn byte offsets into time.
     */
    int bytesPerSecond;

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new StandardActionBar() {
            @Override
            public View customViewRight(LayoutInflater inflater, ViewGroup container) {
                View actionbarRightView = inflater.inflate(R.layout.actionbar_text, container);
                ActionbarButton compose = (ActionbarButton) actionbarRightView.findViewById(R.id.actionbar_compose);
                compose.setText(R.string.done);
                compose.setEnabled(true);
                compose.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        WavPlayController.getInstance().pause();
                        // Despite its name, rangePercent holds the selected length in seconds: the
                        // byte count divided by bytesPerSecond. For example, if bytesPerSecond
                        // were 88200, a range of 167580 bytes gives 1.9 s.
                        float rangePercent = 1.0F
                                * (clipEnd - clipStart)
                                / bytesPerSecond;
                        // The multiply applies before the cast, so fractional seconds count. 1.9 s
                        // becomes 1900 ms.
                        final long duration = (long) (rangePercent * 1000);
                        // The limit is compared in milliseconds. An over-long range only shows a
                        // toast, and the screen stays open.
                        if (duration > 360000) {
                            Toaster.toastShort(R.string.music_too_long);
                        } else {
                            // Clips from the original file into clippedMusicPath, passing the
                            // start offset, end offset and total data length, all in bytes.
                            new ClipMusicTask(musicInfo.getPath(), clippedMusicPath) {

                                @Override
                                protected void onPreExecute() {
                                    // The loading dialog is shown and dismissed under the same
                                    // tag, this fragment's simple name.
                                    LoadingDialogFragment.newInstance(R.string.waiting).showLoading(
                                            PublishClipMusicFragment.this.getFragmentManager(),
                                            PublishClipMusicFragment.this.getSimpleName());
                                }

                                @Override
                                protected void onClipFinished(final Boolean result) {
                                    LoadingDialogFragment.dismissLoading(
                                            PublishClipMusicFragment.this.getFragmentManager(),
                                            PublishClipMusicFragment.this.getSimpleName());
                                    // On failure no result is set, so the caller gets the
                                    // activity's default result. The activity finishes in both
                                    // cases.
                                    if (!result) {
                                        Toaster.toastShort(R.string.clip_music_failed);
                                    } else {
                                        musicInfo.setDuration(duration);
                                        // duration / 1000 is integer division, so 1900 ms is shown
                                        // as 1 second.
                                        musicInfo.setDurationString(Utils.getAudioTimeStr(duration / 1000));
                                        musicInfo.setPath(clippedMusicPath);
                                        // 将其到Intent中，并传递到上级Activiy
                                        Intent intent = new Intent();
                                        Bundle bundle = new Bundle();
                                        // Uses the same key that onCreate reads, so the caller
                                        // gets back the updated MusicInfo with the clipped path.
                                        bundle.putSerializable("PublishCommitFragment.INTENT_EXTRA_MUSIC_INFO", musicInfo);
                                        intent.putExtras(bundle);
                                        PublishClipMusicFragment.this.getActivity().setResult(Activity.RESULT_OK, intent);
                                    }
                                    PublishClipMusicFragment.this.getActivity().finish();
                                }
                            }.originalExecute(new Long[]{clipStart, clipEnd, musicDataLength});

                        }
                    }
                });
                return actionbarRightView;
            }

            @Override
            public String getTitle() {
                return AppContext.getContext().getString(R.string.music_clip);
            }

        };
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_clip_music;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset first, so an empty path or a missing file leaves it at 0 and the seek bar is
        // skipped.
        musicDataLength = 0l;
        if (getArguments() != null) {
            musicInfo = (MusicInfo) getArguments().getSerializable("PublishCommitFragment.INTENT_EXTRA_MUSIC_INFO");
            clippedMusicPath = getArguments().getString(INTENT_EXTRA_MUSIC_PATH);
            maxDuration = getArguments().getLong(INTENT_EXTRA_MUSIC_MAX_DURATION, 360000L);
        }
        // Sample rate times bits per sample times channels gives bits per second; dividing by 8
        // gives bytes.
        bytesPerSecond = AudioRecorder.AUDIO_SAMPLE_RATE_IN_HZ * AudioRecorder.AUDIO_SAMPLE_BITS
                * AudioRecorder.AUDIO_CHANNEL_COUNT / 8;
        if (musicInfo != null) {
            if (!TextUtils.isEmpty(musicInfo.getPath())) {
                File musicFile = new File(musicInfo.getPath());
                if (musicFile.exists()) {
                    // skip the 44-byte WAV header
                    musicDataLength = musicFile.length() - 44;
                }
            }

            // A positive duration from the arguments is kept; otherwise one is derived from the
            // data length. For example, a 441000-byte body at 88200 bytes per second is 5.0 s,
            // stored as 5000 ms.
            if (musicInfo.getDuration() <= 0 && musicDataLength > 0) {
                long musicDuration = (long) (1.0F * musicDataLength / bytesPerSecond * 1000);
                musicInfo.setDuration(musicDuration);
            }
        }

        // Decoded once here. The thumb's size also sets the label offsets and the background
        // margins in onCreateView.
        thumbBitmap = BitmapFactory.decodeResource(AppContext.getResources(), R.drawable.seek_thumb_normal);
        rangeBarBackground = BitmapFactory.decodeResource(AppContext.getResources(), R.drawable.selected_range_seekbar_bg);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_clip_music, container, false);

        imageLayout = (ViewGroup) view.findViewById(R.id.publish_image_layout);
        imageLayout.setBackgroundResource(R.drawable.default_music);

        photoView = (ImageView) view.findViewById(R.id.photo);
        photoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Tapping the artwork toggles playback of the current byte range.
                if (playing) {
                    WavPlayController.getInstance().pause();
                } else {
                    WavPlayController.getInstance().start(musicInfo.getPath(), clipStart, clipEnd);
                }
            }
        });
        // Album art comes from the memory cache when present; otherwise it is loaded
        // asynchronously into the view.
        if (!TextUtils.isEmpty(musicInfo.getAlbumArt())) {
            Bitmap bitmap = PaImageCache.getInstance().preLoadBitmapFromMemory(new String[]{musicInfo.getAlbumArt()});
            if (bitmap != null) {
                photoView.setImageBitmap(bitmap);
            } else {
                ShowLocalImageTask.load(musicInfo.getAlbumArt(), photoView, false, null);
            }
        }
        photoMask = (FrameLayout) view.findViewById(R.id.photo_mask);
        replayLayout = (ViewGroup) view.findViewById(R.id.replay_layout);
        replayDurationView = (TextView) view.findViewById(R.id.replay_duration);

        clipLayout = (RelativeLayout) view.findViewById(R.id.music_clip_layout);
        displayNameView = (TextView) view.findViewById(R.id.music_clip_display_name);
        artistView = (TextView) view.findViewById(R.id.music_clip_artist);

        if (musicInfo != null) {
            if (!TextUtils.isEmpty(musicInfo.getName())) {
                displayNameView.setText(musicInfo.getName());
            } else {
                displayNameView.setText(R.string.unknown);
            }
            if (!TextUtils.isEmpty(musicInfo.getArtist())) {
                artistView.setText(musicInfo.getArtist());
            } else {
                artistView.setText(R.string.unknown);
            }
        }
        startTimeLayout = (ViewGroup) view.findViewById(R.id.music_clip_start_time_layout);
        endTimeLayout = (ViewGroup) view.findViewById(R.id.music_clip_end_time_layout);
        endTimeLayoutBottom = (ViewGroup) view.findViewById(R.id.music_clip_end_time_layout_bottom);
        startTimeView = (TextView) view.findViewById(R.id.music_clip_start_time);
        endTimeView = (TextView) view.findViewById(R.id.music_clip_end_time);
        endTimeBottomView = (TextView) view.findViewById(R.id.music_clip_end_time_bottom);
        // The end labels start at the full track duration, matching the initial full-length
        // selection.
        if (musicInfo != null) {
            startTimeView.setText("00:00");
            String endTimeStr = Utils.getAudioTimeStr(Utils.millisToSeconds(musicInfo.getDuration()), false);
            endTimeView.setText(endTimeStr);
            endTimeBottomView.setText(endTimeStr);
        }

        // The selection starts as the whole track.
        if (musicDataLength > 0) {
            clipStart = 0;
            clipEnd = musicDataLength;

            // The bar is built only when the container has no children, so the bar and its
            // background are added once.
            if (clipLayout.getChildCount() == 0) {
                // Both limits are fractions of the track duration handed to the bar. For a 720000
                // ms track, the 360000 ms default maximum gives 0.5 and the 1.5 s minimum gives
                // about 0.002.
                double maxDurationPercent = 1.0 * maxDuration / musicInfo.getDuration();
                double minDurationPercent = 1.5 * 1000 / musicInfo.getDuration();

                // The bar's values are byte offsets from 0 to musicDataLength. The listener below
                // converts them to time through their fraction of the data length.
                rangeSeekBar = new RangeSeekBar<Long>(Long.valueOf(0), Long.valueOf(musicDataLength),
                        getActivity(), thumbBitmap, rangeBarBackground, 0.5f, minDurationPercent, maxDurationPercent);
                rangeSeekBar.setNotifyWhileDragging(true);

                rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Long>() {

                    @Override
                    public void onRangeSeekBarValuesStartChange() {
                        // Playback stops as soon as a drag starts.
                        WavPlayController.getInstance().stop();
                    }

                    @Override
                    public void onRangeSeekBarValuesChanged(final RangeSeekBar<?> bar, final Long minValue,
                            final Long maxValue) {
                        // Usable track width: the bar's width minus its padding on both sides.
                        int rangeSeekBarWidth = (int) (bar.getWidth() - 2.0F * bar.getPadding());

                        float startPercent = minValue * 1.0F / musicDataLength;
                        // thumbHalfWidth is a quarter of the thumb bitmap's width, and both labels
                        // are shifted by it.
                        int thumbHalfWidth = (int) (thumbBitmap.getWidth() * 0.25f);
                        startTimeView.setText(Utils.getAudioTimeStr(Utils.millisToSeconds(
                                (long) (musicInfo.getDuration() * startPercent)), false));
                        // A negative scroll x moves the start label to the right, so it follows
                        // the left thumb.
                        startTimeLayout.scrollTo((int) (-1F * startPercent * rangeSeekBarWidth) - thumbHalfWidth, 0);

                        float endPercent = maxValue * 1.0F / musicDataLength;
                        // The end labels are offset from the right edge by the unselected share on
                        // that side.
                        int endOffset = (int) ((1 - endPercent) * rangeSeekBarWidth);
                        String endTimeStr = Utils.getAudioTimeStr(
                                Utils.millisToSeconds((long) (musicInfo.getDuration() * endPercent)), false);
                        endTimeView.setText(endTimeStr);
                        endTimeLayout.scrollTo(endOffset + thumbHalfWidth, 0);
                        endTimeBottomView.setText(endTimeStr);
                        endTimeLayoutBottom.scrollTo(endOffset + thumbHalfWidth, 0);

                        // When the selection is no wider than the start label, the end time moves
                        // to the bottom row so the two labels do not overlap. For example, on a
                        // 600 px track a selection from 0.20 to 0.25 is 30 px, which is under an
                        // 80 px label.
                        float rangePercent = endPercent - startPercent;
                        int rangeWidth = (int) (rangeSeekBarWidth * rangePercent);
                        if (rangeWidth <= startTimeView.getWidth()) {
                            endTimeLayout.setVisibility(View.INVISIBLE);
                            endTimeLayoutBottom.setVisibility(View.VISIBLE);
                        } else {
                            endTimeLayout.setVisibility(View.VISIBLE);
                            endTimeLayoutBottom.setVisibility(View.INVISIBLE);
                        }

                        // Updating the player's range keeps playback in step with the handles.
                        clipStart = minValue;
                        clipEnd = maxValue;
                        WavPlayController.getInstance().setWavPlayerRange(clipStart, clipEnd);

                        // Recomputed from the byte range for the replay duration label.
                        rangePercent = (maxValue - minValue) * 1.0F / musicDataLength;
                        String replayDuration = Utils.getAudioTimeStr(Utils.millisToSeconds((long) (musicInfo
                                .getDuration() * rangePercent)), true);
                        replayDurationView.setText(replayDuration);
                    }
                });
                // Margins of half the thumb height inset the track background. It is added before
                // the bar, so the bar draws on top of it.
                int seekBarPadding = (int) (thumbBitmap.getHeight() * 0.5f);
                ImageView backgroundImageView = new ImageView(getActivity());
                backgroundImageView.setBackgroundResource(R.drawable.range_seekbar_bg);
                android.widget.RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(seekBarPadding, 0, seekBarPadding, 0);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                clipLayout.addView(backgroundImageView, layoutParams);
                clipLayout.addView(rangeSeekBar);
            }
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        WavPlayController.getInstance().pause();
        // Balances the registration in onResume. Unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        getActivity().unregisterReceiver(headsetReceiver);
    }

    @Override
    public void onPausePlay() {
        playing = false;

        // The mask and replay layout show whenever playback is not running, and the wake lock is
        // held only while playing.
        photoMask.setVisibility(View.VISIBLE);
        replayLayout.setVisibility(View.VISIBLE);

        onReleaseWakeLock();
    }

    @Override
    public void onProgress(final int percent) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered on every resume, so player callbacks reach this instance.
        WavPlayController.getInstance().registerProcessListener(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        getActivity().registerReceiver(headsetReceiver, filter);
    }

    @Override
    public void onStartPlay() {
        playing = true;

        photoMask.setVisibility(View.GONE);
        replayLayout.setVisibility(View.GONE);

        onAcquireWakeLock();
    }

    @Override
    public void onStopPlay() {
        playing = false;

        photoMask.setVisibility(View.VISIBLE);
        replayLayout.setVisibility(View.VISIBLE);

        onReleaseWakeLock();
    }

    /**
     * 耳机插入广播接收器
     */
    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Reacts only while no call is active. A plug-in resumes a paused player, and an
            // unplug pauses it. The last headset state, replayed when onResume registers, is
            // neither.
            if (Intent.ACTION_HEADSET_PLUG.equals(action) && !isInitialStickyBroadcast()) {
                // A missing state extra reads as 0, which is treated as an unplug.
                int state = intent.getIntExtra("state", 0);
                TelephonyManager telephonyManager = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    // Nothing happens when the telephony service is unavailable or a call is
                    // ringing or off the hook.
                    if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                        if (state == 1) {// 插入耳机
                            if (WavPlayController.getInstance().isPaused()) {
                                // Re-registers this fragment before starting. This start passes
                                // only the path, not clipStart and clipEnd as the artwork tap
                                // does.
                                WavPlayController.getInstance().registerProcessListener(PublishClipMusicFragment.this);
                                WavPlayController.getInstance().start(musicInfo.getPath());
                            }
                        } else if (state == 0) {// 拔出耳机
                            WavPlayController.getInstance().pause();
                        }
                    }

                }

            }
        }
    };
}
