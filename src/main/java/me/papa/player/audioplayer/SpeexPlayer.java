package me.papa.player.audioplayer;

public class SpeexPlayer {
	/**
	 * Static, so every SpeexPlayer instance shares one lock. Only the playing and paused flags are
	 * guarded by it.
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
			boolean bool = this.paused;
			return bool;
		}
	}

	public boolean isPlaying() {
		synchronized (lock) {
			boolean bool = this.playing;
			return bool;
		}
	}

	public void setOnCompletionListener(
			OnSpeexCompletionListener paramOnCompletionListener) {
		this.completionListener = paramOnCompletionListener;
	}

	public void setOnErrorListener(
			onSpeexErrorListener paramOnErrorListener) {
		this.errorListener = paramOnErrorListener;
	}

	public void setOnPreparedListener(
			OnSpeexPreparedListener paramOnPreparedListener) {
		this.preparedListener = paramOnPreparedListener;
	}

	public void setPaused(boolean paramBoolean) {
		synchronized (lock) {
			this.paused = paramBoolean;
			return;
		}
	}

	/**
	 * Declares no methods, so implementers have nothing to define.
	 */
	public abstract interface OnSpeexCompletionListener {
	}

	/**
	 * Declares no methods, so implementers have nothing to define.
	 */
	public abstract interface OnSpeexPreparedListener {
	}

	/**
	 * Declares no methods, so implementers have nothing to define.
	 */
	public abstract interface onSpeexErrorListener {
	}
}
