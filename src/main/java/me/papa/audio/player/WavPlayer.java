/*
 * Plays PCM audio from a WAV file by skipping its 44-byte header and streaming the rest into an
 * AudioTrack in 1024-byte chunks. The first startPlay creates one WavPlayThread, which then loops:
 * it waits on its lock until playing is set, plays the file once, and returns to waiting because
 * stopPlay runs in its finally block. Positions, duration, range and seek targets are byte offsets
 * into the audio data. release sets the thread's exit flag, wakes the thread and frees the track.
 * Track calls on the worker are made under the player's monitor, so they cannot overlap release.
 */
package me.papa.audio.player;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import me.papa.recorder.AudioRecorder;
import me.papa.service.SensorController;
import me.papa.utils.Log;
import me.papa.utils.SaveReport;
import me.papa.utils.SendReport;

/**
 * 录制的音频播放
 * */
public class WavPlayer {

	public interface WavPlayListener {
		public void onWavCompletion(WavPlayer wavPlayer);

		public void onWavError(WavPlayer wavPlayer);

		public void onWavPrepared(WavPlayer wavPlayer);
	}

	/**
	 * Byte length skipped before playback and subtracted from the lengths passed to reset and
	 * setDuration.
	 */
	public static final int WAV_HEADER_SIZE = 44;

	private AudioTrack audioTrack;
	private int duration;

	private int currentPosition;
	private int seekPosition;

	private long rangeStart;
	private long rangeEnd;

	/**
	 * volatile because the caller's thread sets these flags while the play thread polls them in
	 * spin loops.
	 */
	private volatile boolean paused = false;
	private volatile boolean playing = false;
	private volatile boolean seeking = false;

	private WavPlayThread playThread;
	private WavPlayListener listener;

	private String path;

	public WavPlayer(String path, long duration) {
		reset(path, duration);
	}

	private void notifyCompletion() {
		if (listener != null) {
			listener.onWavCompletion(WavPlayer.this);
		}
	}

	private void handleError(Throwable e) {
		if (listener != null) {
			listener.onWavError(WavPlayer.this);
		}

		SendReport.audioLogReport(e);
		SaveReport.crashLog(e);
		e.printStackTrace();
	}

	/**
	 * The track is built once and then reused; flush drops data queued from an earlier pass.
	 * Volume is set to 1.0 only when the track is created, so setVolume before the first play
	 * changes nothing.
	 */
	private synchronized AudioTrack obtainTrack() {
		if (audioTrack == null) {

			int minBufferSize = AudioTrack.getMinBufferSize(
					AudioRecorder.AUDIO_SAMPLE_RATE_IN_HZ,
					AudioFormat.CHANNEL_OUT_MONO, AudioRecorder.AUDIO_FORMAT);

			int streamType = SensorController.getInstance().getStream();

			audioTrack = new AudioTrack(streamType,
					AudioRecorder.AUDIO_SAMPLE_RATE_IN_HZ,
					AudioFormat.CHANNEL_OUT_MONO, AudioRecorder.AUDIO_FORMAT,
					minBufferSize, AudioTrack.MODE_STREAM);
			audioTrack.setStereoVolume(1.0f, 1.0f);
		}

		audioTrack.flush();

		return audioTrack;
	}

	public int getCurrentPosition() {
		return currentPosition;
	}

	public int getDuration() {
		return duration;
	}

	public boolean isPaused() {
		return paused;
	}

	public boolean isPlaying() {
		return playing;
	}

	public void pausePlay() {
		paused = true;
	}

	public void prepareAsync() {
		if (listener != null) {
			listener.onWavPrepared(WavPlayer.this);
		}
	}

	/* Release resource. */
	public synchronized void release() {
		// Clearing playing under this monitor means any later write, pause or play on the worker
		// sees it false and skips the track.
		paused = false;
		playing = false;

		if (playThread != null) {
			playThread.setExit(true);
			playThread.notifyWaitSyn();
			playThread = null;
		}

		if (audioTrack != null) {
			try {
				// Waits 50 ms before the track is released, after the exit flag and wake-up above.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
				audioTrack.release();
			}

			audioTrack = null;
		}
	}

	/* Reset audio source. */
	public void reset(String path, long duration) {
		this.path = path;
		// Example: a length of 44044 gives 44000 bytes of audio. A length of 44 or less leaves
		// duration at or below 0, which run() replaces with the bytes available after the header.
		this.duration = (int) (duration - WAV_HEADER_SIZE);
		this.rangeStart = 0;
		this.rangeEnd = this.duration;
	}

	public void resumePlay() {
		paused = false;
	}

	public void seekTo(int position) {
		seeking = true;
		seekPosition = position;
	}

	public void setDuration(long duration) {
		this.duration = (int) (duration - WAV_HEADER_SIZE);
	}

	public void setRange(long rangeStart, long rangeEnd) {
		// rangeStart only moves forward until the next reset, and rangeEnd must exceed the given
		// start and stay below duration. Example with duration 10000: setRange(2000, 8000) stores
		// both values.
		if (rangeStart > this.rangeStart && rangeStart < duration) {
			this.rangeStart = rangeStart;
		}

		if (rangeEnd > rangeStart && rangeEnd < duration) {
			this.rangeEnd = rangeEnd;
		}
	}

	public void setVolume(float leftVolume, float rightVolume) {
		if (audioTrack != null) {
			audioTrack.setStereoVolume(leftVolume, rightVolume);
		}
	}

	public void setWavPlayListener(WavPlayListener listener) {
		this.listener = listener;
	}

	public void startPlay() {
		try {
			playing = true;
			paused = false;
			currentPosition = 0;
			// The thread is created once; later calls only wake it. currentPosition restarts at 0
			// because each pass reads from the start of the file.
			if (playThread == null) {
				playThread = new WavPlayThread();
				// start the playback loop thread
				new Thread(playThread).start();
			}
			playThread.notifyWaitSyn();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stopPlay() {
		if (playing) {
			playing = false;
			paused = false;

			// Only the track is stopped. The worker sees playing as false and leaves its loop, and
			// its finally block calls this method again, which then only clears paused.
			if (audioTrack != null
					&& audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
				try {
					audioTrack.stop();
				} catch (Exception e) {
					handleError(e);
				}
			}
		} else {
			paused = false;
		}

	}

	private class WavPlayThread implements Runnable {

		/**
		 * Monitor for the wait in awaitPlayStart and for the notify from startPlay and release.
		 */
		private byte[] lock = new byte[0];

		private AtomicBoolean exitFlag = new AtomicBoolean(false);

		private void awaitPlayStart() {
			synchronized (lock) {
				try {
					// The wait is skipped when playing is already true, so a notify sent before
					// this check is not needed.
					if (!playing && !isExit()) {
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

		public void notifyWaitSyn() {
			synchronized (lock) {
				lock.notify();
			}
		}

		@Override
		public void run() {
			while (!isExit()) {
				awaitPlayStart();

				// release sets the exit flag before notifying, so that wake-up ends the thread
				// instead of starting playback.
				if (isExit()) {
					return;
				}

				FileInputStream inputStream = null;
				try {
					File file = new File(path);
					if (file.exists()) {
						inputStream = new FileInputStream(file);
					} else {
						// playback is stopped in the finally block
						continue;
					}
					// A duration of zero or less is filled in from the stream size, so the
					// completion check and rangeEnd still have a limit.
					if (duration <= 0) {
						duration = inputStream.available() - WAV_HEADER_SIZE;
						rangeEnd = duration;
					}
					// 播放状态下等待文件有可读数据
					while (playing && inputStream.available() == 0) {
					}
					// 若播放状态为true，才取得track播放
					if (playing) {
						audioTrack = obtainTrack();

						if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
							int bufferSize = 1024;
							byte[] buffer = new byte[bufferSize];

							// 跳过头部
							inputStream.skip(WAV_HEADER_SIZE);
							audioTrack.play();

							while (playing) {
								// 暂停
								if (paused) {
									synchronized (WavPlayer.this) {
										if (playing && !isExit()) {
											audioTrack.pause();
										}
									}
									while (playing && paused) {
									}
									// 当仍在播放状态时，继续播放，否则退出播放
									if (playing) {
										synchronized (WavPlayer.this) {
											if (playing && !isExit()) {
												audioTrack.play();
											}
										}
									} else {
										break;
									}
								}

								// 判断文件是否读取完毕
								int read = inputStream.read(buffer, 0,
										buffer.length);
								// At end of file, completion is reported only when the position is
								// within 2000 bytes of duration. Otherwise the loop goes on
								// reading -1 until playing is cleared.
								if (read == -1) {
									// 当存在误差的读取文件完毕,则停止播放
									if (currentPosition >= (duration - 2000)) {
										notifyCompletion();
										break;
									}
								} else {
									// 进行断点播放
									if (currentPosition >= rangeStart) {
										// 若正在快进状态，判断当前快进的时间点是否在当前播放位置之前，若是则将快进播放设置false；
										if (seeking
												&& currentPosition >= seekPosition) {
											seeking = false;
											seekPosition = 0;
										}

										// Example: after seekTo(16000), chunks starting at 0
										// through 15360 are read but not written, and the chunk at
										// 16384 is the first one written.
										if (!seeking) {
											synchronized (WavPlayer.this) {
												if (playing && !isExit()) {
													audioTrack.write(buffer, 0, read);
												}
											}
										}
									}
									// The position advances for every chunk read, written or not,
									// so chunks skipped before rangeStart or a seek target still
									// count toward rangeEnd.
									currentPosition += read;
									// 当当前播放位置大于设置的断点范围时，结束播放状态
									if (currentPosition >= rangeEnd) {
										// Clearing playing ends the loop after this chunk, and
										// completion is reported right away.
										playing = false;
										notifyCompletion();
									}
								}
							}
						}
					}
				} catch (Exception e) {
					Log.e("WavPlayer", "Wav player handle exception");
					handleError(e);
				} finally {
					// Every pass ends stopped, including a missing file that leaves through
					// continue, so the outer loop returns to waiting for the next startPlay.
					stopPlay();

					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {
							handleError(e);
						}
					}
				}
			}
		}

		public void setExit(boolean flag) {
			exitFlag.set(flag);
		}

	}

}
