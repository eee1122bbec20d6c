/*
 * Plays a WAV file's PCM data through a lazily built mono AudioTrack whose sample rate and
 * encoding come from AudioRecorder's static settings. The public methods mostly set shared fields
 * (playing, paused, seeking, positions, range) that the package-private PlayWorker reads, since it
 * is given this instance and runs on its own thread. start2 creates that worker once and release
 * quits it. The constructor calls setDataSource, so duration and the range are set before any
 * playback.
 */
package me.papa.player.audioplayer;

import android.media.AudioFormat;
import android.media.AudioTrack;

import me.papa.AppContext;
import me.papa.recorder.audiorecorder.AudioRecorder;
import me.papa.service.SensorService;
import me.papa.utils.SaveReport;
import me.papa.utils.SendReport;

public class WavPlayer {

	String filePath;
	AudioTrack audioTrack;
	private PlayWorker worker;
	
	private OnWavPreparedListener preparedListener;
	OnWavCompletionListener completionListener;
	private onWavErrorListener errorListener;
	
	
	
	boolean paused = false;
	boolean playing = false;
	int currentPosition;
	int duration;
	
	boolean seeking = false;
	int seekPosition;
	
	long rangeStart;
	long rangeEnd;
	
	public WavPlayer(String filePath, long fileSize) {
		super();
		setDataSource(filePath, fileSize);
	}
	
	void reportError(Exception e) {
		if (errorListener != null) {
			errorListener.onError();
		}
		
		SendReport.audioLogReport(e);
		SaveReport.crashLog(e);
		e.printStackTrace();
	}
	
	/**
	 * Synchronized, so the worker and a caller cannot build two tracks at once. The buffer is the
	 * platform minimum for the recorder's rate and format, and a track dropped by release is
	 * rebuilt on the next call.
	 */
	final synchronized AudioTrack getAudioTrack() {
		if (audioTrack == null) {
			int bufferSizeInBytes = AudioTrack.getMinBufferSize(AudioRecorder.getAUDIO_SAMPLE_RATE_IN_HZ(), 
					AudioFormat.CHANNEL_OUT_MONO, AudioRecorder.audioFormat);
			audioTrack = new AudioTrack(SensorService.getInstance(AppContext.getContext()).getStreamType(), 
					AudioRecorder.getAUDIO_SAMPLE_RATE_IN_HZ(), AudioFormat.CHANNEL_OUT_MONO, AudioRecorder.audioFormat, bufferSizeInBytes, 
					AudioTrack.MODE_STREAM);		
			audioTrack.setStereoVolume(1.0f, 1.0f);	
		}
		return audioTrack;
	}
	
	// Used by the play worker thread
	void notifyCompletion() {
		if (completionListener != null) {
			completionListener.onCompletion();
		}
	}
	
	void finishSeek() {
		seeking = false;
	}
	
	void resetSeekPosition() {
		seekPosition = 0;
	}
	
	void resetPlaying() {
		playing = false;
	}
	
	/**
	 * Does no loading of its own; it only calls the prepared listener synchronously, so a listener
	 * set after this call is never notified.
	 */
	public final void prepare() {
		if (preparedListener != null) {
			preparedListener.onPrepared(this);
		}
	}
	
	public final void setVolume(float leftVolume, float rightVolume) {
		if (audioTrack != null) {
			audioTrack.setStereoVolume(leftVolume, rightVolume);
		}
	}
	
	public final void seek(int msec) {
		seeking = true;
		seekPosition = msec;
	}
	
	/**
	 * Each bound is stored only if it passes its own check, and both checks require a value
	 * strictly below duration. With duration 1000 and start 0, setRange(200, 800) stores 200 and
	 * 800; a later setRange(100, 900) keeps the start at 200, since 100 is not above it, and sets
	 * the end to 900.
	 */
	public final void setRange(long begin, long end) {
		if (begin > rangeStart && begin < duration) rangeStart = begin;
		if (end > begin && end < duration) rangeEnd = end;
	}
	
	/**
	 * The second argument is the file size passed to the constructor, so 32044 gives a duration of
	 * 32000. The range is reset to cover all of it.
	 */
	public final void setDataSource(String filePath, long duration) {
		this.filePath = filePath;
		// skip the 44-byte WAV header
		this.duration = (int)(duration - 44);
		this.rangeStart = 0;
		this.rangeEnd = this.duration;
	}
	
	/**
	 * Clears pause and sets the position back to 0 on every call. Only the first call, or the
	 * first after release, starts a new worker thread.
	 */
	public final void start2() {
		try {
			playing = true;
			paused = false;
			currentPosition = 0;
			
			if (worker == null) {
				worker = new PlayWorker(this);
				new Thread(worker).start();
			}
			worker.startPlay();
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	
	public final void pause() {
		paused = true;
	}
	
	public final void resume() {
		paused = false;		
	}
	
	public final void stop() {
		paused = false;
		playing = false;
		if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
			try {
				audioTrack.stop();
			} catch (Exception e) {
				reportError(e);
			}
		}
	}	
	
	/**
	 * The track is released only if it is initialized, but the field is cleared either way, so
	 * getAudioTrack builds a fresh track next time.
	 */
	public final synchronized void release() {
		paused = false;
		playing = false;
		
		if (worker != null) {
			worker.quit();
			worker = null;
		}
		
		if (audioTrack != null) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
				audioTrack.release();
			}
			audioTrack = null;
		}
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
	
	public void setDuration(long playerDuration) {
		this.duration = (int)(playerDuration - 44);
	}
	
	public void setOnCompletionListener(OnWavCompletionListener completionListener) {
		this.completionListener = completionListener;
	}
	
	public void setOnErrorListener(onWavErrorListener errorListener) {
		this.errorListener = errorListener;
	}
	
	public void setOnPreparedListener(OnWavPreparedListener preparedListener) {
		this.preparedListener = preparedListener;
	}

	public interface OnWavCompletionListener {
		void onCompletion();
	}

	public interface OnWavPreparedListener {
		void onPrepared(WavPlayer player);
	}

	public interface onWavErrorListener {
		void onError();
	}
}
