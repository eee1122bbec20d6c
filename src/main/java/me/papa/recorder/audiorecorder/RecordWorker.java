package me.papa.recorder.audiorecorder;

import android.media.AudioRecord;
import android.os.SystemClock;

import java.io.File;

import me.papa.enumeration.RecordState;
import me.papa.model.RecordInfo;
import me.papa.runnable.RecordFileWriter;
import me.papa.speex.JSpeexWriter;
import me.papa.utils.FileUtils;
import me.papa.utils.RecordUtil;

/**
 * The record thread of an AudioRecorder. Each take starts when the state is Recording and ends
 * when it is RecordStop; while RecordPause it waits for the next message. Frames go to a
 * RecordFileWriter, which writes the WAV and Speex files of the take.
 */
class RecordWorker implements Runnable {

	private final AudioRecorder recorder;
	private final Object lock = new Object();
	private volatile boolean quit;

	RecordWorker(AudioRecorder recorder) {
		this.recorder = recorder;
	}

	public void sendPrivateMessage() {
		synchronized (lock) {
			lock.notify();
		}
	}

	public void quit() {
		synchronized (lock) {
			quit = true;
			lock.notify();
		}
	}

	/**
	 * Waits for a message while the state is the given one (the microphone is released meanwhile).
	 */
	private void waitWhile(RecordState state) throws InterruptedException {
		synchronized (lock) {
			while (!quit && recorder.getRecordState() == state) {
				lock.wait();
			}
		}
	}

	private void waitForRecording() throws InterruptedException {
		synchronized (lock) {
			while (!quit && recorder.getRecordState() != RecordInfo.RecordState.Recording) {
				recorder.releaseAudioRecord();
				lock.wait();
			}
		}
	}

	@Override
	public void run() {
		while (!quit) {
			try {
				waitForRecording();
			} catch (InterruptedException e) {
				return;
			}
			if (quit) {
				break;
			}
			try {
				record();
			} catch (Exception e) {
				recorder.handleRecordError(e);
			} finally {
				recorder.releaseAudioRecord();
			}
		}
	}

	private void record() throws InterruptedException {
		AudioRecord audioRecord = recorder.getAudioRecord();
		if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			throw new IllegalStateException("microphone not initialized");
		}
		RecordInfo draft = recorder.getDraftRecordInfo();
		if (draft == null || draft.isEmpty()) {
			File audioFile;
			if (RecordUtil.isNeedWriteWavFile()) {
				String time = String.valueOf(System.currentTimeMillis());
				File wavFile = FileUtils.generateDraftFile(time, ".wav");
				recorder.recordInfo.setRawAudioFilePath(wavFile.getPath());
				recorder.recordInfo.setPreviewAudioPath(wavFile.getPath());
				audioFile = FileUtils.generateDraftFile(time, ".spx");
			} else {
				audioFile = FileUtils.generateTempAudioFile(".spx");
			}
			recorder.recordInfo.setProcessedFilePath(audioFile.getPath());
			recorder.recordInfo.setProcessedFileName(audioFile.getName());
			recorder.recordInfo.setDuration(0);
			recorder.recordInfo.setErrorCode(0);
		} else {
			// a draft goes on where it stopped, in its own files
			draft.setRecordState(recorder.getRecordState());
			draft.setErrorCode(0);
			recorder.recordInfo = draft;
		}
		recorder.setDraftRecordInfo(null);

		// The writer sets JSpeexWriter.SPEEX_FRAME_SIZE, which sizes the reads.
		RecordFileWriter writer = new RecordFileWriter(recorder.recordInfo, recorder.uploadListener);
		writer.setEncoding(true);
		new Thread(writer, writer.getClass().getName()).start();
		short[] buffer = new short[JSpeexWriter.SPEEX_FRAME_SIZE];
		try {
			audioRecord.startRecording();
			recorder.touchCallback.onRecordStarted();
			while (!quit && recorder.getRecordState() != RecordInfo.RecordState.RecordStop) {
				if (recorder.getRecordState() == RecordInfo.RecordState.RecordPause) {
					audioRecord.stop();
					writer.writeBackToHeader(false);
					waitWhile(RecordInfo.RecordState.RecordPause);
					if (quit || recorder.getRecordState() == RecordInfo.RecordState.RecordStop) {
						break;
					}
					audioRecord.startRecording();
				}
				long start = SystemClock.elapsedRealtime();
				int count = audioRecord.read(buffer, 0, buffer.length);
				if (count <= 0) {
					continue;
				}
				float max = 0;
				for (int i = 0; i < count; i++) {
					if (buffer[i] > max) {
						max = buffer[i];
					}
				}
				// a full-scale peak of 32767 gives level 14
				int volume = (int) (max / 2340.0F);
				if (recorder.currentVolume != volume) {
					recorder.currentVolume = volume;
					recorder.notifyVolumeChanged(volume);
				}
				writer.putData(buffer, count, max);
				RecordInfo info = recorder.recordInfo;
				info.setDuration(info.getDuration() + (SystemClock.elapsedRealtime() - start));
				recorder.checkRemainingTime(info);
			}
			if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
				audioRecord.stop();
			}
		} finally {
			// needPublish is read by the writer once it sees encoding cleared
			writer.setNeedPublish(recorder.needPublish);
			writer.setEncoding(false);
		}
		recorder.notifyRecordComplete();
	}
}
