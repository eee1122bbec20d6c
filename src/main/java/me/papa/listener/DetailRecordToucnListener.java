/*
 * Handles the record button on a detail screen. A press on a paused recording either opens the
 * reset dialog or resumes recording. Otherwise it starts a new recording, 250 ms late if pausing
 * playback through MediaController succeeded.
 */
package me.papa.listener;

import android.view.View;

import me.papa.controller.MediaController;
import me.papa.service.AudioService;

public class DetailRecordToucnListener extends RecordTouchListener {

	public DetailRecordToucnListener(RecordCallbacks callbacks, RecordUploadListener listener, AudioService.WakeLockListener listener1, boolean isCanReset) {
		super(callbacks,listener,listener1,isCanReset);
	}

	@Override
	protected void handlePress(final View view) {
		if(isRecordPause()){
			// When reset is allowed, a paused recording is never resumed from here; the dialog
			// decides instead.
			if(isCanReset()){
				showResetDialog(view);
			}else {
				resumeRecording(view);
				callbacks.onRecordButtonEnable();
				callbacks.onRecordAction(0,0,0);
			}
		}else {
			if(MediaController.getInstance().pauseByRecord()){
				// give the player time to pause before recording starts
				view.postDelayed(new Runnable() {
					@Override
					public void run() {
						beginRecording(view);
					}
				},250);
			}else {
				beginRecording(view);
			}
		}
	}
}
