/*
 * Records microphone PCM using settings held in static fields, which are shared by every instance
 * and also read by WavPlayer so that playback matches the recording format. RecordInfo carries the
 * state, error code and duration. A RecordWorker, created on its own thread by the first
 * startRecording, calls back into the package-private methods, and each later start or stop sends
 * it the same message. release quits the worker, so the next start builds a new one.
 */
package me.papa.recorder.audiorecorder;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import me.papa.enumeration.RecordState;
import me.papa.listener.RecordButtonTouchCallback;
import me.papa.listener.RecordUploadListener;
import me.papa.model.RecordInfo;
import me.papa.utils.RecordUtil;
import me.papa.utils.SaveReport;
import me.papa.utils.SendReport;

public class AudioRecorder {
	
	public static int audioSource = MediaRecorder.AudioSource.MIC;
	public static int defaultChannelConfig = AudioFormat.CHANNEL_IN_MONO;
	
	private static int sampleRate = 16000;
	public static int channelConfig = AudioFormat.CHANNEL_IN_MONO;
	public static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	public static int bufferSize = 1024;
	
	AudioRecord audioRecord;
	int currentVolume;
	
	boolean saveDraft;
	Context context;
	RecordButtonTouchCallback touchCallback;
	RecordUploadListener uploadListener;
	
	RecordInfo recordInfo;
	private RecordInfo draftRecordInfo;
	
	boolean needChangeVolume;
	boolean needPublish;
	
	int remainingSeconds;
	private RecordWorker worker;

	public AudioRecorder(Context context, RecordButtonTouchCallback touchCallback, 
			RecordUploadListener uploadListener, boolean saveDraft) {

		this.context = context;
		this.touchCallback = touchCallback;
		this.uploadListener = uploadListener;
		this.saveDraft = saveDraft;
		
		recordInfo = new RecordInfo();
	}
	
	// Used by the record worker thread
	void handleRecordError(Exception e) {
		// Marks the recording as failed with error code 1, turns publishing off and quits the
		// worker, after the exception is reported and saved.
		recordInfo.setErrorCode(1);
		SendReport.audioLogReport(e);
		SaveReport.crashLog(e);
		e.printStackTrace();
		setNeedPublish(false);
		release();
	}
	
	void releaseAudioRecord() {
		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}
	}
	
	void notifyVolumeChanged(int volume) {
		// Volume reaches the callback only while setNeedChangeVolume(true) is in effect.
		if (needChangeVolume) {
			touchCallback.onVolumeChanged(volume);
		}
	}
	
	// Stops at the maximum duration and counts down the last 10 seconds
	void checkRemainingTime(RecordInfo info) {
		// The duration is read from recordInfo, not from info. Adding 1000 before the integer
		// division makes the result reach 0 only once the duration exceeds the maximum. With a
		// maximum of 60000: a duration of 50500 gives 10500/1000 = 10, the first countdown; 60000
		// gives 1; and 60001 gives 0, which stops the recording and reports info as saved.
		remainingSeconds = (int) ((RecordUtil.getMaxDuration() - recordInfo.getDuration() + 1000L) / 1000L);
		// Acts only in the Recording state, so once the state is set to stop, later calls change
		// nothing.
		if (getRecordState() == RecordInfo.RecordState.Recording) {
			if (remainingSeconds <= 0) {
				setRecordState(RecordInfo.RecordState.RecordStop);
				touchCallback.onRecordSaved(info);
			} else if (remainingSeconds <= 10) {
				touchCallback.onCountdown(remainingSeconds);
			}
		}
	}
	
	void notifyRecordComplete() {
		touchCallback.onRecordStopped();
	}
	
	AudioRecord getAudioRecord() {
		if (audioRecord == null) {
			// Overwrites the shared static bufferSize, replacing the 1024 default with the
			// platform minimum for the current rate and format.
			bufferSize = AudioRecord.getMinBufferSize(getAUDIO_SAMPLE_RATE_IN_HZ(), channelConfig, audioFormat);
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, getAUDIO_SAMPLE_RATE_IN_HZ(), 
					channelConfig, audioFormat, bufferSize);
		}
		return audioRecord;
	}
	
	
	/**
	 * 开始录制
	 */
	public final void startRecording() {
		try {
			setRecordState(RecordInfo.RecordState.Recording);
			setNeedPublish(true);
			
			if (worker == null) {
				worker = new RecordWorker(this);
				new Thread(worker).start();
			} else {
				worker.sendPrivateMessage();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 停止录制
	 */
	public final void stopRecording() {
		try {
			if (worker != null) {
				// Sends the same message that a repeated startRecording sends; when there is no
				// worker, this does nothing.
				worker.sendPrivateMessage();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public final synchronized void release() {
		if (worker != null) {
			worker.quit();
			worker = null;
		}
	}
	

	public static int getAUDIO_SAMPLE_RATE_IN_HZ() {
		return sampleRate;
	}

	public static void setAUDIO_SAMPLE_RATE_IN_HZ(int sampleRate) {
		AudioRecorder.sampleRate = sampleRate;
	}

	public synchronized long getAudioDuration() {
		return recordInfo != null ? recordInfo.getDuration() : 0;		
	}
	
	public int getCurrentVolume() {
		return currentVolume;
	}
	
	public RecordInfo getDraftRecordInfo() {
		return draftRecordInfo;
	}

	public int getErrorCode() {
		return recordInfo.getErrorCode();
	}

	public synchronized RecordState getRecordState() {
		return recordInfo.getRecordState();
	}
	public void setDraftRecordInfo(RecordInfo draftRecordInfo) {
		this.draftRecordInfo = draftRecordInfo;
	}

	public synchronized void setNeedChangeVolume(boolean b) {
		this.needChangeVolume = b;
	}
	
	public synchronized void setNeedPublish(boolean b) {
		this.needPublish = b;
	}	
	
	public synchronized void setRecordError(int errorCode) {
		this.recordInfo.setErrorCode(errorCode);
	}

	public synchronized void setRecordState(RecordState recordState) {
		this.recordInfo.setRecordState(recordState);
	}
	
	

}
