/*
 * Plays a recording mixed with a background track. play() starts a worker thread that runs run(),
 * which in turn starts an AudioWriter thread. The worker reads the recording and the background in
 * matching chunks after their 44-byte headers, merges them with PaPaAudioFilter at
 * backgroundMusicVolume, and writes the result to the writer. The volatile state is written by
 * callers and read by the worker, so stop(), pause() and resume() act on a running loop. The
 * background comes from a bundled filter asset or a music file, whichever setter ran last.
 */
package me.papa.player.audioplayer;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import me.papa.AppContext;
import me.papa.filter.PaPaAudioFilter;
import me.papa.listener.OnAudioPlayerListener;
import me.papa.utils.AudioHelper;
import me.papa.thread.AudioWriter;
import me.papa.utils.SaveReport;
import me.papa.utils.SendReport;

public class AudioPlayer implements Runnable {
	private AudioWriter audioWriter;
	private float backgroundMusicVolume;
	private int currentPosition;
	private boolean filtering;
	private int filterOffset;
	private String filterName;
	private long fileLength;
	private OnAudioPlayerListener listener;
	private String musicPath;
	private String recordPath;
	private boolean restart;
	private volatile AudioHelper.State state;

	/**
	 * fileLength stays 0 when the path is empty or the file is missing, which makes getMax()
	 * return 0.
	 */
	public AudioPlayer(String recordPath, float backgroundMusicVolume) {
		this.state = AudioHelper.State.Stopped;
		this.restart = true;
		this.filtering = false;
		this.recordPath = recordPath;
		this.backgroundMusicVolume = backgroundMusicVolume;
		if (!TextUtils.isEmpty(recordPath)) {
			File file = new File(recordPath);
			if (file.exists()) {
				this.fileLength = file.length();
			}
		}
		return;
	}

	/**
	 * 通知播放器准备就绪
	 */
	private void notifyPrepared() {
		if (this.listener != null) {
			listener.onPlayPrepared();
		}
	}

	/**
	 * 开始播放
	 */
	public final void play() {
		// When playback is already running, play() only sets restart. The current pass ends at the
		// end of the recording, and run() then starts again from position 0.
		if (isStopped()) {
			new Thread(this).start();
		} else {
			state = AudioHelper.State.Playing;
			restart = true;
			notifyPrepared();
		}
	}

	/**
	 * 暂停播放
	 */
	public final void pause() {
		this.state = AudioHelper.State.Paused;
		if (this.audioWriter != null)
			this.audioWriter.pause();
	}

	/**
	 * 继续播放
	 */
	public final void resume() {
		this.state = AudioHelper.State.Playing;
		// Clearing restart cancels a restart that play() requested during this run.
		this.restart = false;
		if (this.audioWriter != null)
			this.audioWriter.play();
		notifyPrepared();
	}

	/**
	 * 停止播放
	 */
	public final void stop() {
		this.state = AudioHelper.State.Stopped;
		if (this.audioWriter != null)
			this.audioWriter.setPlayState(AudioHelper.State.Stopped);
	}

	/**
	 * 释放播放
	 */
	public final void release() {
		this.state = AudioHelper.State.Stopped;
		if (this.audioWriter != null)
			this.audioWriter.release();
	}

	public float getBackgroundMusicVolume() {
		return this.backgroundMusicVolume;
	}

	/**
	 * 获取当前播放的位置
	 */
	public int getCurrentPosition() {
		return this.currentPosition;
	}

	/**
	 * 获得播放的最大位置
	 */
	public int getMax() {
		// The result is the length minus the 44-byte header, in bytes. A 1044-byte file gives
		// 1000, and a file of 44 bytes or less gives 0.
		long max = this.fileLength > 44L ? this.fileLength - 44L : 0L;
		return (int) max;
	}

	/**
	 * 播放是否已经停止
	 */
	public boolean isStopped() {
		return this.state == AudioHelper.State.Stopped;
	}

	@Override
	public void run() {
		BufferedInputStream fileInputStream = null;
		RandomAccessFile fileReader = null;
		this.state = AudioHelper.State.Playing;
		this.audioWriter = new AudioWriter();
		this.audioWriter.setPlayState(AudioHelper.State.Playing);
		this.audioWriter.setListener(this.listener);
		new Thread(this.audioWriter).start();
		try {
			// restart 为 true 时从头开始播放
			while (restart) {
				currentPosition = 0;
				byte[] byteBuffer = new byte[1024];
				byte[] filterByteBuffer = new byte[1024];
				// restart is cleared up front so that a pass plays once unless play() sets it
				// again in the meantime. Both files are reopened for each pass.
				restart = false;
				if (fileReader != null)
					fileReader.close();
				if (fileInputStream != null)
					fileInputStream.close();
				fileReader = new RandomAccessFile(recordPath, "rw");
				if (TextUtils.isEmpty(musicPath)) {
					fileInputStream = new BufferedInputStream(
							AppContext.getContext().getAssets().open("filters/audio_filters/"
									+ filterName + ".wav"));
				} else {
					fileInputStream = new BufferedInputStream(new FileInputStream(musicPath));
				}

				if (listener != null) {
					listener.onPlayPrepared();
				}

				// available() is taken before the header is skipped and is used as the mark limit.
				// This lets reset() rewind to the first sample after the header, however far the
				// stream has been read.
				int fileInputStreamAvailable = fileInputStream.available();
				fileReader.seek(44L);
				fileInputStream.skip(44L);
				fileInputStream.mark(fileInputStreamAvailable);
				// 播放直到停止或读到文件末尾
				while (!isStopped()) {
					// Spins without reading while the writer's buffer is full, but still leaves
					// the loop on stop.
					if (this.audioWriter.isDataFull())
						continue;
					int len = fileReader.read(byteBuffer, 0, byteBuffer.length);
					if (len == -1) {
						break;
					}
					int tempLen = fileInputStream.read(filterByteBuffer, 0, len);
					// A background shorter than the recording loops. With len 1024 and 300 bytes
					// left, reset() rewinds and the missing 724 bytes come from the start of the
					// background. End of stream (-1) counts as 0.
					if (tempLen != len) {
						if (tempLen < 0)
							tempLen = 0;
						fileInputStream.reset();
						fileInputStream.read(filterByteBuffer, tempLen, len - tempLen);
					}

					if (this.filtering && this.currentPosition >= this.filterOffset) {
						this.filtering = false;
						this.filterOffset = 0;
					}
					if (!this.filtering) {
						// The merged array replaces byteBuffer and is used for the next read.
						byteBuffer = PaPaAudioFilter.mergeBuffer(byteBuffer, filterByteBuffer, len,
								this.backgroundMusicVolume);
						this.audioWriter.write(byteBuffer, len);
					}
					this.currentPosition += len;
					if (this.listener != null) {
						// Reports the byte position after every chunk through onPlayError.
						this.listener.onPlayError(this.currentPosition);
					}
				}
			}
		} catch (Throwable throwable) {
			SendReport.audioLogReport(throwable);
			SaveReport.crashLog(throwable);
			throwable.printStackTrace();
		} finally {
			// Runs both on a normal end and on any Throwable. The state becomes Stopped, so the
			// next play() starts a new thread, and onPlayStopped fires.
			stop();
			if (fileReader != null)
				try {
					fileReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (fileInputStream != null)
				try {
					fileInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (this.listener != null)
				this.listener.onPlayStopped();
		}
	}

	public void setBackgroundMusicVolume(float backgroundMusicVolume) {
		this.backgroundMusicVolume = backgroundMusicVolume;
	}

	public void setFilterName(String filterName) {
		// musicPath and filterName exclude each other. A change takes effect the next time a pass
		// opens the streams.
		this.musicPath = null;
		this.filterName = filterName;
	}

	public void setListener(OnAudioPlayerListener listener) {
		this.listener = listener;
	}

	public void setMusicPath(String musicPath) {
		this.filterName = null;
		this.musicPath = musicPath;
	}

	/**
	 * 设置播放的路径
	 */
	public void setRecordPath(String path) {
		this.recordPath = path;
		File file = TextUtils.isEmpty(path) ? null : new File(path);
		this.fileLength = file != null && file.exists() ? file.length() : 0L;
	}
}
