/*
 * Lets the user choose a sub-range of a local audio file, preview it and write that range to a new
 * file. onCreate reads the music info and output path from the arguments, takes the audio data
 * length from the file size minus a 44-byte header, and estimates a duration when none is set.
 * onCreateView builds a RangeSeekBar over byte offsets 0..dataLength; its listener keeps
 * clipStart, clipEnd, the player's range, the masks and the time labels in step. Confirm runs
 * ClipMusicTask on that byte range and finishes the activity, and the base class play callbacks
 * keep the playing flag and play controls current.
 */
package me.papa.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import me.papa.AppContext;
import me.papa.R;
import me.papa.cache.PaImageCache;
import me.papa.model.AudioInfo;
import me.papa.model.MusicInfo;
import me.papa.recorder.audiorecorder.AudioRecorder;
import me.papa.service.AudioPlayControler;
import me.papa.task.ClipMusicTask;
import me.papa.task.ShowLocalImageTask;
import me.papa.utils.Log;
import me.papa.utils.LoadingDialog;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;
import me.papa.widget.RangeSeekBar;

public class MusicClipFragment extends BaseFragment {
	public static final String INTENT_EXTRA_MUSIC_INFO = "MusicClipFragment.INTENT_EXTRA_MUSIC_INFO";
	public static final String INTENT_EXTRA_CLIPED_MUSIC_PATH = "MusicClipFragment.INTENT_EXTRA_CLIPED_MUSIC_PATH";
	public static final String INTENT_EXTRA_MUSIC_MAX_DURATION = "MusicClipFragment.INTENT_EXTRA_MUSIC_MAX_DURATION";

	MusicInfo musicInfo;
	String clippedMusicPath;
	/**
	 * Number of audio bytes after the header. It stays 0 when the path is empty or the file is
	 * missing, and then no seek bar is built.
	 */
	long dataLength;
	/**
	 * Byte offsets of the selection within the audio data. They start at 0 and dataLength when the
	 * bar is built and change with every bar update. playRange and ClipMusicTask both take them as
	 * given; if no bar exists they keep their default 0.
	 */
	long clipStart;
	long clipEnd;
    private long maxDuration;

    private ViewGroup rootContainer;
	private ImageView albumArtView;

	/**
	 * Set only by onStartPlay, onPausePlay and onStopPlay.
	 */
	boolean playing;
	private ImageView playButton;
	private ViewGroup playContainer;
    TextView durationView;

	private RelativeLayout seekBarContainer;
	private TextView titleView;
	private TextView artistView;
	ViewGroup waveform;
	ViewGroup leftMask;
	ViewGroup rightMask;
	TextView startTimeView;
	TextView endTimeView;
	TextView endTimeBadgeView;
	Bitmap leftThumb;
	private Bitmap rightThumb;

    private View backButton;
    private View confirmButton;

    private RangeSeekBar rangeSeekBar;

	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		audioPlayControler = AudioPlayControler.fromContext(getActivity());
		// Starts at 0 so that every later check treats a missing or unreadable file as having no
		// data.
		dataLength = 0;
		if (getArguments() != null) {
			musicInfo = (MusicInfo) getArguments().getSerializable(
					INTENT_EXTRA_MUSIC_INFO);
			clippedMusicPath = getArguments().getString(
					INTENT_EXTRA_CLIPED_MUSIC_PATH);
            maxDuration = getArguments().getLong(INTENT_EXTRA_MUSIC_MAX_DURATION);
		}

		if (musicInfo != null) {
			Log.d("MusicClipFragment",
					"mMusicPath = " + musicInfo.getPath());
			if (!TextUtils.isEmpty(musicInfo.getPath())) {
				File musicFile = new File(musicInfo.getPath());
				if (musicFile.exists()) {
					// skip the 44-byte WAV header
					dataLength = musicFile.length() - 44;
				}
			}

			// The duration is estimated only when none is known and there is data. Example with
			// made-up factors: if the rate, defaultChannelConfig and audioSource multiply to
			// 44100*2*16, then dividing by 8 gives 176400 bytes per second, and 1764000 data bytes
			// give 10000 ms.
			if (musicInfo.getDuration() <= 0 && dataLength > 0) {
				int channel = AudioRecorder.audioSource;
				int singleDataSize = 8;

				int onSecondBytes = AudioRecorder.getAUDIO_SAMPLE_RATE_IN_HZ()
						* AudioRecorder.defaultChannelConfig * channel
						/ singleDataSize;

				// Multiplying by 1.0f first makes the division floating point, so part-seconds are
				// kept before scaling to milliseconds.
				long duration = (long) ((1.0f * dataLength / onSecondBytes) * 1000F);
				musicInfo.setDuration(duration);
			}
		}

        // Decoded once per fragment. leftThumb is the seek bar thumb, and its width and height
        // also size the listener offsets and the divider margins.
        leftThumb = BitmapFactory.decodeResource(getResources(), R.drawable.trim_bar_thumb_l);
		rightThumb = BitmapFactory.decodeResource(getResources(), R.drawable.trim_bar_thumb_r);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_music_clip, container,
				false);

        rootContainer = (ViewGroup) view.findViewById(R.id.root_container);
        rootContainer.setBackgroundResource(R.drawable.btn_gay_single_bottom_selector);

		albumArtView = (ImageView) view.findViewById(R.id.music_album_art);
		albumArtView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// playing is kept current only by the play callbacks below, so a tap toggles
				// according to the last reported player state.
				if (playing) {
					audioPlayControler.getAudioPlayService().getAudioPlayer().stop();
				} else {
					// Plays only between the current byte offsets. The seek bar listener also
					// pushes later changes to the player through setRange.
					audioPlayControler.getAudioPlayService()
							.getAudioPlayer()
							.playRange(musicInfo.getPath(), clipStart,
									clipEnd);
				}
			}
		});
		// A cached bitmap is used when present. Otherwise ShowLocalImageTask fills the view from
		// the local path. Nothing is shown when the info has no album art.
		if (!TextUtils.isEmpty(musicInfo.getAlbumArt())) {
			Bitmap bitmap = PaImageCache.getInstance(AppContext.getContext()).getBitmap(new String[] { musicInfo.getAlbumArt() });
			if (bitmap != null) {
				albumArtView.setImageBitmap(bitmap);
			} else {
				ShowLocalImageTask.show(musicInfo.getAlbumArt(),
						albumArtView, false, null);
			}
		}

		playButton = (ImageView) view.findViewById(R.id.music_playcontrol);

		playContainer = (ViewGroup) view.findViewById(R.id.music_playcontrol_container);

		durationView = (TextView) view.findViewById(R.id.music_duration);
        seekBarContainer = (RelativeLayout) view.findViewById(R.id.clip_seekbar_container);

		titleView = (TextView) view.findViewById(R.id.music_title);
		artistView = (TextView) view.findViewById(R.id.music_artist);
		// An empty title or artist falls back to the shared unknown-item string.
		if (musicInfo != null) {
			if (!TextUtils.isEmpty(musicInfo.getDisplayName())) {
				titleView.setText(musicInfo.getDisplayName());
			} else {
				titleView.setText(R.string.music_unknown_item);
			}
			if (!TextUtils.isEmpty(musicInfo.getArtist())) {
				artistView.setText(musicInfo.getArtist());
			} else {
				artistView.setText(R.string.music_unknown_item);
			}
		}

		waveform = (ViewGroup) view.findViewById(R.id.waveform);
		leftMask = (ViewGroup) view.findViewById(R.id.clip_mask_left);
		rightMask = (ViewGroup) view.findViewById(R.id.clip_mask_right);
		startTimeView = (TextView) view
				.findViewById(R.id.clip_timeline_time_start);
		endTimeView = (TextView) view.findViewById(R.id.clip_timeline_time_end);
		endTimeBadgeView = (TextView) view
				.findViewById(R.id.clip_timeline_time_end_badge);
		// The selection starts as the whole track, so the labels begin at 00:00 and at the full
		// duration.
		if (musicInfo != null) {
            String startTimeText = "00:00";
            startTimeView.setText(startTimeText);
            String clipDurationText = Utils.getAudioTimeStr(Utils.toSeconds(musicInfo
                    .getDuration()), false);
            endTimeView.setText(clipDurationText);
            endTimeBadgeView.setText(clipDurationText);
		}

        backButton = view.findViewById(R.id.button_back);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                getActivity().finish();
            }
        });
		confirmButton = view.findViewById(R.id.button_right);
		confirmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Playback stops before clipping starts. The loading dialog stays up until
				// onPostExecute dismisses it.
				AudioPlayControler.fromContext(AppContext.getContext())
						.getAudioPlayService().getAudioPlayer().stop();

				LoadingDialog.showLoadingResId(getActivity(), R.string.music_clip_loading);
				// The task gets the source and output paths, and start passes clipStart, clipEnd
				// and dataLength as a Long array.
				new ClipMusicTask(musicInfo.getPath(), clippedMusicPath) {
					@Override
					protected void onPostExecute(Boolean result) {
						LoadingDialog.dismissLoading();
						// On failure a toast is shown and no result is set. The activity is then
						// finished with whatever result it already had.
						if (!result) {
							Toaster.show(getActivity(),
									R.string.music_clip_following_toast);
						} else {
							musicInfo.setPath(clippedMusicPath);
							Intent intent = new Intent();
							// On success the result carries a copy of this fragment's arguments as
							// extras.
							intent.putExtras(getArguments());
							getActivity().setResult(Activity.RESULT_OK, intent);
						}
						getActivity().finish();
					}

				}.start(new Long[] { clipStart, clipEnd, dataLength });
			}
		});

		// Both the divider and the bar are added only when the container is empty, so each
		// inflated layout gets one of each.
		if (dataLength > 0) {
			clipStart = 0;
			clipEnd = dataLength;
			if (seekBarContainer.getChildCount() == 0) {
			    // This is 1100 ms as a fraction of the track's duration. For an 11000 ms track it
			    // is 0.1.
			    double percent = 1100.0 / musicInfo.getDuration();
                // The bar's values are byte offsets, the same units as clipStart, clipEnd and
                // dataLength.
                rangeSeekBar = new RangeSeekBar(0L, dataLength, getActivity(), leftThumb, null, 0.5f, percent, 1.0);
                // With this set, the labels, masks and player range follow the thumbs during a
                // drag, not only when it ends.
                rangeSeekBar.setNotifyWhileDragging(true);
                rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
                    @Override
                    public void onRangeSeekBarValuesChanged(RangeSeekBar rangeSeekBar, Object min, Object max) {
                        Long clipFrom = (Long) min;
                        Long clipTo = (Long) max;
                        // Example: a 460 px bar with 30 px padding gives a wave width of 400 px.
                        int waveWidth = (int) (rangeSeekBar.getWidth() - 2f * rangeSeekBar.getPadding());

                        // Example: with dataLength 1000000 and clipFrom 250000, progress is 0.25
                        // and removeWidth is 100 px. On a 20000 ms track startTime is 5000 ms.
                        float progress = clipFrom * 1.0f / dataLength;
                        int removeWidth = (int) (progress * waveWidth);
                        long startTime = (long) (musicInfo.getDuration() * progress);
                        String startCounterTime = Utils.getAudioTimeStr(Utils.toSeconds(startTime), false);
                        // This is a quarter of the thumb bitmap's width, added to every scroll so
                        // the masks and waveform line up with the thumb edges.
                        int thumbHalfWidth = (int) (leftThumb.getWidth() * 0.25f);
                        startTimeView.setText(startCounterTime);
                        // A negative x scroll shifts the waveform content right by the cut-off
                        // width plus the thumb offset.
                        waveform.scrollTo((int) (-1 * removeWidth) - thumbHalfWidth, 0);

                        // Continuing the example, clipTo 750000 gives progress 0.75. removeWidth
                        // becomes (1 - 0.75) * 400 = 100 px, the width cut from the right, and
                        // endTime is 15000 ms.
                        progress = clipTo * 1.0f / dataLength;
                        removeWidth = (int) ((1 - progress) * waveWidth);
                        long endTime = (long) (musicInfo.getDuration() * progress);
                        String endCounterTime = Utils.getAudioTimeStr(Utils.toSeconds(endTime), false);
                        endTimeView.setText(endCounterTime);
                        leftMask.scrollTo(removeWidth + thumbHalfWidth, 0);
                        endTimeBadgeView.setText(endCounterTime);
                        rightMask.scrollTo(thumbHalfWidth + removeWidth, 0);

                        // Only one mask shows at a time. The choice depends on whether the
                        // selected span in pixels fits within the start label's width: in the
                        // example 0.5 * 400 = 200 px is compared with that width.
                        if (((int) (waveWidth * (progress - (clipFrom * 1.0f / dataLength))) <= startTimeView.getWidth())) {
                            leftMask.setVisibility(View.INVISIBLE);
                            rightMask.setVisibility(View.VISIBLE);
                        } else {
                            leftMask.setVisibility(View.VISIBLE);
                            rightMask.setVisibility(View.INVISIBLE);
                        }
                        clipStart = clipFrom;
                        clipEnd = clipTo;
                        // Updating the player range makes a running preview follow the new
                        // selection.
                        audioPlayControler.getAudioPlayService().getAudioPlayer().setRange(clipStart, clipEnd);
                        // In the example, (750000 - 250000) / 1000000 = 0.5 of 20000 ms, so the
                        // label shows 10000 ms.
                        float duration = (clipTo - clipFrom) * 1.0f / dataLength;
                        durationView.setText(Utils.getAudioTimeStr(Utils.toSeconds((long) (duration * musicInfo.getDuration())), true));
                    }

                    @Override
                    public void onRangeSeekBarValuesStartChange() {
                        // Playback pauses while dragging; onPausePlay then shows the play control
                        // again.
                        AudioPlayControler.fromContext(AppContext.getContext()).getAudioPlayService().getAudioPlayer().pause();
                    }
                });
                // The divider is inset by half the thumb height on each side and centred. It is
                // added before the bar so the bar draws over it.
                int dividerWidth = (int) (leftThumb.getHeight() * 0.5f);

                ImageView divider = new ImageView(getActivity());
                divider.setBackgroundResource(R.drawable.music_wave_div_horizontal);

                RelativeLayout.LayoutParams dividerLayoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                dividerLayoutParams.setMargins(dividerWidth, 0, dividerWidth, 0);
                dividerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                seekBarContainer.addView(divider, dividerLayoutParams);
                seekBarContainer.addView(rangeSeekBar);
            }
		}

		return view;
	}

	@Override
	public void onPause() {
		// Leaving the screen always stops the preview, before the base class pauses.
		AudioPlayControler.fromContext(AppContext.getContext())
				.getAudioPlayService().getAudioPlayer().stop();
		super.onPause();
	}

	@Override
	protected boolean needProcessListener() {
		return true;
	}

	@Override
	public void onStartPlay(final AudioInfo audioData, final int progress) {
		super.onStartPlay(audioData, progress);
		// While audio plays, the play controls are hidden and a wake lock is held. The pause and
		// stop callbacks reverse both steps.
		playing = true;
		playButton.setVisibility(View.GONE);
		playContainer.setVisibility(View.GONE);
		onAcquireWakeLock();
	}

	@Override
	public void onGetMaxlength(final int progress) {
		super.onGetMaxlength(progress);
	}

	@Override
	public void onProgress(final AudioInfo audioData, final int progress) {
		super.onProgress(audioData, progress);
	}

	@Override
	public void onPausePlay(final AudioInfo audioData, final int progress) {
		super.onPausePlay(audioData, progress);
		playing = false;
		playButton.setVisibility(View.VISIBLE);
		playContainer.setVisibility(View.VISIBLE);
		onReleaseWakeLock();
	}

	@Override
	public void onStopPlay(final AudioInfo audioData, final boolean newAudio) {
		super.onStopPlay(audioData, newAudio);
		playing = false;
		playButton.setVisibility(View.VISIBLE);
		playContainer.setVisibility(View.VISIBLE);
		onReleaseWakeLock();
	}

}
