/*
 * Lets the user pick a byte range of a WAV music file on a range seek bar, preview it, and clip it
 * to an output path that is handed back to the calling activity. onCreate reads the arguments,
 * works out bytesPerSecond and the data size past the 44-byte header, and fills in a missing
 * duration. onCreateView builds the seek bar only when that size is positive. Its listener keeps
 * rangeStart/rangeEnd, the time labels and the shared WavPlayController range in step. The Done
 * button runs ClipMusicTask over that range, while onResume/onPause pair the player listener and
 * headset receiver registrations.
 */
package me.papa.publisher.fragment;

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
import me.papa.audio.controller.WavPlayController;
import me.papa.cache.PaImageCache;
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

/**
 * Implements AudioProcessListener so that WavPlayController's start, pause and stop callbacks can
 * drive the playing flag, the photo mask and the wake lock.
 */
public class PublisherClipMusicFragment extends BaseFragment implements AudioProcessListener {
	/**
	 * Argument key for the longest selectable clip in milliseconds; onCreate falls back to 360000
	 * ms when it is absent.
	 */
	public final static String INTENT_EXTRA_MUSIC_MAX_DURATION = "MusicClipFragment.INTENT_EXTRA_MUSIC_MAX_DURATION";
	/**
	 * Argument key for the file path the clipped audio is written to, read into clipOutputPath.
	 */
	public final static String INTENT_EXTRA_MUSIC_PATH = "MusicClipFragment.INTENT_EXTRA_CLIPED_MUSIC_PATH";

	private RelativeLayout rootLayout;
	private TextView nameText;
	private TextView artistText;
	private ViewGroup startTimeLayout;
	private ViewGroup endTimeLayout;
	private ViewGroup endTimeBottomLayout;
	private TextView startTimeText;
	private TextView endTimeText;
	private TextView endTimeBottomText;
	private RangeSeekBar<Long> rangeSeekBar;
	private ViewGroup photoLayout;
	private ImageView photoView;
	private FrameLayout photoMask;
	private ViewGroup replayLayout;
	private TextView replayDurationText;

	/**
	 * Shared by onCreate, the seek bar listener and the Done button. rangeStart and rangeEnd are
	 * byte values between 0 and audioDataSize, measured in the same units the seek bar reports.
	 */
	MusicInfo musicInfo;
	String clipOutputPath;
	long audioDataSize;
	int bytesPerSecond;
	long rangeStart;
	long rangeEnd;

	private long maxDuration;
	private Bitmap thumbBitmap;
	private Bitmap rangeBgBitmap;

	/**
	 * Set only by the player callbacks; the photo click reads it to choose between pause and
	 * start.
	 */
	private boolean playing;

	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		return new StandardActionBar() {
			@Override
			public View customViewRight(LayoutInflater inflater,
					ViewGroup container) {
				View actionbarView = inflater.inflate(
						R.layout.actionbar_text, container);
				ActionbarButton composeButton = (ActionbarButton) actionbarView
						.findViewById(R.id.actionbar_compose);
				composeButton.setText(R.string.done);
				composeButton.setEnabled(true);
				composeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Stops the preview before the clip task reads the file.
						WavPlayController.getInstance().pause();
						// Fractional seconds count. If bytesPerSecond were 176400, a 1,000,000-byte
						// range gives 5.67 s, so duration is 5668 ms.
						final long duration = (long) (1.0f * (rangeEnd - rangeStart) / bytesPerSecond * 1000);
						// This 360 s limit is fixed and does not use maxDuration.
						if (duration > 360 * 1000) {
							Toaster.toastShort(R.string.music_too_long);
						} else {
							// Clips the bytes from rangeStart to rangeEnd of the source file into
							// clipOutputPath; originalExecute also receives audioDataSize.
							new ClipMusicTask(musicInfo.getPath(),
									clipOutputPath) {
								// Dismisses the dialog under the same tag onPreExecute showed it
								// with. On success it rewrites musicInfo with the clipped
								// duration, a seconds-based duration string and the new path, and
								// returns it with RESULT_OK. The activity finishes in both cases,
								// so a failure only shows a toast.
								protected void handleClipResult(Boolean aBoolean) {
									LoadingDialogFragment
											.dismissLoading(getFragmentManager(),
													PublisherClipMusicFragment.class
															.getSimpleName());
									if (!aBoolean) {
										Toaster.toastShort(R.string.clip_music_failed);
									} else {
										musicInfo.setDuration(duration);
										musicInfo.setDurationString(Utils
												.getAudioTimeStr(duration / 1000));
										musicInfo.setPath(clipOutputPath);
										Intent data = new Intent();
										Bundle extras = new Bundle();
										// Same key onCreate reads the incoming MusicInfo from, so
										// the caller gets the object back in the same form.
										extras.putSerializable(
												"PublisherRecordFragment.INTENT_EXTRA_MUSIC_INFO",
												musicInfo);
										data.putExtras(extras);
										getActivity().setResult(
												Activity.RESULT_OK, data);
									}
									getActivity().finish();
								}

								@Override
								protected void onPostExecute(Boolean aBoolean) {
									handleClipResult(aBoolean);
								}

								@Override
								protected void onPreExecute() {
									LoadingDialogFragment loadingDialog = LoadingDialogFragment
											.newInstance(R.string.waiting);
									loadingDialog.showLoading(
											getFragmentManager(),
											PublisherClipMusicFragment.class
													.getSimpleName());
								}
							}.originalExecute(rangeStart, rangeEnd,
									audioDataSize);
						}
					}
				});

				return actionbarView;
			}

			@Override
			public String getTitle() {
				return AppContext.getContext().getString(R.string.music_clip);
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starting at 0 means a missing or empty path leaves the seek bar unbuilt in onCreateView.
		audioDataSize = 0;
		if (getArguments() != null) {
			musicInfo = (MusicInfo) getArguments().getSerializable(
					"PublisherRecordFragment.INTENT_EXTRA_MUSIC_INFO");
			clipOutputPath = getArguments().getString(INTENT_EXTRA_MUSIC_PATH);
			// If there are no arguments at all, maxDuration stays 0.
			maxDuration = getArguments().getLong(
					INTENT_EXTRA_MUSIC_MAX_DURATION, 360 * 1000);
		}
		// Bytes of PCM per second; with 44100 Hz, 16 bits and 2 channels this would be
		// 44100*16*2/8 = 176400.
		bytesPerSecond = AudioRecorder.AUDIO_SAMPLE_RATE_IN_HZ
				* AudioRecorder.AUDIO_SAMPLE_BITS
				* AudioRecorder.AUDIO_CHANNEL_COUNT / 8;
		if (musicInfo != null) {
			if (!TextUtils.isEmpty(musicInfo.getPath())) {
				File file = new File(musicInfo.getPath());
				if (file.exists()) {
					// audio data size without the 44-byte WAV header
					audioDataSize = file.length() - 44;
				}
			}
			// Derives a duration only when none was supplied. For example, 1,764,000 data bytes at
			// 176400 bytes/s gives 10.0 s, so 10000 ms.
			if (musicInfo.getDuration() <= 0 && audioDataSize > 0) {
				long duration = (long) (1.0f * audioDataSize / bytesPerSecond * 1000);
				musicInfo.setDuration(duration);
			}
		}
		// Decoded once here. The thumb's width offsets the time labels and its height sets the
		// background margins.
		thumbBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.seek_thumb_normal);
		rangeBgBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.selected_range_seekbar_bg);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_clip_music, container,
				false);
		photoLayout = (ViewGroup) view
				.findViewById(R.id.publisher_photo_layout);
		// Default artwork stays visible when the album art is missing or still loading.
		photoLayout.setBackgroundResource(R.drawable.default_music);

		photoView = (ImageView) view.findViewById(R.id.photo);
		photoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (playing) {
					WavPlayController.getInstance().pause();
				} else {
					WavPlayController.getInstance().start(musicInfo.getPath(),
							rangeStart, rangeEnd);
				}
			}
		});

		// Uses a bitmap already in the memory cache if there is one; otherwise loads the local
		// image asynchronously into photoView.
		if (!TextUtils.isEmpty(musicInfo.getAlbumArt())) {
			Bitmap bmp = PaImageCache.getInstance().preLoadBitmapFromMemory(
					new String[] { musicInfo.getAlbumArt() });
			if (bmp != null) {
				photoView.setImageBitmap(bmp);
			} else {
				ShowLocalImageTask.load(musicInfo.getAlbumArt(),
						photoView, false, null);
			}
		}

		photoMask = (FrameLayout) view.findViewById(R.id.photo_mask);
		replayLayout = (ViewGroup) view.findViewById(R.id.replay_layout);
		replayDurationText = (TextView) view.findViewById(R.id.replay_duration);

		rootLayout = (RelativeLayout) view
				.findViewById(R.id.music_clip_layout);

		nameText = (TextView) view
				.findViewById(R.id.music_clip_display_name);
		artistText = (TextView) view.findViewById(R.id.music_clip_artist);
		if (musicInfo != null) {
			if (!TextUtils.isEmpty(musicInfo.getName())) {
				nameText.setText(musicInfo.getName());
			} else {
				nameText.setText(R.string.unknown);
			}

			if (!TextUtils.isEmpty(musicInfo.getArtist())) {
				artistText.setText(musicInfo.getArtist());
			} else {
				artistText.setText(R.string.unknown);
			}
		}

		startTimeLayout = (ViewGroup) view
				.findViewById(R.id.music_clip_start_time_layout);
		endTimeLayout = (ViewGroup) view
				.findViewById(R.id.music_clip_end_time_layout);
		endTimeBottomLayout = (ViewGroup) view
				.findViewById(R.id.music_clip_end_time_layout_bottom);
		startTimeText = (TextView) view.findViewById(R.id.music_clip_start_time);
		endTimeText = (TextView) view.findViewById(R.id.music_clip_end_time);
		endTimeBottomText = (TextView) view
				.findViewById(R.id.music_clip_end_time_bottom);

		// Labels start at the full track: 00:00 to the total duration.
		if (musicInfo != null) {
			startTimeText.setText("00:00");
			String durationString = Utils.getAudioTimeStr(
					Utils.millisToSeconds(musicInfo.getDuration()), false);
			endTimeText.setText(durationString);
			endTimeBottomText.setText(durationString);
		}

		// Without audio data no seek bar is created, and rangeStart/rangeEnd keep their defaults.
		if (audioDataSize > 0) {
			rangeStart = 0;
			rangeEnd = audioDataSize;
			// The seek bar and its background are added only while rootLayout is still empty.
			if (rootLayout.getChildCount() == 0) {
				// Limits expressed as fractions of the whole track. For a 600000 ms track with
				// maxDuration 360000, maxRatio = 0.6 and minRatio = 1500/600000 = 0.0025, i.e. 1.5
				// s.
				double maxRatio = 1.0 * maxDuration / musicInfo.getDuration();
				double minRatio = 1.5 * 1000 / musicInfo.getDuration();
				rangeSeekBar = new RangeSeekBar<Long>(0l, audioDataSize,
						getActivity(), thumbBitmap, rangeBgBitmap, 0.5f,
						minRatio, maxRatio);
				rangeSeekBar.setNotifyWhileDragging(true);
				rangeSeekBar
						.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Long>() {
							@Override
							public void onRangeSeekBarValuesChanged(
									RangeSeekBar<?> bar, Long minValue,
									Long maxValue) {
								// Converts the byte values into fractions of audioDataSize, then
								// into times through the duration and into pixels through the
								// track width. With totalWidth 600 and minValue at a quarter, the
								// start label scrolls to -150 minus a quarter of the thumb width,
								// shifting it right.
								int totalWidth = (int) (bar.getWidth() - bar
										.getPadding() * 2);
								float leftRatio = minValue * 1.0f
										/ audioDataSize;
								int offset = (int) (thumbBitmap.getWidth() * 0.25f);
								startTimeText
										.setText(Utils.getAudioTimeStr(
												Utils.millisToSeconds((long) (musicInfo
														.getDuration() * leftRatio)),
												false));
								startTimeLayout
										.scrollTo(
												(int) (-1.0f * leftRatio * totalWidth)
														- offset, 0);

								float rightRatio = maxValue * 1.0f
										/ audioDataSize;
								// The end label is measured from the right edge; rightRatio 0.75
								// on 600 px gives endOffset 150, and the positive scroll moves the
								// label left.
								int endOffset = (int) ((1 - rightRatio) * totalWidth);
								String endTimeString = Utils.getAudioTimeStr(
										Utils.millisToSeconds((long) (musicInfo
												.getDuration() * rightRatio)),
										false);
								endTimeText.setText(endTimeString);
								endTimeLayout.scrollTo(endOffset + offset, 0);

								endTimeBottomText.setText(endTimeString);
								endTimeBottomLayout.scrollTo(endOffset + offset,
										0);

								// When the selected span in pixels is no wider than the start
								// label, the end time moves to the bottom row so the two labels do
								// not overlap.
								if ((int) (totalWidth * (rightRatio - leftRatio)) <= startTimeText
										.getWidth()) {
									endTimeLayout.setVisibility(View.INVISIBLE);
									endTimeBottomLayout
											.setVisibility(View.VISIBLE);
								} else {
									endTimeLayout.setVisibility(View.VISIBLE);
									endTimeBottomLayout
											.setVisibility(View.INVISIBLE);
								}

								// Pushes the new range to the player so the next preview plays
								// only the selection.
								rangeStart = minValue;
								rangeEnd = maxValue;
								WavPlayController.getInstance()
										.setWavPlayerRange(rangeStart,
												rangeEnd);
								// Replay label shows the length of the selection, scaled from the
								// byte fraction to the track duration.
								float replayDurationRatio = (maxValue - minValue)
										* 1.0f / audioDataSize;
								replayDurationText
										.setText(Utils.getAudioTimeStr(
												Utils.millisToSeconds((long) (replayDurationRatio * musicInfo
														.getDuration())), true));
							}

							@Override
							public void onRangeSeekBarValuesStartChange() {
								// Any playback is stopped as soon as a drag begins.
								WavPlayController.getInstance().stop();
							}
						});

				// The background is inset by half the thumb height on each side and centred. It is
				// added before the seek bar so it sits beneath it.
				int horizontalPadding = (int) (0.5f * thumbBitmap.getHeight());
				ImageView rangeBgView = new ImageView(getActivity());
				rangeBgView.setBackgroundResource(R.drawable.range_seekbar_bg);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(horizontalPadding, 0, horizontalPadding, 0);
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				rootLayout.addView(rangeBgView, params);
				rootLayout.addView(rangeSeekBar);
			}
		}

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Undoes the receiver registration made in onResume; calling it without that registration
		// would throw.
		WavPlayController.getInstance().pause();
		getActivity().unregisterReceiver(headsetReceiver);
	}

	@Override
	public void onPausePlay() {
		playing = false;
		photoMask.setVisibility(View.VISIBLE);
		replayLayout.setVisibility(View.VISIBLE);
		onReleaseWakeLock();
	}

	@Override
	public void onProgress(int seconds) {

	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered on every resume, so this fragment receives the player's callbacks while it is
		// visible.
		WavPlayController.getInstance().registerAudioProcessListener(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		getActivity().registerReceiver(headsetReceiver, intentFilter);
	}

	@Override
	public void onStartPlay() {
		// Hides the mask and replay overlay during playback and holds a wake lock until a pause or
		// stop callback.
		playing = true;
		photoMask.setVisibility(View.GONE);
		replayLayout.setVisibility(View.GONE);
		onAcquireWakeLock();
	}

	@Override
	public void onStopPlay() {
		// Same UI reset as onPausePlay.
		playing = false;
		photoMask.setVisibility(View.VISIBLE);
		replayLayout.setVisibility(View.VISIBLE);
		onReleaseWakeLock();
	}

	/**
	 * Reacts to headset plug changes only when no call is active. Plugging in (state 1) restarts a
	 * paused player on the music path with this fragment as listener, and unplugging (state 0)
	 * pauses it.
	 */
	private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// The last headset state, replayed when onResume registers, is no plug or unplug.
			if (Intent.ACTION_HEADSET_PLUG.equals(action) && !isInitialStickyBroadcast()) {
				int state = intent.getIntExtra("state", 0);
				TelephonyManager telManager = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				// No telephony service means the call state cannot be checked, so the event is
				// ignored.
				if (telManager == null) {
					return;
				}

				int callState = telManager.getCallState();
				// Leaves playback alone while a call is ringing or in progress.
				if (callState != TelephonyManager.CALL_STATE_IDLE) {
					return;
				}
				if (state == 1) {
					if (WavPlayController.getInstance().isPaused()) {
						WavPlayController.getInstance()
								.registerAudioProcessListener(
										PublisherClipMusicFragment.this);
						WavPlayController.getInstance().start(musicInfo.getPath());
					}
				} else if (state == 0) {
					WavPlayController.getInstance().pause();
				}

			}
		}

	};
}
