package me.papa.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import me.papa.listener.DetailRecordTouchListener;
import me.papa.listener.RecordButtonTouchCallback;
import me.papa.listener.RecordButtonTouchListener;
import me.papa.listener.RecordCallbacks;
import me.papa.listener.RecordUploadListener;
import me.papa.service.AudioService;

/**
 * Hold-to-record button of the comment bar. Pressing records, sliding above the button and
 * releasing cancels, releasing on it stops and hands the take to the upload listener; the
 * recording itself is run by a DetailRecordTouchListener built in setCallBack, or by a
 * RecordButtonTouchListener built in setCallbacks.
 */
public class AudioRecordButton extends ImageView {

	private DetailRecordTouchListener recordTouchListener;
	private RecordButtonTouchListener buttonTouchListener;
	private String analyticsEventId;

	public AudioRecordButton(Context context) {
		super(context);
	}

	public AudioRecordButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AudioRecordButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Makes touches on the button record, reporting to the three listeners.
	 */
	public void setCallBack(RecordCallbacks callbacks, RecordUploadListener uploadListener,
			AudioService.WakeLockListener wakeLockListener) {
		if (recordTouchListener != null) {
			recordTouchListener.forceStopRecord(false);
		}
		recordTouchListener = new DetailRecordTouchListener(callbacks, uploadListener, wakeLockListener);
		recordTouchListener.setAnalyticsEventId(analyticsEventId);
		setOnTouchListener(recordTouchListener);
	}

	/**
	 * Makes touches on the button record through a RecordButtonTouchListener.
	 */
	public void setCallbacks(RecordButtonTouchCallback callback, RecordUploadListener uploadListener,
			AudioService.WakeLockListener wakeLockListener) {
		buttonTouchListener = new RecordButtonTouchListener(getContext(), callback, uploadListener,
				wakeLockListener, false);
		setOnTouchListener(buttonTouchListener);
	}

	/**
	 * Drops a take in progress (RecordButtonTouchListener mode).
	 */
	public void cancelRecording() {
		if (buttonTouchListener != null) {
			buttonTouchListener.releaseRecord();
		}
	}

	/**
	 * Ready for the next take: enabled and not held.
	 */
	public void reset() {
		setEnabled(true);
		setButtonNormal();
	}

	public void setAnalyticsEventId(String analyticsEventId) {
		this.analyticsEventId = analyticsEventId;
		if (recordTouchListener != null) {
			recordTouchListener.setAnalyticsEventId(analyticsEventId);
		}
	}

	/**
	 * Stops a running take; with true the take is dropped instead of published.
	 */
	public void forceStopRecord(boolean canceled) {
		if (recordTouchListener != null) {
			recordTouchListener.forceStopRecord(canceled);
		}
	}

	/**
	 * Back to the look of a button that is not held.
	 */
	public void setButtonNormal() {
		setPressed(false);
		setSelected(false);
	}
}
