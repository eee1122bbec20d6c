package me.papa.player.audioplayer;

public class SpeexPlayer {
	/**
	 * Static, so every SpeexPlayer instance shares one lock. Only the playing and paused flags are
	 * guarded by it.
	 */
	private static Object lock = new Object();
	private SpeexPlayer$OnSpeexCompletionListener completionListener;
	private SpeexPlayer$onSpeexErrorListener errorListener;
	private SpeexPlayer$OnSpeexPreparedListener preparedListener;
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
			SpeexPlayer$OnSpeexCompletionListener paramOnCompletionListener) {
		this.completionListener = paramOnCompletionListener;
	}

	public void setOnErrorListener(
			SpeexPlayer$onSpeexErrorListener paramOnErrorListener) {
		this.errorListener = paramOnErrorListener;
	}

	public void setOnPreparedListener(
			SpeexPlayer$OnSpeexPreparedListener paramOnPreparedListener) {
		this.preparedListener = paramOnPreparedListener;
	}

	public void setPaused(boolean paramBoolean) {
		synchronized (lock) {
			this.paused = paramBoolean;
			return;
		}
	}
}
