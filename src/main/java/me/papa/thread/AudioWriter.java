package me.papa.thread;

import me.papa.listener.AudioProcessListener;
import me.papa.listener.OnAudioPlayerListener;
import me.papa.utils.AudioHelper;

/**
 * runnable.AudioWriter under the calls AudioPlayer makes: play state, data-full check and write.
 */
public class AudioWriter extends me.papa.runnable.AudioWriter {

	public void play() {
		resume();
	}

	public void setPlayState(AudioHelper.State state) {
		if (state == AudioHelper.State.Playing) {
			resume();
		} else if (state == AudioHelper.State.Paused) {
			pause();
		} else if (state == AudioHelper.State.Stopped) {
			stop();
		}
	}

	public boolean isDataFull() {
		return isBufferFull();
	}

	public void write(byte[] data, int length) {
		putData(data, length);
	}

	/**
	 * The player hears of the pauses of the track.
	 */
	public void setListener(final OnAudioPlayerListener listener) {
		setListener(listener == null ? null : new AudioProcessListener() {
			@Override
			public void onProgress(int progress) {
			}

			@Override
			public void onStartPlay() {
			}

			@Override
			public void onStopPlay() {
			}

			@Override
			public void onPausePlay() {
				listener.onPlayPaused();
			}

			@Override
			public void onCompletePlay() {
			}
		});
	}
}
