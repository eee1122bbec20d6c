package me.papa.thread;

import me.papa.utils.RecordUtil;

/**
 * Runs beside a RecordThread and ends its take once it reaches the longest recording allowed.
 */
public class RecordingWatcher implements Runnable {

	private final RecordThread recordThread;

	public RecordingWatcher(RecordThread recordThread, byte unused) {
		this.recordThread = recordThread;
	}

	@Override
	public void run() {
		while (recordThread.isRecording() && !recordThread.isExit()) {
			if (System.currentTimeMillis() - recordThread.startTime >= RecordUtil.getMaxDuration()) {
				recordThread.setRecording(false);
				break;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
	}
}
