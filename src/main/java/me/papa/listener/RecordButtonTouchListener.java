/*
 * Turns touches on a record button into recording control. A press starts or resumes an
 * AudioRecorder, which is created on first use, and acquires a wake lock. A move reports volume or
 * a lock gesture. A release either locks the take, stops it, or pauses it for later resumption.
 * State carries across gestures in recordLock, recordPause and timeOut, while the callback judges
 * lock and slide from raw screen coordinates. Subclasses hook the empty onTouchDown,
 * onRecordBegin, onRecordAbort, onRecordPausing and onRecordFinish methods. The nested interface
 * of the same name is separate, and the fields and constructor use the package-level one by its
 * full name.
 */
package me.papa.listener;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import me.papa.model.RecordInfo;
import me.papa.model.RecordInfo.RecordState;
import me.papa.recorder.audiorecorder.AudioRecorder;
import me.papa.service.AudioService.WakeLockListener;

public class RecordButtonTouchListener implements View.OnTouchListener {

  private Context context;

  private me.papa.listener.RecordButtonTouchCallback callback;
  private AudioRecorder audioRecorder;
  private RecordUploadListener uploadListener;
  private RecordInfo draftRecordInfo;

  /**
   * True after a release that the callback accepted as a lock, so the take keeps running without a
   * finger. pauseRecord and releaseRecord clear it.
   */
  private boolean recordLock;
  /**
   * While set, onTouch consumes every event without acting on it.
   */
  private boolean timeOut;

  private WakeLockListener wakeLockListener;

  /**
   * Set by pauseRecord, so the next press resumes the existing recorder rather than starting a
   * fresh take. A cancelled stop or pause clears it.
   */
  private boolean recordPause;

  /**
   * Time of the last volume report, used to allow at most one report per 100 ms.
   */
  private long lastVolumeTime;

  public boolean isTimeOut() {
    return timeOut;
  }

  public void setTimeOut(boolean timeOut) {
    this.timeOut = timeOut;
  }

  public boolean isRecordPause() {
    return recordPause;
  }

  public void setRecordPause(boolean recordPause) {
    this.recordPause = recordPause;
  }

  public AudioRecorder getAudioRecorder() {
    return audioRecorder;
  }

  public void setAudioRecorder(AudioRecorder audioRecorder) {
    this.audioRecorder = audioRecorder;
  }

  public RecordInfo getDraftRecordInfo() {
    return draftRecordInfo;
  }

  public void setDraftRecordInfo(RecordInfo draftRecordInfo) {
    this.draftRecordInfo = draftRecordInfo;
  }

  /**
   * Passed to each new AudioRecorder. It also decides whether a release may pause the take instead
   * of stopping it, and whether stopRecord calls stopRecording.
   */
  private boolean autoPublish;

  public RecordButtonTouchListener(Context context, me.papa.listener.RecordButtonTouchCallback callback,
      RecordUploadListener uploadListener, WakeLockListener wakeLockListener, boolean autoPublish) {
    this.context = context;
    this.callback = callback;
    this.uploadListener = uploadListener;
    this.wakeLockListener = wakeLockListener;
    this.autoPublish = autoPublish;
  }

  protected void onTouchDown() {
  }

  protected void onRecordBegin() {
  }

  protected void onRecordAbort() {
  }

  protected void onRecordPausing() {
  }

  protected void onRecordFinish() {
  }

  /**
   * Runs on ACTION_UP or ACTION_CANCEL with raw coordinates. Without autoPublish, a release that
   * is not a lock always stops the take. With autoPublish, a take whose duration reads 800 stops,
   * while one reading 1500 is paused. In every case checkSlide decides whether the outcome counts
   * as cancelled.
   */
  public final void onRecordRelease(View view, int x, int y) {
    recordLock = callback.checkLock(1, x, y);
    if (recordLock) {
      this.onRecordBegin();
      // onTouch turns volume updates off when the finger leaves the view, so they are switched
      // back on for the hands-free take.
      getAudioRecorder().setNeedChangeVolume(true);
    } else {
      if (!autoPublish) {
        this.onRecordFinish();
        stopRecord(view, callback.checkSlide(x, y));

        // onRecordCancelled is sent on every stopping release, whether or not checkSlide reported
        // a slide.
        callback.onRecordCancelled();
        callback.onRecordStopped();
      } else {
        if (getAudioRecorder().getAudioDuration() < 1100) {
          this.onRecordFinish();
          stopRecord(view, callback.checkSlide(x, y));

          callback.onRecordCancelled();
          callback.onRecordStopped();
        } else {
          pauseRecord(callback.checkSlide(x, y));
        }
      }
    }
  }

  /**
   * Marks the recorder stopped and sets needPublish to the opposite of isCancelled. A cancelled
   * stop also sets record error 2 and clears recordPause, so the next press starts fresh.
   * stopRecording is called only with autoPublish. The wake lock is released regardless.
   */
  public final void stopRecord(View view, boolean isCancelled) {
    // A null view, as releaseRecord passes, skips disabling the button.
    if (view != null && getAudioRecorder().getErrorCode() != 1) {
      view.setEnabled(false);
    }
    if (getAudioRecorder() != null) {
      getAudioRecorder().setRecordState(RecordState.RecordStop);
      getAudioRecorder().setNeedPublish(!isCancelled);
      if (isCancelled) {
        getAudioRecorder().setRecordError(2);
      }
      if (autoPublish) {
        getAudioRecorder().stopRecording();
      }
    }
    if (wakeLockListener != null) {
      wakeLockListener.onReleaseWakeLock();
    }
    if (isCancelled) {
      setRecordPause(false);
    }
  }

  /**
   * Keeps the recorder for resumption. It sets recordPause, calls onRecordPausing only if a take
   * was actually running, then moves the recorder to RecordPause. A cancelled pause clears
   * recordPause again, so the next press starts a new take. The lock ends up false either way.
   */
  public final void pauseRecord(boolean isCancelled) {
    setRecordPause(true);
    if (getAudioRecorder() != null
        && getAudioRecorder().getRecordState() == RecordState.Recording) {
      this.onRecordPausing();
    }
    if (getAudioRecorder() != null) {
      getAudioRecorder().setRecordState(RecordState.RecordPause);
      getAudioRecorder().setNeedPublish(!isCancelled);
      if (isCancelled) {
        getAudioRecorder().setRecordError(2);
      }
    }
    if (wakeLockListener != null) {
      wakeLockListener.onReleaseWakeLock();
    }
    if (isCancelled) {
      setRecordPause(false);
    }
    if (this.isRecordLock()) {
      recordLock = false;
    }
  }

  public boolean isRecordLock() {
    return recordLock;
  }

  /**
   * A locked take first gets onRecordAbort and then onRecordFinish. The take is then stopped as
   * cancelled without a view, and the recorder is released, but the field still refers to it.
   */
  public final void releaseRecord() {
    if (recordLock == true) {
      recordLock = false;
      onRecordAbort();
      onRecordFinish();
    }
    stopRecord(null, true);
    if (getAudioRecorder() != null) {
      getAudioRecorder().release();
    }
  }

  /**
   * Clears the draft here and on the current recorder, since each new recorder is seeded from
   * getDraftRecordInfo.
   */
  public final void clearDraft() {
    setDraftRecordInfo(null);
    if (getAudioRecorder() != null) {
      getAudioRecorder().setDraftRecordInfo(null);
    }
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouch(View view, MotionEvent event) {
    if (isTimeOut()) {
      return true;
    }

    final float x = event.getX();
    final float y = event.getY();
    final int rawX = (int) event.getRawX();
    final int rawY = (int) event.getRawY();

    // Volume updates run only while x and y are non-negative, so dragging above or to the left of
    // the view turns them off.
    if (getAudioRecorder() != null) {
      getAudioRecorder().setNeedChangeVolume((x >= 0) && (y >= 0));
    }

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN: {
        // A press during a locked take goes to onRecordAbort instead of starting recording.
        if (recordLock) {
          this.onRecordAbort();
        } else {
          this.onTouchDown();

          // On resume, a missing recorder is rebuilt with the draft and started, while an existing
          // one restarts only from RecordPause. onRecordStopped is reported here, not
          // onRecordStarted.
          if (isRecordPause()) {
            //从暂停开始录制
            if (getAudioRecorder() == null) {
              setAudioRecorder(new AudioRecorder(context, callback, uploadListener, autoPublish));
              getAudioRecorder().setDraftRecordInfo(getDraftRecordInfo());
              if (getAudioRecorder().getRecordState() != RecordState.Recording) {
                getAudioRecorder().startRecording();
                wakeLockListener.onAcquireWakeLock();
              }
            } else {
              if (getAudioRecorder().getRecordState() == RecordState.RecordPause) {
                getAudioRecorder().startRecording();
                wakeLockListener.onAcquireWakeLock();
              }
            }

            callback.onRecordStopped();
          } else {
            //开始录制
            if (getAudioRecorder() == null) {
              setAudioRecorder(new AudioRecorder(context, callback, uploadListener, autoPublish));
              getAudioRecorder().setDraftRecordInfo(getDraftRecordInfo());
            }
            if (getAudioRecorder().getRecordState() != RecordState.Recording) {
              getAudioRecorder().startRecording();
              wakeLockListener.onAcquireWakeLock();
            }

            callback.onRecordStarted();
            // With autoPublish, onRecordStopped follows onRecordStarted at once.
            if (autoPublish) {
              callback.onRecordStopped();
            }
          }
        }

        // Sent on every press, locked or not, with zero coordinates.
        callback.checkLock(0, 0, 0);

        break;
      }
      // A system cancel is handled exactly like lifting the finger, so the take still locks, stops
      // or pauses.
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP: {
        this.onRecordRelease(view, rawX, rawY);
        break;
      }
      case MotionEvent.ACTION_MOVE: {
        // Above the view a move is a lock gesture. Inside it, a move 50 ms after the last report
        // is skipped, while one at 120 ms is reported and resets the timer.
        if (y < 0) {
          callback.checkLock(2, rawX, rawY);
        } else {
          if (System.currentTimeMillis() - lastVolumeTime > 100) {
            lastVolumeTime = System.currentTimeMillis();
            callback.onVolumeChanged(getAudioRecorder().getCurrentVolume());
          }
        }

        break;
      }
    }
    // Returning true on every event keeps the rest of the gesture coming to this view.
    return true;
  }

  /**
   * What a recording thread reports: the take starting and finishing (with the touch point the
   * finger left at), the input volume, and the thread ending.
   */
  public interface RecordButtonTouchCallback {
    void onRecordStart(RecordInfo info);

    void onRecordFinish(RecordInfo info, int touchPointX, int touchPointY);

    void onVolumeChanged(int volume);

    void onFinished();
  }
}
