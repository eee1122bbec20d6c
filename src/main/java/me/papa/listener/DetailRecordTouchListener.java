/*
 * A RecordTouchListener built with publish mode off, in which a press always starts a take,
 * ignoring any paused state. Each start calls onRecordLoading and pauses the MediaController
 * first. A release always stops the take without consulting a lock: it runs the stop hook, ends
 * the record thread, reports the recorder's RecordInfo (null without a recorder) and re-enables
 * the button.
 */
package me.papa.listener;

import android.view.View;

import me.papa.controller.MediaController;
import me.papa.model.RecordInfo;
import me.papa.service.AudioService;

public class DetailRecordTouchListener extends RecordTouchListener {

	public DetailRecordTouchListener(RecordCallbacks callbacks,
			RecordUploadListener uploadListener,
			AudioService.WakeLockListener wakeLockListener) {
		super(callbacks, uploadListener, wakeLockListener, false);
	}

	@Override
	protected void handlePress(View v) {
		beginRecording(v);
	}

	@Override
	protected void beginRecording(View v) {
		callbacks.onRecordLoading();
		MediaController.getInstance().pauseByRecord();
		startRecorder(v);
		callbacks.onRecordAction(0, 0, 0);
	}	

	@Override
	public void doActionUp(View v, int rawX, int rawY) {
		try {
			onRecordStopped();
			onStopRecordThread(v, callbacks.onRecordCancel(rawX, rawY));
			RecordInfo recordInfo = null;
			if (audioRecorder != null) {
				recordInfo = audioRecorder.getRecordInfo();
			}
			callbacks.onRecordStop(recordInfo);
			callbacks.onRecordButtonEnable();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
