/*
 * Records a voice clip for a new post, lets the user preview it, and then hands it on as a pending
 * post to the publish screen or saves it as a draft. A RecordTouchListener on the record button
 * drives the recorder and reports back through the RecordCallbacks methods, each of which posts
 * its UI work to the handler. Preview playback goes through the shared WavPlayController
 * singleton, whose start, pause, stop and progress callbacks switch the preview overlay and seek
 * bar. The recordInfo, pendingPost and flag fields are shared by all these paths. onResume
 * registers the player listener and the headset receiver, and onPause must remove both again.
 */
package me.papa.publish.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.HashSet;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.Variables;
import me.papa.activity.PublishActivity;
import me.papa.audio.AudioProgressStore;
import me.papa.controller.WavPlayController;
import me.papa.enumeration.PublishType;
import me.papa.enumeration.RecordState;
import me.papa.filter.PaPaAudioFilter;
import me.papa.fragment.BaseFragment;
import me.papa.fragment.LoadingDialogFragment;
import me.papa.listener.AudioProcessListener;
import me.papa.listener.OnInterceptKeyListener;
import me.papa.listener.RecordCallbacks;
import me.papa.listener.RecordTouchListener;
import me.papa.listener.RecordUploadListener;
import me.papa.location.LocationService;
import me.papa.model.AudioInfo;
import me.papa.model.LocationInfo;
import me.papa.model.RecordInfo;
import me.papa.pendingpost.PendingPost;
import me.papa.recorder.AudioRecorder;
import me.papa.runnable.ProgressRunnable;
import me.papa.service.PendingPostService;
import me.papa.speex.JSpeexWriter;
import me.papa.task.CreatePendingPostTask;
import me.papa.utils.CaptionUtil;
import me.papa.utils.CollectionUtils;
import me.papa.utils.RecordUtil;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;
import me.papa.utils.ViewUtils;
import me.papa.widget.dialog.PapaDialogBuilder;

/**
 * Implements all four listener interfaces so that one instance can be passed to
 * RecordTouchListener as its callbacks and to WavPlayController as its process listener.
 */
public class PublishPrepareRecordFragment extends BaseFragment implements AudioProcessListener, OnInterceptKeyListener,
		RecordCallbacks, RecordUploadListener {

	public static final String INTENT_EXTRA_DRAFT_PENDING_POST_KEY = "PublisherRecordFragment.INTENT_EXTRA_DRAFT_PENDING_POST_KEY";
	/**
	 * Key under which onPause deletes stored playback progress from AudioProgressStore.
	 */
	public static final String MAGIC_AUDIO_ID = "MAGIC_AUDIO_ID";
	
	private TextView durationText;
	private ViewGroup publishImageLayout;

	private ViewGroup recordButtonLayout;
	private ImageView recordIcon;
	private ViewGroup recordLayout;
	
	private ViewGroup previewLayout;
	private TextView replayDurationText;
	private SeekBar seekBar;
	
	/**
	 * Bound to seekBar in onCreateView. onProgress sets its value and posts it, and onPause and
	 * onStopPlay remove pending posts of it.
	 */
	private ProgressRunnable progressRunnable;
	/**
	 * Posted by onStartPlay. It sets the seek bar maximum to the player's duration so that the
	 * millisecond values from onProgress fill the bar proportionally. It also takes a wake lock
	 * while the preview plays.
	 */
	private Runnable playingStateRunnable = new Runnable() {

		@Override
		public void run() {
			if (getActivity() == null) {
				return;
			}

			previewPlaying = true;
			previewLayout.setBackgroundColor(AppContext.getColor(R.color.transparent));
			replayDurationText.setVisibility(android.view.View.GONE);

			seekBar.setMax(WavPlayController.getInstance().getDuration());

			onAcquireWakeLock();
		}

	};

	/**
	 * Posted by onPausePlay. It keeps the seek bar position so playback can resume from the same
	 * spot, and it releases the wake lock.
	 */
	private Runnable pausedStateRunnable = new Runnable() {

		@Override
		public void run() {
			previewPlaying = false;
			previewLayout.setBackgroundColor(AppContext.getColor(R.color.black_mask));
			replayDurationText.setVisibility(android.view.View.VISIBLE);

			onReleaseWakeLock();
		}

	};

	/**
	 * Posted by onStopPlay. It differs from the paused state only by rewinding the seek bar to 0.
	 */
	private Runnable stoppedStateRunnable = new Runnable() {


		@Override
		public void run() {
			previewPlaying = false;
			previewLayout.setBackgroundColor(AppContext.getColor(R.color.black_mask));
			replayDurationText.setVisibility(android.view.View.VISIBLE);

			seekBar.setProgress(0);
			onReleaseWakeLock();
		}

	};

	private ImageView backButton;
	private TextView tipText;

	private ImageView garbageButton;
	private ImageView finishButton;

	/**
	 * Passed to CreatePendingPostTask when no pendingPost exists yet.
	 */
	private String pendingKey;
	/**
	 * Comes from the arguments, is reloaded by key from PendingPostService in onResume, is created
	 * by createPendingPost when null, and is cleared by deleteDraftPost.
	 */
	private PendingPost pendingPost;

	/**
	 * Starts as an empty RecordInfo and is replaced by the instance the recorder passes to
	 * onRecordStart, onRecordPause and onRecordStop.
	 */
	private RecordInfo recordInfo;
	private RecordTouchListener recordTouchListener;
	/**
	 * True when a restored draft has already reached the 360000 ms cap set in onCreate.
	 */
	private boolean recordTimedOut;
	
	/**
	 * A value of 0 for both coordinates is treated as "no location given", and onCreate then asks
	 * LocationService instead.
	 */
	private double latitude;
	private double longitude;

	private Dialog optionsDialog;
	/**
	 * Decides which branch submitPendingPost takes. saveDraft sets it, and finishRecord and the
	 * failure paths of onRecordFinished clear it.
	 */
	private boolean savingDraft;
	private HashSet<String> tagSet;

	/**
	 * Recomputed in onResume and read by updateViewState and openPublishActivity.
	 */
	private boolean isEmptyRecord = true;
	/**
	 * Set by stopRecording so that handleRecordResult does not show the too-short toast for a stop
	 * the user asked for. onRecordStop clears it once the result is handled.
	 */
	private boolean stoppedManually;
	/**
	 * Kept in sync by the state runnables and read by the preview click to choose between pause
	 * and start.
	 */
	private boolean previewPlaying;
	/**
	 * Read from the arguments. It sends back navigation to the bridge screen and keeps
	 * cancelPublish from removing the post.
	 */
	private boolean fromCommit;

	/**
	 * Registered in onResume and unregistered in onPause, so it only reacts while the fragment is
	 * resumed.
	 */
	private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Playback resumes on plug and pauses on unplug, but only while no call is active.
			// Resuming needs recordInfo to be set. The last headset state, replayed when onResume
			// registers, is no plug or unplug.
			if (Intent.ACTION_HEADSET_PLUG.equals(action) && !isInitialStickyBroadcast()) { // Headset plugged or unplugged
				// A missing extra defaults to 0 and is handled like an unplug, which pauses
				// playback.
				int state = intent.getIntExtra("state", 0);

				TelephonyManager telephonyManager = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);

				// pause and resume only when the phone is not ringing or off hook
				if (telephonyManager != null && telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
					if (state == 1) { // Headset plugged
						if (WavPlayController.getInstance().isPaused()) {
							// Registers the listener again before resuming so that the player's
							// state callbacks reach this fragment.
							WavPlayController.getInstance().registerProcessListener(PublishPrepareRecordFragment.this);
							WavPlayController.getInstance().start(recordInfo.getPreviewAudioPath());
						}
					} else if (state == 0) { // Headset unplugged
						WavPlayController.getInstance().pause();
					}
				}
			}
		}
	};

	/**
	 * Consumes only the BACK key-down event. onBackPressed returns true on every path, so every
	 * back press is taken over here.
	 */
	@Override
	public boolean isInterceptKey(KeyEvent event) {
		return event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& onBackPressed();
	}

	/**
	 * Three outcomes. A recording in progress is stopped. A non-empty recording that is not
	 * running opens the options dialog. With nothing recorded, the user leaves either to the
	 * bridge screen or through the activity's normal back handling.
	 */
	@Override
	public boolean onBackPressed() {

		super.onBackPressed();

		if (recordInfo != null && !recordInfo.isEmpty()) {

			if (recordInfo.isRecording()) {
				stopRecording();
				return true;
			}
			showOptionsDialog();
		} else {// if the recording is empty
			if (fromCommit) {
				// When opened from the commit screen, this reopens the publish flow in bridge mode
				// with the current pendingPost and then closes this activity.
				openPublishBridge();
				getActivity().finish();
			} else {
				getActivity().onBackPressed();
			}
		}

		return true;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {

			case R.id.btnCameraOptBarBack:
				onBackPressed();
				break;

			case R.id.garbage:
				stopRecording();
				break;

			// The preview overlay is a toggle, and previewPlaying decides between pausing and
			// starting.
			case R.id.preview_layout:
				if (previewPlaying) {
					pausePreview();
				} else {
					startPreview();
				}

				break;

			case R.id.record_finish_btn:
				finishRecord();
				break;
		}
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.fragment_publish_prepare_record;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Caps a recording at 360000 ms (6 minutes). onResume uses the same number to detect a
		// timed-out draft.
		RecordUtil.setMaxDuration(360000);
		recordInfo = new RecordInfo();

		Bundle extras = getArguments();

		if (extras != null) {
			fromCommit = extras.getBoolean("INTENT_EXTRA_FROM_COMMIT");

			pendingKey = extras.getString("me.papa.fragment.INTENT_EXTRA_PENDING_KEY");
			latitude = extras.getDouble("EXTRAS_LATITUDE");
			longitude = extras.getDouble("EXTRAS_LONGITUDE");

			pendingPost = (PendingPost) extras
					.getSerializable("PublishCommitFragment.INTENT_EXTRA_PENDING_POST");

			tagSet = (HashSet) extras.getSerializable("PublishCommitFragment.INTENT_EXTRA_PENDING_POST_TAGS");
		}

		// Falls back to the last known location only when both coordinates are exactly 0.
		if (latitude == 0 && longitude == 0) {
			LocationInfo location = LocationService.getLocation();
			latitude = location.getLat();
			longitude = location.getLon();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View root = inflater.inflate(getLayoutResource(), container, false);

		// Static recorder settings, written here before the touch listener is attached so they are
		// in place before any recording can start.
		JSpeexWriter.setSPEEX_FRAME_SIZE(160);
		AudioRecorder.AUDIO_SAMPLE_RATE_IN_HZ = 16000;

		durationText = (TextView) root.findViewById(R.id.duration_time);
		recordButtonLayout = (ViewGroup) root.findViewById(R.id.record_button_layout);
		recordIcon = (ImageView) root.findViewById(R.id.publish_record);
		recordLayout = (ViewGroup) root.findViewById(R.id.record_layout);
		publishImageLayout = (ViewGroup) root.findViewById(R.id.publish_image_layout);

		replayDurationText = (TextView) root.findViewById(R.id.replay_duration);
		seekBar = (SeekBar) root.findViewById(R.id.seek_bar);
		progressRunnable = new ProgressRunnable(seekBar);
		previewLayout = (ViewGroup) root.findViewById(R.id.preview_layout);
		previewLayout.setOnClickListener(this);
		tipText = (TextView) root.findViewById(R.id.tip_text);

		backButton = (ImageView) root.findViewById(R.id.btnCameraOptBarBack);
		backButton.setOnClickListener(this);

		garbageButton = (ImageView) root.findViewById(R.id.garbage);
		garbageButton.setOnClickListener(this);

		finishButton = (ImageView) root.findViewById(R.id.record_finish_btn);
		finishButton.setOnClickListener(this);

		// Another static recorder switch, also set before the touch listener is attached.
		RecordUtil.setNeedWriteWavFile(true);

		// The anonymous subclass forwards the listener's hooks to this fragment. beforePress stops
		// any preview playback before a new recording begins, and a timeout stop shows the timeout
		// tip.
		recordTouchListener = new RecordTouchListener(this, this, this, true) {

			@Override
			protected void beforePress() {
				PublishPrepareRecordFragment.this.onRecordingStarted();
				WavPlayController.getInstance().stop();
			}

			@Override
			protected void onTimeOutStopped() {
				PublishPrepareRecordFragment.this.showTimeoutTip();
			}

			@Override
			protected void onRecordStopped() {
				PublishPrepareRecordFragment.this.onRecordingIdle();
			}

			@Override
			protected void onRecordPaused() {
				PublishPrepareRecordFragment.this.onRecordingPaused();
			}

		};

		recordTouchListener.setIsRecordPublish(true);
		recordTouchListener.setAnalyticsEventId(pageName);
		recordButtonLayout.setOnTouchListener(recordTouchListener);
		// Makes the image area a square as wide as the screen.
		updateImageLayoutSize();
		return root;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Passes false, unlike the reset and empty-finish paths, which pass true. The player is
		// stopped as well, so nothing keeps playing once the fragment is gone.
		forceStopRecord(false);
		WavPlayController.getInstance().stop();
	}

	@Override
	public void onDestroyView() {
		// Dismisses any loading dialog that createPendingPost or submitPendingPost showed under
		// pageName.
		LoadingDialogFragment.dismissLoading(getFragmentManager(), pageName);
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		// Updates the overlay to the paused look first. Then it pauses the player and unregisters
		// the listener, so later player callbacks no longer reach this fragment, and drops any
		// pending progress update.
		onPausePlay();
		WavPlayController.getInstance().pause();

		WavPlayController.getInstance().unregisterProcessListener(this);
		handler.removeCallbacks(progressRunnable);

		previewPlaying = false;

		AudioProgressStore.getInstance().delete(MAGIC_AUDIO_ID);

		super.onPause();

		// Simulates lifting a finger at (0, 0) so that a press held when the fragment pauses is
		// released through the same path as a real touch.
		recordTouchListener.doActionUp(recordButtonLayout, 0, 0);
		recordTouchListener.setRecordPublishOpened(true);
		
		// Pairs with the registration in onResume. Without it, the next onResume would register
		// the same receiver a second time.
		getActivity().unregisterReceiver(headsetReceiver);
	}

	/**
	 * Removes any state runnables still waiting before posting the new one, so quick player
	 * callbacks cannot leave the overlay in an older state.
	 */
	@Override
	public void onPausePlay() {
		handler.removeCallbacks(playingStateRunnable);
		handler.removeCallbacks(pausedStateRunnable);
		handler.removeCallbacks(stoppedStateRunnable);

		handler.post(pausedStateRunnable);
	}

	//Dont handle sharing audio
	@Override
	public void onPausePlay(AudioInfo audioInfo, int type) {
		onPausePlay();
	}

	/**
	 * The milliseconds share a unit with the seek bar maximum that playingStateRunnable set from
	 * the player's duration.
	 */
	@Override
	public void onProgress(int millis) {
		progressRunnable.setProgress(millis);
		handler.post(progressRunnable);
	}

	//Dont handle sharing audio
	@Override
	public void onProgress(AudioInfo audioInfo, int millis) {
		onProgress(millis);
	}

	/**
	 * Only a finger lift is checked. It returns true when RecordUtil judges the lift position to
	 * mean the recording is cancelled. Every other action returns false.
	 */
	@Override
	public boolean onRecordAction(int action, int x, int y) {
		boolean cancelRecord = false;

		switch (action) {

			case MotionEvent.ACTION_UP:
				cancelRecord = RecordUtil.recordButtonActionUp(recordLayout, x, y);
				break;
		}

		return cancelRecord;
	}

	@Override
	public void onRecordButtonEnable() {
		// Turns the record button back on only after a 400 ms delay.
		handler.postDelayed(new Runnable() {

			public void run() {
				recordButtonLayout.setEnabled(true);
			}

		}, 400);
	}

	@Override
	public boolean onRecordCancel(int x, int y) {
		View cancelLayout = recordLayout.findViewById(R.id.record_cancel_layout);
		// True when the touch point falls inside the cancel area of the record layout.
		return ViewUtils.isPointInView(x, y, cancelLayout);
	}

	@Override
	public void onRecordCountDown(final int seconds) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (getActivity() == null) {
					return;
				}
				RecordUtil.recordCountDown(recordLayout, AppContext.getString(R.string.count_down_prefix),
						AppContext.getString(R.string.count_down_postfix), seconds);
			}

		});
	}

	@Override
	public void onRecordFinished(final RecordInfo recordInfo) {

		handler.post(new Runnable() {

			@Override
			public void run() {
				if (getActivity() != null && recordInfo != null) {
					if (isResumed()) {

						if(recordInfo.getErrorCode() == 1) {
							Toaster.toastShort(R.string.audio_recorder_error_unknown);
							savingDraft = false;
							
							if (recordTouchListener != null) {
								recordTouchListener.setRecordPause(false);
							}
						} else if (recordInfo.getProcessedFilePath() == null
								|| recordInfo.getDuration() < 1500L) {
							Toaster.toastShort(R.string.record_too_short);
							savingDraft = false;
							
							if (recordTouchListener != null) {
								recordTouchListener.setRecordPause(false);
							}
						} else if (!recordInfo.isRecordFileExist()) {
							Toaster.toastShort(R.string.empty_file);
							savingDraft = false;
							
							if (recordTouchListener != null) {
								recordTouchListener.setRecordPause(false);
							}
						}
					}
				}

				LoadingDialogFragment.dismissLoading(getFragmentManager(), pageName);
			}

		});
	}

	@Override
	public void onRecordLoading() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				RecordUtil.showRecordLoading(recordLayout);
				updateRecordButtons();
				showRecordUi();
			}

		});
	}

	@Override
	public void onRecordPause(final RecordInfo recordInfo) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				PublishPrepareRecordFragment.this.recordInfo = recordInfo;
				updateRecordButtons();

				RecordUtil.hideRecordLayout(recordLayout);

				if(recordInfo.getErrorCode() == 2) {
					resetRecordState();
				} else if(recordInfo.getErrorCode() == 1) {
					Toaster.toastShort(R.string.audio_recorder_error_unknown);
					resetRecordState();
				} else if (recordInfo.getProcessedFilePath() == null
						|| recordInfo.getDuration() < 1500L) {
					resetRecordState();
					Toaster.toastShort(R.string.record_too_short);
				} else if (!new File(recordInfo.getProcessedFilePath()).exists()) {
					Toaster.toastShort(R.string.empty_file);
					resetRecordState();
				} else {
					showReplayUi();
				}
			}

		});
	}

	@Override
	public void onRecordReset() {
	}

	@Override
	public void onRecordResume(final RecordInfo recordInfo) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				RecordUtil.showRecordLayout(recordLayout, recordInfo);
				updateRecordButtons();
				showRecordUi();
			}

		});
	}

	@Override
	public void onRecordStart(final RecordInfo recordInfo) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				PublishPrepareRecordFragment.this.recordInfo = recordInfo;
				updateRecordButtons();
			}

		});
	}

	@Override
	public void onRecordStop(final RecordInfo recordInfo) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				RecordUtil.hideRecordLayout(recordLayout);
				PublishPrepareRecordFragment.this.recordInfo = recordInfo;
				updateRecordButtons();

				handleRecordResult(recordInfo);
				stoppedManually = false;
			}

		});
	}

	@Override
	public void onRecordTimeOut(final RecordInfo recordInfo) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				recordTouchListener.setTimeOut(true);

				RecordUtil.hideRecordLayout(recordLayout);

				showReplayUi();
				updateRecordButtons();

				recordTouchListener.setRecordPublishOpened(true);

				showTimeoutTip();

			}

		});
	}

	@Override
	public void onRecordUpdate(final long duration) {
		// Shows the duration held by the current recordInfo. Nothing happens if the fragment is
		// detached or recordInfo is null.
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (getActivity() == null || recordInfo == null) {
					return;
				}

				durationText.setText(Utils.getRecordTimeStr(recordInfo.getDuration()));
			}

		});
	}

	@Override
	public void onRecordVolumeChanged(final int volume) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (getActivity() == null) {
					return;
				}

				RecordUtil.changeVolume(recordLayout, volume, AppContext.getString(R.string.cancel_area));
			}

		});
	}


	@Override
	public void onResume() {
		super.onResume();

		WavPlayController.getInstance().registerProcessListener(this);
		
		IntentFilter headsetFilter = new IntentFilter();
		headsetFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		getActivity().registerReceiver(headsetReceiver, headsetFilter);
		
		if (pendingPost != null) {
			pendingPost = PendingPostService.getPendingPost(pendingPost.getKey());

			if (recordInfo == null) {
				recordInfo = new RecordInfo();
			}
			
			// Audio fields are copied back only for a draft without music. The preview path falls
			// back to the raw file when none was saved.
			if(pendingPost.getMusic() == null) {
				recordInfo.setDuration(pendingPost.getAudioDuration());
				recordInfo.setRawAudioFilePath(pendingPost.getRawAudioFilePath());
				recordInfo.setProcessedFilePath(pendingPost.getAudioFilePath());
				
				if(TextUtils.isEmpty(pendingPost.getPreviewAudioPath())) {
					recordInfo.setPreviewAudioPath(pendingPost.getRawAudioFilePath());
				} else {
					recordInfo.setPreviewAudioPath(pendingPost.getPreviewAudioPath());
				}
				
				// For example, a draft of 360000 ms is restored as stopped and timed out, while
				// one of 200000 ms is restored as paused so the user can keep recording.
				recordTimedOut = recordInfo.getDuration() >= 360000L;

				recordInfo.setRecordState(recordTimedOut ? RecordState.Stop : RecordState.Pause);
			}
		}

		// A recording counts as empty when there is no recordInfo or its duration is 0. A
		// non-empty draft is handed to the touch listener so that new recording continues from it.
		isEmptyRecord = recordInfo == null || recordInfo.getDuration() == 0;

		if (!isEmptyRecord) {
			recordTouchListener.setDraftRecordInfo(recordInfo);
			durationText.setText(Utils.getRecordTimeStr(recordInfo.getDuration()));
		}

		updateViewState();
	}

	@Override
	public void onStartPlay() {
		handler.removeCallbacks(playingStateRunnable);
		handler.removeCallbacks(pausedStateRunnable);
		handler.removeCallbacks(stoppedStateRunnable);

		handler.post(playingStateRunnable);
	}

	//Dont handle sharing audio
	@Override
	public void onStartPlay(AudioInfo audioInfo, int type) {
		onStartPlay();
	}

	@Override
	public void onStopPlay() {
		handler.removeCallbacks(playingStateRunnable);
		handler.removeCallbacks(pausedStateRunnable);
		handler.removeCallbacks(stoppedStateRunnable);

		handler.removeCallbacks(progressRunnable);

		handler.post(stoppedStateRunnable);
	}

	//Dont handle sharing audio
	@Override
	public void onStopPlay(AudioInfo audioInfo, boolean requestFocus) {
		onPausePlay();
	}

	private void onRecordingStarted() {
	}

	private void onRecordingPaused() {
	}

	private void onRecordingIdle() {
	}

	/**
	 * Stops the preview, then moves on to creating or updating the pending post. With nothing
	 * recorded, it stops the recorder and tells the user that a recording is missing.
	 */
	private void finishRecord() {
		WavPlayController.getInstance().stop();
		savingDraft = false;

		if (recordInfo == null || recordInfo.isEmpty()) {
			forceStopRecord(true);
			Toaster.toastShort(R.string.publish_miss_record);
			return;
		}

		createPendingPost();
	}

	/**
	 * Stops the recorder, releases the button and resets everything. The flag set first keeps the
	 * too-short toast from appearing when the stop result comes back.
	 */
	private void stopRecording() {
		stoppedManually = true;

		if (recordTouchListener != null) {
			recordTouchListener.setRecordStop();
			recordTouchListener.doActionUp(recordButtonLayout, 0, 0);
			recordTouchListener.setRecordPublishOpened(true);
		}
		
		resetRecordState();
	}

	/**
	 * Does nothing for a good result. It resets the state for error code 2, for error code 1 with
	 * a toast, and for a missing path or a duration under 1500 ms. The too-short toast is skipped
	 * after a manual stop.
	 */
	private void handleRecordResult(RecordInfo recordInfo) {
		
		if(recordInfo == null) {
			return;
		}

		if(recordInfo.getErrorCode() == 2) {
			resetRecordState();
		} else if(recordInfo.getErrorCode() == 1) {
			Toaster.toastShort(R.string.audio_recorder_error_unknown);
			resetRecordState();
		} else if (recordInfo.getProcessedFilePath() == null
				|| recordInfo.getDuration() < 1500L) {

			if (!stoppedManually) {
				Toaster.toastShort(R.string.record_too_short);
			}
			resetRecordState();
		}
	}

	/**
	 * Stores the post in PendingPostService and opens the publish screen in PrepareImage mode. The
	 * speex re-encode flag is added only when onResume found a non-empty recording.
	 */
	private void openPublishActivity(PendingPost pendingPost) {
		WavPlayController.getInstance().stop();

		seekBar.setProgress(0);
		PendingPostService.putPendingPost(pendingPost);
		Bundle extras = new Bundle();
		extras.putSerializable("PublishCommitFragment.INTENT_EXTRA_PENDING_POST", pendingPost);
		extras.putInt("me.papa.activity.PublisherActivity.INTENT_EXTRA_PUBLISH_TYPE", PublishType.PrepareImage.getValue());
		
		if(!isEmptyRecord && recordInfo != null) {
			extras.putBoolean("PublishCommitFragment.INTENT_EXTRA_NEED_RECODE_SPEEX", true);
		}
		
		Intent intent = new Intent();
		intent.putExtras(extras);
		PublishActivity.show(getActivity(), intent, 0);

		LoadingDialogFragment.dismissLoading(getFragmentManager(), pageName);
	}

	/**
	 * Does nothing when the touch listener has not been created yet.
	 */
	private void forceStopRecord(boolean finish) {
		if (recordTouchListener != null) {
			recordTouchListener.forceStopRecord(finish);
		}
	}

	/**
	 * Reopens the publish flow in bridge mode, carrying fromCommit and, if present, the pending
	 * post.
	 */
	private void openPublishBridge() {
		Bundle extras = new Bundle();
		extras.putInt("me.papa.activity.PublisherActivity.INTENT_EXTRA_PUBLISH_TYPE", PublishType.Bridge.getValue());
		extras.putBoolean("INTENT_EXTRA_FROM_COMMIT", fromCommit);
		
		if (pendingPost != null) {
			extras.putSerializable("PublishCommitFragment.INTENT_EXTRA_PENDING_POST", pendingPost);
		}

		Intent intent = new Intent();
		intent.putExtras(extras);
		PublishActivity.show(getActivity(), intent, 0);
	}

	/**
	 * The dialog is built once and reused. Item 0 re-records, item 1 saves a draft and item 2
	 * cancels publishing.
	 */
	private void showOptionsDialog() {
		hideKeyboard();

		if (optionsDialog == null) {

			String[] items = new String[]{
					AppContext.getString(R.string.re_record),
					AppContext.getString(R.string.save_draft),
					AppContext.getString(R.string.cancel_submit) };

			optionsDialog = new PapaDialogBuilder(getActivity())
					.setItems(items, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							switch (which) {
								case 0:
									dialog.dismiss();
									// Clears the recording first and then removes the stored draft
									// post and drops the reference to it.
									PublishPrepareRecordFragment.this.resetRecordState();
									PublishPrepareRecordFragment.this.deleteDraftPost();
									break;

								case 1:
									dialog.dismiss();
									PublishPrepareRecordFragment.this.saveDraft();
									break;

								case 2:
									dialog.dismiss();

									PublishPrepareRecordFragment.this.cancelPublish();

									break;
							}
						}

					}).create();

		}

		if (optionsDialog != null && !optionsDialog.isShowing()) {
			optionsDialog.show();
		}
	}

	private void updateImageLayoutSize() {
		ViewGroup.LayoutParams params = publishImageLayout.getLayoutParams();
		params.height = params.width = PapaApplication.getScreenWidth();
	}

	/**
	 * Sets the finish button and tip from isEmptyRecord. A non-empty recording goes to the replay
	 * UI, and a timed-out one also shows the timeout tip and marks the listener as timed out.
	 */
	private void updateViewState() {
		if (isEmptyRecord) {
			finishButton.setEnabled(false);
			tipText.setText("");
			tipText.setVisibility(View.GONE);

		} else {
			finishButton.setEnabled(true);
			tipText.setText(AppContext.getString(R.string.continue_record));
			tipText.setVisibility(View.VISIBLE);
		}

		if (!isEmptyRecord && recordInfo != null) {

			if (recordTimedOut) {
				showTimeoutTip();
				recordTouchListener.setTimeOut(true);
			} else {
				onRecordingPaused();
			}

			showReplayUi();
		} else {
			onRecordingIdle();
		}

	}

	private void showTimeoutTip() {
		tipText.setText(R.string.publish_record_timeout_text);
		tipText.setVisibility(View.VISIBLE);
	}

	/**
	 * Needs a non-null recordInfo. The duration is converted from milliseconds to seconds for the
	 * replay label.
	 */
	private void showReplayUi() {

		durationText.setVisibility(android.view.View.GONE);

		previewLayout.setVisibility(View.VISIBLE);
		previewLayout.setBackgroundColor(AppContext.getColor(R.color.black_mask));
		replayDurationText.setVisibility(android.view.View.VISIBLE);
		replayDurationText.setText(Utils.getAudioTimeStr(Utils.millisToSeconds(recordInfo.getDuration()), true));
	}

	private void showRecordUi() {
		previewLayout.setVisibility(View.GONE);
		durationText.setVisibility(android.view.View.VISIBLE);
	}

	/**
	 * Copies the location and audio paths into the post and clears music, filter and magic-audio
	 * data, so the post carries the plain recording with the original filter. A draft is marked as
	 * such, transcoded and closed with cancelPublish. Otherwise the publish screen opens.
	 */
	private void submitPendingPost() {

		pendingPost.setLatitude(latitude);
		pendingPost.setLongitude(longitude);

		if(recordInfo != null) {
			pendingPost.setAudioFilePath(recordInfo.getProcessedFilePath());
			pendingPost.setRawAudioFilePath(recordInfo.getRawAudioFilePath());
			pendingPost.setPreviewAudioPath(recordInfo.getPreviewAudioPath());
		}
		
		pendingPost.setAudioId(null);
		pendingPost.setMusic(null);
		pendingPost.setXiami(false);
		pendingPost.setMusicOriginal(false);
		pendingPost.setAudioFilterName(PaPaAudioFilter.AudioFilterName.Original.getValue());
		pendingPost.setAudioFilterInfo(null);
		pendingPost.setMagicAudioUrl(null);
		pendingPost.setMagicAudioInfo(null);
		pendingPost.setPreviewAudioPath(recordInfo.getRawAudioFilePath());
		pendingPost.setAudioDuration(recordInfo.getDuration());

		if (savingDraft) {
			savingDraft = false;

			// Sina sync is switched on only when the stored bind status equals "Binded".
			if (StringUtils.equals(Variables.getBindSinaStatus(), "Binded")) {
				pendingPost.setSyncToSina(true);
			}

			pendingPost.setStatus(PendingPost.Status.STATUS_DRAFT.getValue());
			PendingPostService.transcode(pendingPost);

			LoadingDialogFragment.dismissLoading(getFragmentManager(), pageName);
			Toaster.toastShort(R.string.save_draft_success);

			cancelPublish();
		} else {
			LoadingDialogFragment.dismissLoading(getFragmentManager(), pageName);
			openPublishActivity(pendingPost);
		}
	}

	/**
	 * With no post yet, a CreatePendingPostTask runs in the background behind a loading dialog,
	 * and its result comes back in onPostExecute. An existing post is submitted directly.
	 */
	private void createPendingPost() {
		
		String processedFilePath = null;
		String rawFilePath = null;
		
		if(recordInfo != null) {
			processedFilePath = recordInfo.getProcessedFilePath();
			rawFilePath = recordInfo.getRawAudioFilePath();
		}

		if (pendingPost == null) {
			LoadingDialogFragment.newInstance(R.string.handling).showLoading(getFragmentManager(), pageName);
			new CreatePendingPostTask(processedFilePath, rawFilePath, null, pendingKey) {

				protected void onPendingPostCreated(PendingPost result) {
					pendingPost = result;

					try {
						// A null result means creation failed, so the user is told and the dialog
						// is closed. If the fragment has detached in the meantime, the result is
						// dropped.
						if (pendingPost == null) {
							Toaster.toastLong(R.string.publish_failed);
							LoadingDialogFragment.dismissLoading(getFragmentManager(), pageName);
							return;
						}
						
						if (getActivity() == null) {
							return;
						}

						// Tags passed in the arguments are stored on the post as a JSON string.
						if (!CollectionUtils.isEmpty(tagSet)) {
							pendingPost.setTagJsonString(CaptionUtil.getTagJsonString(tagSet));
						}
						
						submitPendingPost();
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}

				@Override
				protected void onPostExecute(Object result) {
					onPendingPostCreated((PendingPost) result);
				}

			}.originalExecute(new Void[0]);
		} else {
			submitPendingPost();
		}

	}

	/**
	 * While recording, it shows the pause icon and the garbage button and hides the back and
	 * finish buttons. Otherwise the finish button is shown but enabled only from 1500 ms. For
	 * example, 1499 ms leaves it disabled and 1500 ms enables it.
	 */
	private void updateRecordButtons() {

		if (recordInfo != null && recordInfo.getRecordState() == RecordState.Recording) {

			recordIcon.setImageResource(R.drawable.publish_record_pause_icon);

			garbageButton.setVisibility(android.view.View.VISIBLE);
			backButton.setVisibility(android.view.View.INVISIBLE);
			finishButton.setVisibility(android.view.View.GONE);
			tipText.setText(R.string.press_to_stop_record);
			tipText.setVisibility(android.view.View.VISIBLE);

		} else {
			recordIcon.setImageResource(R.drawable.publish_record_start_icon);

			backButton.setVisibility(android.view.View.VISIBLE);
			garbageButton.setVisibility(android.view.View.INVISIBLE);

			if (recordInfo != null && recordInfo.getDuration() >= 1500L) {
				finishButton.setVisibility(android.view.View.VISIBLE);
				finishButton.setEnabled(true);

				tipText.setText(R.string.continue_record);
				tipText.setVisibility(android.view.View.VISIBLE);
			} else {
				finishButton.setVisibility(android.view.View.VISIBLE);
				finishButton.setEnabled(false);

				tipText.setText("");
				tipText.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A post that is not a draft is removed from the service unless it came from the commit
	 * screen. The local cancel broadcast is sent in every case.
	 */
	private void cancelPublish() {
		if (pendingPost != null && !pendingPost.isDraft()) {
			if (!fromCommit) {
				PendingPostService.remove(pendingPost);
			}
		}

		LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(new Intent("me.papa.PublishActivity.ACTION_PUBLISH_CANCEL"));
	}

	/**
	 * Stops the recorder and the preview, drops the draft RecordInfo held by the listener, clears
	 * the timeout on both sides, and returns the UI to the empty recording state.
	 */
	private void resetRecordState() {
		forceStopRecord(true);

		WavPlayController.getInstance().stop();
		recordTouchListener.cancelDraftRecordInfo();
		RecordUtil.hideRecordLayout(recordLayout);
		recordTimedOut = false;
		onRecordingIdle();
		recordTouchListener.setTimeOut(false);

		showRecordUi();
		resetRecord();

		durationText.setText(R.string.default_duration);
	}

	/**
	 * Removes the post from PendingPostService and forgets it, so the next finish creates a new
	 * one.
	 */
	private void deleteDraftPost() {
		if (pendingPost != null) {
			PendingPostService.remove(pendingPost);
			pendingPost = null;
		}
	}

	/**
	 * The flag makes submitPendingPost save a draft instead of opening the publish screen.
	 */
	private void saveDraft() {
		savingDraft = true;
		createPendingPost();
	}

	private void pausePreview() {
		WavPlayController.getInstance().pause();
	}

	/**
	 * Resumes the paused file if the player is paused. Otherwise it points the preview path at the
	 * raw file and plays it from the start, so a later headset resume uses the same file. Needs a
	 * non-null recordInfo.
	 */
	private void startPreview() {
		
		if (WavPlayController.getInstance().isPaused()) {
			WavPlayController.getInstance().start(recordInfo.getPreviewAudioPath());
		} else {
			recordInfo.setPreviewAudioPath(recordInfo.getRawAudioFilePath());
			handler.post(playRawRunnable);
		}
	}

	/**
	 * Registers the listener before starting and passes the file length to the player. If the raw
	 * file is gone, nothing plays.
	 */
	private Runnable playRawRunnable = new Runnable() {

		@Override
		public void run() {
			WavPlayController.getInstance().registerProcessListener(PublishPrepareRecordFragment.this);

			File rawFile = new File(recordInfo.getRawAudioFilePath());

			if (rawFile.exists()) {
				WavPlayController.getInstance().start(rawFile.length(), recordInfo.getRawAudioFilePath());
			}
		}
	};

	/**
	 * Clears the recording and the pending post's audio fields but keeps the post itself, then
	 * refreshes the buttons for the empty state.
	 */
	public void resetRecord() {
		
		if (recordInfo != null) {
			recordInfo.reset();
		}

		if (pendingPost != null) {
			pendingPost.setAudioId(null);
			pendingPost.setAudioFilePath(null);
			pendingPost.setPreviewAudioPath(null);
			pendingPost.setRawAudioFilePath(null);
			pendingPost.setAudioDuration(0);
			pendingPost.setMusic(null);
		}

		updateRecordButtons();
	}

}
