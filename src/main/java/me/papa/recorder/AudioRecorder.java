/*
 * Captures mono 16-bit microphone audio on a background thread and hands each frame to a
 * RecordFileWriter, which encodes and stores it on its own thread. startRecord sets the state on
 * the shared RecordInfo and then either starts the RecordTask thread or wakes it. The task loops
 * through session setup, a read loop and cleanup, and parks in waitWhilePaused whenever the state
 * is not Recording. Callers steer the task only through RecordInfo's state, wakeUp and the exit
 * flag. Progress flows back through RecordCallbacks for start, pause, resume, volume, elapsed
 * time, countdown and timeout.
 */
package me.papa.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import me.papa.enumeration.RecordState;
import me.papa.listener.RecordCallbacks;
import me.papa.listener.RecordUploadListener;
import me.papa.model.RecordInfo;
import me.papa.runnable.RecordFileWriter;
import me.papa.speex.JSpeexWriter;
import me.papa.utils.FileUtils;
import me.papa.utils.RecordUtil;
import me.papa.utils.SaveReport;
import me.papa.utils.SendReport;

public class AudioRecorder {
	private class RecordTask implements Runnable {
		/**
		 * run checks this before and after each park, and exit sets it, so a task that is woken
		 * later leaves its outer loop instead of opening a new session.
		 */
		private AtomicBoolean exitFlag = new AtomicBoolean(false);
		/**
		 * Monitor for parking and waking the task thread; the zero-length array serves only as the
		 * lock object.
		 */
		private byte[] lock = new byte[0];

		private void wakeUp() {
			synchronized (lock) {
				lock.notify();
			}
		}

		/**
		 * While recording is not active, the writer rewrites the WAV header with the data length
		 * so far, so a paused draft file stays readable; during Recording the header is left
		 * alone.
		 */
		private void updateWriterHeader(RecordFileWriter writer) {
			if (writer != null) {
				if (writer.isEncoding()) {
					if (recordInfo.getRecordState() != RecordState.Recording) {
						writer.writeBackToHeader(false);
					}
				}
			}
		}

		/**
		 * 录制停止或暂停时，等待
		 */
		private void waitWhilePaused() {
			synchronized (lock) {
				try {
					// The microphone is released before parking so it is not held while paused or
					// stopped; the read loop recreates it when needed.
					if (recordInfo.getRecordState() != RecordState.Recording) {
						releaseAudioRecord();
						// startRecord and pauseRecordSubmit notify this same lock through wakeUp,
						// which ends the wait.
						lock.wait();
					}
				} catch (InterruptedException e) {
					handleError(e);
				}
			}
		}

		public boolean isExit() {
			return exitFlag.get();
		}

		@Override
		public void run() {
			while (!isExit()) {
				waitWhilePaused();
				if (isExit()) {
					break;
				}

				RecordFileWriter writer = null;
				try {
					audioRecord = getOrCreateAudioRecord();
					if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
						// With no usable draft, a fresh session gets new file paths and a zeroed
						// duration and error code; otherwise the draft becomes the live RecordInfo
						// with the current state, so recording appends to it.
						if (draftRecordInfo == null || draftRecordInfo.isEmpty()) {
							File audioFile;
							if (RecordUtil.isNeedWriteWavFile()) {
								// The WAV and Speex files share one timestamp stem, so the two
								// files of a session can be matched.
								long time = System.currentTimeMillis();
								File tempFile = FileUtils.generateDraftFile(String.valueOf(time), ".wav");
								recordInfo.setRawAudioFilePath(tempFile.getPath());
								recordInfo.setPreviewAudioPath(tempFile.getPath());

								audioFile = FileUtils.generateDraftFile(String.valueOf(time), ".spx");
							} else {
								audioFile = FileUtils.generateTempAudioFile(".spx");
							}
							recordInfo.setProcessedFilePath(audioFile.getPath());
							recordInfo.setProcessedFileName(audioFile.getName());
							recordInfo.setDuration(0);
							recordInfo.setErrorCode(0);

							draftRecordInfo = null;
						} else {
							draftRecordInfo.setRecordState(getRecordState());
							draftRecordInfo.setErrorCode(0);
							recordInfo = draftRecordInfo;

							draftRecordInfo = null;
						}
						// The writer is created before the read buffer because its constructor
						// updates JSpeexWriter.SPEEX_FRAME_SIZE from the native encoder, and that
						// value sizes readBuffer below.
						writer = new RecordFileWriter(recordInfo, uploadListener);
						writer.setEncoding(true);
						new Thread(writer, writer.getClass().getName()).start();

						short[] readBuffer = new short[JSpeexWriter.SPEEX_FRAME_SIZE];
						audioRecord.startRecording();
						callbacks.onRecordStart(recordInfo);
						// Each pass reads one frame, and the loop ends only when the state becomes
						// Stop, which a caller, checkRecordTimeout or the error path can set.
						while (getRecordState() != RecordState.Stop) {
							callbacks.onRecordResume(recordInfo);
							long startTime = SystemClock.elapsedRealtime();

							// A pause inside this loop releases the recorder in waitWhilePaused,
							// so it is rebuilt and restarted here.
							if (audioRecord == null) {
								audioRecord = getOrCreateAudioRecord();
								audioRecord.startRecording();
							}

							int readCount = audioRecord.read(readBuffer, 0, JSpeexWriter.SPEEX_FRAME_SIZE);

							if (!(readCount == AudioRecord.ERROR || readCount == AudioRecord.ERROR_BAD_VALUE
									|| readCount == AudioRecord.ERROR_INVALID_OPERATION || readCount <= 0)) {
								// Peak of the positive samples: a frame peaking at 32767 gives
								// 32767 / 2340, which truncates to volume 14, and a frame with no
								// positive samples gives 0.
								float max = 0;
								for (int i = 0; i < readCount; ++i) {
									if (readBuffer[i] > max) {
										max = readBuffer[i];
									}
								}

								int currentVolume = (int) (max / 2340.0F);
								// Listeners are told only when the level changes, so a steady
								// signal produces no repeated callbacks.
								if(needChangeVolume && AudioRecorder.this.currentVolume != currentVolume) {
									AudioRecorder.this.currentVolume = currentVolume;
									notifyVolumeChanged(currentVolume);
								}

								writer.putData(readBuffer, readCount, max);

								if (recordInfo != null) {
									// Duration grows by the elapsed time of this pass, measured
									// with elapsedRealtime so that wall-clock changes do not
									// affect it.
									recordInfo.setDuration(recordInfo.getDuration() + (SystemClock.elapsedRealtime() - startTime));

									checkRecordTimeout(recordInfo);
								}
							}

							RecordState state = getRecordState();
							if (state == RecordState.Pause) {
								callbacks.onRecordPause(recordInfo);
							}

							// When flushHeaderInLoop is false the loop never parks here and keeps
							// reading until Stop; when it is true, each pass refreshes the header
							// and then parks if the state has left Recording.
							if (!flushHeaderInLoop || getRecordState() == RecordState.Stop) {
								continue;
							}
							updateWriterHeader(writer);

							waitWhilePaused();
						}
					} else {
						// A recorder that fails to initialize ends the session as Stop, and the
						// outer loop then parks until it is woken.
						setRecordState(RecordState.Stop);
					}
				} catch (Exception e) {
					handleError(e);
				} finally {
					// needPublish is handed to the writer before encoding is cleared, because the
					// writer reads it after leaving its loop to decide whether to report the
					// recording.
					if (writer != null) {
						writer.setNeedPublish(needPublish);
						writer.setEncoding(false);
					}
					releaseAudioRecord();
					enableRecordButton();
				}
			}
		}

		public void setExit(boolean exit) {
			exitFlag.set(exit);
		}
	}

	public static final int AUDIO_RECORDER_CANCEL = 2;

	public static final int AUDIO_RECORDER_ERROR_UNKNOWN = 0x1;
	public static int AUDIO_CHANNEL_COUNT = 1;
	public static int AUDIO_SAMPLE_BITS = 16;
	public static int AUDIO_SAMPLE_RATE_IN_HZ = 16000;
	public static int AUDIO_CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO; // 单声道,立体声为AudioFormat.CHANNEL_IN_STEREO
	public static int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
	public static int AUDIO_MIN_BUFFER_SIZE = 1024;
	private RecordCallbacks callbacks;
	private RecordUploadListener uploadListener;
	private RecordInfo recordInfo;
	private RecordInfo draftRecordInfo;
	private boolean needPublish;
	private boolean needChangeVolume;
	private boolean flushHeaderInLoop;
	private int currentVolume;
	private int countDown;
	private RecordTask recordTask;

	private AudioRecord audioRecord;

	public AudioRecorder(RecordCallbacks callbacks, RecordUploadListener listener, boolean flushHeaderInLoop) {
		this.callbacks = callbacks;
		this.uploadListener = listener;
		this.flushHeaderInLoop = flushHeaderInLoop;
		recordInfo = new RecordInfo();
	}

	private AudioRecord getOrCreateAudioRecord() {
		if (audioRecord == null) {
			// Stores the platform minimum buffer size in the shared static, then builds the
			// recorder with that size.
			AUDIO_MIN_BUFFER_SIZE = AudioRecord.getMinBufferSize(AUDIO_SAMPLE_RATE_IN_HZ, AUDIO_CHANNEL_CONFIG, AUDIO_FORMAT);
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, AUDIO_SAMPLE_RATE_IN_HZ, AUDIO_CHANNEL_CONFIG, AUDIO_FORMAT, AUDIO_MIN_BUFFER_SIZE);
		}
		return audioRecord;
	}

	private void notifyVolumeChanged(int currentVolume) {
		if (needChangeVolume) {
			callbacks.onRecordVolumeChanged(currentVolume);
		}
	}

	/**
	 * Marks the error on the live RecordInfo and turns publishing off so the writer does not
	 * report the recording. It also sets the exit flag, so the task thread stops after cleanup.
	 */
	private void handleError(Exception e) {
		if (recordInfo != null) {
			recordInfo.setErrorCode(AUDIO_RECORDER_ERROR_UNKNOWN);
		}
		SendReport.audioLogReport(e);
		SaveReport.crashLog(e);
		e.printStackTrace();
		setNeedPublish(false);
		exit();
	}

	private void checkRecordTimeout(RecordInfo recordInfo) {
		// Seconds left, found by adding 1000 ms before truncating. With a 60000 ms limit, 55500 ms
		// recorded gives 5 and 60000 ms gives 1, while 60001 ms gives 0, which stops recording and
		// reports the timeout.
		countDown = (int) ((RecordUtil.getMaxDuration() - recordInfo.getDuration() + 1000) / 1000);
		if (getRecordState() == RecordState.Recording) {
			if (countDown <= 0) {
				setRecordState(RecordState.Stop);
				callbacks.onRecordTimeOut(recordInfo);
			} else {
				callbacks.onRecordUpdate(recordInfo.getDuration() / 1000);
				// The countdown callback fires only in the last ten seconds.
				if (countDown <= 10) {
					callbacks.onRecordCountDown(countDown);
				}
			}
		}
	}

	private void releaseAudioRecord() {
		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}
	}

	private void enableRecordButton() {
		callbacks.onRecordButtonEnable();
	}

	/**
	 * Clearing recordTask makes the next startRecord create a new task thread instead of waking
	 * this one.
	 */
	public synchronized void exit() {
		if (recordTask != null) {
			recordTask.setExit(true);
			recordTask = null;
		}
	}

	public synchronized long getAudioDuration() {
		return recordInfo != null ? recordInfo.getDuration() : 0;
	}

	public int getCurrentVolume() {
		return currentVolume;
	}

	public int getErrorCode() {
		return recordInfo.getErrorCode();
	}

	public RecordInfo getRecordInfo() {
		return recordInfo;
	}

	public synchronized RecordState getRecordState() {
		return recordInfo.getRecordState();
	}

	public boolean isExit() {
		return recordTask != null ? recordTask.isExit() : false;
	}

	/**
	 * Wakes a parked task so it reads the state again, for example after a stop request.
	 */
	public void pauseRecordSubmit() {
		try {
			if (recordTask != null) {
				recordTask.wakeUp();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void resetRecordInfo() {
		recordInfo = null;
	}

	/**
	 * If nothing has been recorded yet and the draft has content, the draft is adopted at once in
	 * Pause state, so duration and state reflect it before recording starts. The stored draft is
	 * also checked by run when the next session begins.
	 */
	public void setDraftRecordInfo(RecordInfo draftRecordInfo) {
		this.draftRecordInfo = draftRecordInfo;

		if (recordInfo.getDuration() == 0 && this.draftRecordInfo != null) {
			if (this.draftRecordInfo.getDuration() != 0) {
				recordInfo = this.draftRecordInfo;
				recordInfo.setRecordState(RecordState.Pause);
			}
		}
	}

	/**
	 * 设置是否需要反馈音量
	 *
	 * @param needChangeVolume
	 */
	public synchronized void setNeedChangeVolume(boolean needChangeVolume) {
		this.needChangeVolume = needChangeVolume;
	}

	public synchronized void setNeedPublish(boolean needPublish) {
		this.needPublish = needPublish;
	}

	public synchronized void setRecordError(int errCode) {
		recordInfo.setErrorCode(errCode);
	}

	public void setRecordState(RecordState state) {
		if (recordInfo != null) {
			recordInfo.setRecordState(state);
		}
	}

	/**
	 * Recording state and publishing are set before the task is started or woken, so the task sees
	 * them as soon as it runs.
	 */
	public void startRecord() {
		try {
			setRecordState(RecordState.Recording);
			setNeedPublish(true);

			if (recordTask == null) {
				recordTask = new RecordTask();
				new Thread(recordTask, recordTask.getClass().getName()).start();
			} else {
				recordTask.wakeUp();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
