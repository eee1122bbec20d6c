/*
 * Turns touches on a record button into AudioRecorder calls and RecordCallbacks events. A down
 * press starts recording, or while paused resumes it or offers a continue/reset dialog. A move
 * reports volume when more than 100 ms have passed since the last report, or sends action code 2
 * once the finger is above the view. Up or cancel asks the callbacks whether to lock; otherwise
 * the take is paused (publish mode with enough audio) or stopped. The recorder is created lazily
 * with the draft RecordInfo and is dropped only by forceStopRecord, so later presses reuse it. The
 * wake lock is acquired when recording starts and released when it pauses or stops.
 */
package me.papa.listener;

import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;

import me.papa.R;
import me.papa.analytics.AnalyticsManager;
import me.papa.model.RecordInfo;
import me.papa.recorder.AudioRecorder;
import me.papa.service.AudioService;
import me.papa.utils.Toaster;
import me.papa.widget.dialog.PapaDialogBuilder;

public class RecordTouchListener implements View.OnTouchListener {

	protected RecordCallbacks callbacks;
	/**
	 * Created on the first start or resume and kept across takes; null before that and after
	 * forceStopRecord.
	 */
	protected AudioRecorder audioRecorder;
	private RecordUploadListener uploadListener;
	private AudioService.WakeLockListener wakeLockListener;
	/**
	 * While true, a down press shows only the reset dialog or a timeout toast; all other events
	 * are still handled normally.
	 */
	private boolean timedOut;
	/**
	 * Makes a paused or timed-out press open a dialog instead of resuming directly or showing a
	 * toast.
	 */
	private boolean canReset;
	/**
	 * Holds the result of onRecordAction(1, ...) on release; while true, a down press goes to
	 * onLockedPress instead of starting or resuming.
	 */
	protected boolean recordLocked;
	/**
	 * True from a pause of a running take until the next resume, start or forwarded stop.
	 */
	private boolean recordPause;
	private long lastVolumeTime;
	private String analyticsEventId;
	/**
	 * When set, releases alternate between skipped and handled, steered by publishOpened.
	 */
	private boolean recordPublish;
	private boolean publishOpened;
	/**
	 * Handed to each newly created recorder only, so changing it does not affect a recorder that
	 * already exists.
	 */
	private RecordInfo draftRecordInfo;
	/**
	 * Passed to the recorder; it also enables pause-on-release, button re-enabling after a start,
	 * and pauseRecordSubmit on stop.
	 */
	private boolean isPublishMode;

	public RecordTouchListener(RecordCallbacks callbacks,
			RecordUploadListener uploadListener,
			AudioService.WakeLockListener wakeLockListener, boolean isPublishMode) {
		this.callbacks = callbacks;
		this.uploadListener = uploadListener;
		this.wakeLockListener = wakeLockListener;
		this.isPublishMode = isPublishMode;
	}

	/**
	 * y is relative to the view, so a negative value means the finger is above its top edge, which
	 * sends action code 2 instead of a volume update.
	 */
	private void onTouchMove(float x, float y, int rawX, int rawY) {
		if (y < 0) {
			callbacks.onRecordAction(2, rawX, rawY);
		} else {
			// 至少100毫秒
			if (System.currentTimeMillis() - lastVolumeTime > 100) {
				lastVolumeTime = System.currentTimeMillis();
				if (audioRecorder != null) {
					callbacks.onRecordVolumeChanged(audioRecorder
							.getCurrentVolume());
				}
			}
		}
	}

	/**
	 * Decides what a down press means: resume a paused take, asking first when canReset is set, or
	 * begin a new one.
	 */
	protected void handlePress(View v) {
		// 点击了暂停按钮
		if (isRecordPause()) {
			if (isCanReset()) {
				showContinueDialog(v);
			} else {
				resumeRecording(v);
				callbacks.onRecordButtonEnable();
				callbacks.onRecordAction(0, 0, 0);
			}
		} else { // 未录制状态点击直接录制
			beginRecording(v);
		}
	}

	/**
	 * Marks the recorder paused. With forward it is also flagged not to publish and given record
	 * error 2, and the pause flag is cleared again, so the next press goes through beginRecording
	 * instead of resuming.
	 */
	private void applyPauseState(View v, boolean forward) {
		if (audioRecorder != null) {
			audioRecorder.setRecordState(RecordInfo.RecordState.RecordPause);
			audioRecorder.setNeedPublish(!forward);
			if (forward) {
				audioRecorder.setRecordError(2);
			}
		}
		if (wakeLockListener != null) {
			wakeLockListener.onReleaseWakeLock();
		}
		if (forward) {
			setRecordPause(false);
		}
	}

	/**
	 * Always clears the pause flag, but starts the recorder only when it is not already in
	 * Recording, so a repeated press does not restart a running take.
	 */
	protected void startRecorder(View v) {
		setRecordPause(false);
		if (audioRecorder == null) {
			audioRecorder = new AudioRecorder(callbacks, uploadListener,
					isPublishMode);
			audioRecorder.setDraftRecordInfo(getDraftRecordInfo());
		}
		if (audioRecorder.getRecordState() != RecordInfo.RecordState.Recording) {
			audioRecorder.startRecord();
			wakeLockListener.onAcquireWakeLock();
		}
		AnalyticsManager.getAnalyticsLogger().logEvent("c_recording_" + analyticsEventId);
	}

	protected void onLockedPress() {
	}

	protected void onRecordStopped() {
	}

	protected void onTimeOutStopped() {
	}

	protected void onRecordLocked() {
	}

	/**
	 * Offers continue, reset or cancel; after any item is clicked, onRecordAction(0, 0, 0) is
	 * sent.
	 */
	protected void showContinueDialog(final View v) {
		Context context = v.getContext();
		PapaDialogBuilder builder = new PapaDialogBuilder(context);
		builder.setItems(new String[] {
				context.getString(R.string.continue_record),
				context.getString(R.string.reset_record),
				context.getString(R.string.cancel) },
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface,
							int which) {
						switch (which) {
						case 0: {
							resumeRecording(v);
							callbacks.onRecordButtonEnable();
						}
							break;
						// Reset is left to the callbacks; nothing here touches the recorder.
						case 1: {
							callbacks.onRecordReset();
						}
							break;
						default:
							break;
						}
						callbacks.onRecordAction(0, 0, 0);
					}
				}).create().show();
	}

	/**
	 * With no recorder it creates and starts one as startRecorder does, but without the analytics
	 * log. An existing recorder is restarted only from RecordPause, so one in RecordStop stays
	 * stopped here.
	 */
	protected void resumeRecording(View v) {
		setRecordPause(false);
		if (audioRecorder == null) {
			audioRecorder = new AudioRecorder(callbacks, uploadListener,
					isPublishMode);
			audioRecorder.setDraftRecordInfo(getDraftRecordInfo());
			if (audioRecorder.getRecordState() != RecordInfo.RecordState.Recording) {
				audioRecorder.startRecord();
				wakeLockListener.onAcquireWakeLock();
			}
		} else if (audioRecorder.getRecordState() == RecordInfo.RecordState.RecordPause) {
			audioRecorder.startRecord();
			wakeLockListener.onAcquireWakeLock();
		}
	}

	protected void beforePress() {
	}

	/**
	 * Shows loading only when there is no recorder or it has no RecordInfo yet, then starts and
	 * reports action code 0.
	 */
	protected void beginRecording(View v) {
		if (audioRecorder == null || audioRecorder.getRecordInfo() == null) {
			callbacks.onRecordLoading();
		}
		startRecorder(v);
		if (isPublishMode) {
			callbacks.onRecordButtonEnable();
		}
		callbacks.onRecordAction(0, 0, 0);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (isTimeOut() && event.getAction() == MotionEvent.ACTION_DOWN) { // 录制超时
			if (isCanReset()) {
				showResetDialog(v);
			} else {
				Toaster.toastShort(R.string.publisher_record_timeout_text);
			}
		} else {// 录制未超时
			float x = event.getX();
			float y = event.getY();
			final int rawX = (int) event.getRawX();
			final int rawY = (int) event.getRawY();
			if (audioRecorder != null) {
				// Volume tracking stays on only while x and y are both non-negative, that is,
				// while the finger is not left of or above the view.
				audioRecorder.setNeedChangeVolume(x >= 0 && y >= 0);
			}
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				// A locked take ignores the press apart from the onLockedPress hook.
				if (recordLocked) {
					onLockedPress();
				} else {
					beforePress();
					handlePress(v);
				}
			}
				break;
			case MotionEvent.ACTION_MOVE: {
				onTouchMove(x, y, rawX, rawY);
			}
				break;
			// Cancel is handled exactly like up.
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP: {
				if (recordPublish) {
					if (!publishOpened) {
						doActionUp(v, rawX, rawY);
					}
					publishOpened = !publishOpened;
				} else {
					doActionUp(v, rawX, rawY);
				}
			}
				break;
			default:
				break;
			}
		}
		// Always consumes the event, so the view keeps receiving the rest of the gesture after
		// ACTION_DOWN.
		return true;
	}

	/**
	 * Disables the view for any recorder error code other than 1; with no recorder the view is
	 * left alone.
	 */
	private void disableViewOnError(View v) {
		if (audioRecorder == null) {
			return;
		}
		final int errorCode = audioRecorder.getErrorCode();
		if (errorCode != 1 && v != null) {
			v.setEnabled(false);
		}
	}

	/**
	 * Stops the take: disables the view on error, sets RecordStop, applies the forward flag as
	 * no-publish plus error 2, and calls pauseRecordSubmit in publish mode. Any Throwable is
	 * printed and swallowed, so the callers' later callbacks still run.
	 */
	public void onStopRecordThread(View v, boolean forward) {
		try {
			if (v != null) {
				disableViewOnError(v);
			}
			if (audioRecorder != null) {
				audioRecorder.setRecordState(RecordInfo.RecordState.RecordStop);
				audioRecorder.setNeedPublish(!forward);
				if (forward) {
					audioRecorder.setRecordError(2);
				}
				if (isPublishMode) {
					audioRecorder.pauseRecordSubmit();
				}
			}
			if (wakeLockListener != null) {
				wakeLockListener.onReleaseWakeLock();
			}
			if (forward) {
				setRecordPause(false);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Asks the callbacks whether this release locks the take. If not, in publish mode with an
	 * audio duration of at least 1500 the take is only paused; otherwise it is stopped and
	 * reported. Example: publish mode with duration 1200 stops, while 1800 pauses.
	 */
	public void doActionUp(View v, int rawX, int rawY) {
		try {
			recordLocked = callbacks.onRecordAction(1, rawX, rawY);
			if (recordLocked) {
				onRecordLocked();
				if (audioRecorder != null) {
					// Once locked, volume updates are turned back on regardless of where the
					// finger was released.
					audioRecorder.setNeedChangeVolume(true);
				}
			} else {
				if (isPublishMode && audioRecorder != null
						&& audioRecorder.getAudioDuration() >= 1500) {
					// 暂停录制
					pause(v, callbacks.onRecordCancel(rawX, rawY));
				} else {
					onRecordStopped();
					onStopRecordThread(v, callbacks.onRecordCancel(rawX, rawY));
					callbacks
							.onRecordStop(audioRecorder == null ? null
									: audioRecorder.getRecordInfo());
					callbacks.onRecordButtonEnable();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Acts only on a recorder in Recording. With forward the stop hook runs and applyPauseState
	 * clears the pause flag; without it the pause hook runs and the flag stays set. Any lock is
	 * released either way.
	 */
	public void pause(View v, boolean forward) {
		try {
			if (audioRecorder != null
					&& audioRecorder.getRecordState() == RecordInfo.RecordState.Recording) {
				setRecordPause(true);
				if (forward) {
					onRecordStopped();
				} else {
					onRecordPaused();
				}
				applyPauseState(v, forward);
			}
			if (isRecordLock()) {
				recordLocked = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Locks recording without a touch. A paused take is resumed; otherwise any current take is
	 * stopped with forward set and a fresh one is started. The null view means disableViewOnError
	 * is skipped.
	 */
	public void recordLock() {
		if (isRecordPause()) {
			resumeRecording(null);
			callbacks.onRecordButtonEnable();
		} else { // 未录制状态点击直接录制
			callbacks.onRecordLoading();
			onStopRecordThread(null, true);
			startRecorder(null);
			if (isPublishMode) {
				callbacks.onRecordButtonEnable();
			}
		}
		recordLocked = true;
	}

	protected void onRecordPaused() {

	}

	/**
	 * Shown on a timed-out press when canReset is set; reset or cancel is followed by
	 * onRecordAction(0, 0, 0).
	 */
	protected void showResetDialog(final View v) {
		Context context = v.getContext();
		PapaDialogBuilder builder = new PapaDialogBuilder(context);
		builder.setItems(new String[] {
				context.getString(R.string.reset_record),
				context.getString(R.string.cancel) },
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface,
							int which) {
						switch (which) {
						case 0: {
							callbacks.onRecordReset();
						}
							break;
						default:
							break;
						}
						callbacks.onRecordAction(0, 0, 0);
					}
				}).create().show();
	}

	public boolean isTimeOut() {
		return timedOut;
	}

	public void setTimeOut(boolean isTimeOut) {
		this.timedOut = isTimeOut;
	}

	public boolean isCanReset() {
		return canReset;
	}

	public void setCanReset(boolean canReset) {
		this.canReset = canReset;
	}

	public boolean isRecordLock() {
		return recordLocked;
	}

	/**
	 * A locked take first runs onLockedPress and the time-out or stop hook. A recorder that has
	 * not exited is then stopped, with publish passed as the forward flag, and exited. The
	 * reference is always dropped, so the next start builds a new recorder with the current draft.
	 */
	public void forceStopRecord(boolean publish) {
		if (recordLocked) {
			recordLocked = false;
			onLockedPress();
			if (isTimeOut()) {
				onTimeOutStopped();
			} else {
				onRecordStopped();
			}
		}
		if (audioRecorder != null && !audioRecorder.isExit()) {
			onStopRecordThread(null, publish);
			audioRecorder.exit();
		}
		audioRecorder = null;
	}

	/**
	 * Ends the take in the recorder, so a following doActionUp cannot pause it instead.
	 */
	public void setRecordStop() {
		if (audioRecorder != null) {
			audioRecorder.setRecordState(RecordInfo.RecordState.RecordStop);
		}
	}

	public boolean isRecordPause() {
		return recordPause;
	}

	public void setRecordPause(boolean recordPause) {
		this.recordPause = recordPause;
	}

	public void setNeedChangeVolume(boolean needChangeVolume) {
		if (audioRecorder != null) {
			audioRecorder.setNeedChangeVolume(needChangeVolume);
		}
	}

	public void setAnalyticsEventId(String analyticsEventId) {
		this.analyticsEventId = analyticsEventId;
	}

	/**
	 * Resets publishOpened to true. Example: the first release only flips it to false, the second
	 * runs doActionUp and flips it back to true.
	 */
	public void setIsRecordPublish(boolean recordPublish) {
		this.recordPublish = recordPublish;
		this.publishOpened = true;
	}

	public void setRecordPublishOpened(boolean publishOpened) {
		this.publishOpened = publishOpened;
	}

	/**
	 * Null is ignored, so only cancelDraftRecordInfo clears the draft.
	 */
	public void setDraftRecordInfo(RecordInfo recordInfo) {
		if (recordInfo != null) {
			this.draftRecordInfo = recordInfo;
		}
	}

	public RecordInfo getDraftRecordInfo() {
		return draftRecordInfo;
	}

	/**
	 * Clears the draft both here and on an existing recorder, which setDraftRecordInfo cannot do.
	 */
	public void cancelDraftRecordInfo() {
		this.draftRecordInfo = null;
		if (audioRecorder != null) {
			audioRecorder.setDraftRecordInfo(null);
		}
	}
}
