/*
 * Keeps playback counters and listener references for a Speex player. The paused and playing flags
 * are read and written only while holding a lock.
 */
package me.papa.player.audioplayer;

public class SpeexPlayer {
	/**
	 * The lock is static, so every SpeexPlayer instance shares it, and flag access on one player
	 * can wait on another.
	 */
	private static Object lock = new Object();
	private OnSpeexCompletionListener completionListener;
	private onSpeexErrorListener errorListener;
	private OnSpeexPreparedListener preparedListener;
	private int currentSegment;
	private int currentPart;
	private int currentPosition;
	private int duration;
	private boolean playing;
	private boolean paused;

	public int getCurrentPart() {
		return this.currentPart;
	}

	public int getCurrentPosition() {
		return this.currentPosition;
	}

	public int getCurrentSegment() {
		return this.currentSegment;
	}

	public int getDuration() {
		return this.duration;
	}

	public boolean isPaused() {
		synchronized (lock) {
			return this.paused;
		}
	}

	public boolean isPlaying() {
		synchronized (lock) {
			return this.playing;
		}
	}

	public void setOnCompletionListener(
			OnSpeexCompletionListener completionListener) {
		this.completionListener = completionListener;
	}

	public void setOnErrorListener(
			onSpeexErrorListener errorListener) {
		this.errorListener = errorListener;
	}

	public void setOnPreparedListener(
			OnSpeexPreparedListener preparedListener) {
		this.preparedListener = preparedListener;
	}

	public void setPaused(boolean paused) {
		synchronized (lock) {
			this.paused = paused;
			return;
		}
	}

	/**
	 * The three listener interfaces declare no methods.
	 */
	public abstract interface OnSpeexCompletionListener {
	}

	public abstract interface OnSpeexPreparedListener {
	}

	public abstract interface onSpeexErrorListener {
	}
}
