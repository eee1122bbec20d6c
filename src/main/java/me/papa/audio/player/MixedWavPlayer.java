/*
 * Callers change volatile flags (playing, paused, stopped, seeking, seekPosition) that a
 * PlayThread polls between 1024-byte chunks; startPlay runs that thread on a new thread. The
 * thread walks the segments in order (first files, the voice at audioPath, then end files), skips
 * each 44-byte header, mixes the background into the voice segment only, and writes to one
 * AudioTrack that is kept across plays until release. prepareAsync works out the duration on the
 * calling thread before it reports prepared. Completion and error callbacks come from the play
 * thread.
 */
package me.papa.audio.player;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import me.papa.AppContext;
import me.papa.filter.PaPaAudioFilter;
import me.papa.listener.AudioProcessListener;
import me.papa.recorder.AudioRecorder;
import me.papa.service.SensorController;
import me.papa.utils.FileUtils;
import me.papa.utils.SaveReport;
import me.papa.utils.SendReport;

/**
 * Preview of a recording as it will be published: the recorded WAV mixed with the background (a
 * chosen music WAV, or the filter's own track from the assets), looped under the voice at the
 * background volume, with the files appended before and after it played as they are. Duration
 * and positions count PCM bytes, as in WavPlayer.
 */
public class MixedWavPlayer {

	public interface MixedWavPlayerListener {
		public void onMixedWavCompleted(MixedWavPlayer player);

		public void onMixedWavError(MixedWavPlayer player);

		public void onMixedWavPrepared(MixedWavPlayer player);
	}

	public static final int WAV_HEADER_SIZE = 44;
	private static final String FILTER_ASSET_FOLDER = "filters/audio_filters/";

	private String audioPath;
	private String musicPath;
	private String filterName;
	private float backgroundVolume;
	private final List<String> firstFiles = new ArrayList<String>();
	private final List<String> endFiles = new ArrayList<String>();

	private AudioProcessListener processListener;
	private MixedWavPlayerListener listener;

	private AudioTrack audioTrack;
	private PlayThread playThread;

	private volatile boolean playing;
	private volatile boolean paused;
	/**
	 * Starts true so isStopped holds before the first startPlay.
	 */
	private volatile boolean stopped = true;
	/**
	 * While set, the play thread still reads and counts chunks but doesn't write them to the
	 * track, until it reaches the chunk that contains seekPosition; a position at or behind the
	 * current one ends the seek on the next chunk, because currentPosition only grows.
	 */
	private volatile boolean seeking;
	private volatile int seekPosition;
	private volatile int currentPosition;
	/**
	 * Set only by prepareAsync, so it stays 0 until that is called.
	 */
	private int duration;

	public MixedWavPlayer(String audioPath, float backgroundVolume, AudioProcessListener processListener) {
		this.audioPath = audioPath;
		this.backgroundVolume = backgroundVolume;
		this.processListener = processListener;
	}

	public void setMixedWavPlayerListener(MixedWavPlayerListener listener) {
		this.listener = listener;
	}

	/**
	 * Stops first, so the running thread is flagged before the path changes; the appended files
	 * and the background choice are kept.
	 */
	public void reset(String audioPath, float backgroundVolume) {
		stopPlay();
		this.audioPath = audioPath;
		this.backgroundVolume = backgroundVolume;
		currentPosition = 0;
	}

	public void setAudioPath(String audioPath) {
		this.audioPath = audioPath;
	}

	public void setBackgroundMusicVolume(float volume) {
		this.backgroundVolume = volume;
	}

	/**
	 * The filter's track replaces the chosen music, and the other way round.
	 */
	public void setFilterName(String filterName) {
		this.musicPath = null;
		this.filterName = filterName;
	}

	public void setMusicPath(String musicPath) {
		this.filterName = null;
		this.musicPath = musicPath;
	}

	public void appendToFirst(String path) {
		if (!TextUtils.isEmpty(path)) {
			firstFiles.add(path);
		}
	}

	public void appendToEnd(String path) {
		if (!TextUtils.isEmpty(path)) {
			endFiles.add(path);
		}
	}

	public void clearAppendFile() {
		firstFiles.clear();
		endFiles.clear();
	}

	/**
	 * Works out the duration of all parts and reports the player prepared.
	 */
	public void prepareAsync() {
		// Example: one first file of 1044 bytes and a voice of 32044 bytes give 1000 + 32000 =
		// 33000 PCM bytes.
		int total = 0;
		for (String path : segments()) {
			total += pcmLength(path);
		}
		duration = total;
		if (listener != null) {
			listener.onMixedWavPrepared(this);
		}
	}

	/**
	 * An earlier thread is only flagged to exit, not waited for.
	 */
	public synchronized void startPlay() {
		endThread();
		playing = true;
		paused = false;
		stopped = false;
		currentPosition = 0;
		playThread = new PlayThread();
		new Thread(playThread, "MixedWavPlayer").start();
	}

	/**
	 * The thread notices this at its next chunk, pauses the track and sleeps in 10 ms steps until
	 * it is resumed or stopped.
	 */
	public void pausePlay() {
		paused = true;
	}

	public void resumePlay() {
		paused = false;
	}

	public synchronized void stopPlay() {
		playing = false;
		paused = false;
		stopped = true;
		endThread();
	}

	public synchronized void release() {
		stopPlay();
		if (audioTrack != null) {
			if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
				audioTrack.release();
			}
			audioTrack = null;
		}
	}

	public void seekTo(int position) {
		seekPosition = position;
		seeking = true;
	}

	/**
	 * Has no effect before the first play builds the track, and obtainTrack sets a new track back
	 * to full volume.
	 */
	public void setVolume(float leftVolume, float rightVolume) {
		if (audioTrack != null) {
			audioTrack.setStereoVolume(leftVolume, rightVolume);
		}
	}

	public int getCurrentPosition() {
		return currentPosition;
	}

	public int getDuration() {
		return duration;
	}

	public boolean isPlaying() {
		return playing && !paused;
	}

	public boolean isPaused() {
		return playing && paused;
	}

	public boolean isStopped() {
		return stopped;
	}

	private void endThread() {
		if (playThread != null) {
			playThread.exit = true;
			playThread = null;
		}
	}

	/**
	 * An empty audioPath leaves out the voice segment, and with it the background.
	 */
	private List<String> segments() {
		List<String> paths = new ArrayList<String>(firstFiles);
		if (!TextUtils.isEmpty(audioPath)) {
			paths.add(audioPath);
		}
		paths.addAll(endFiles);
		return paths;
	}

	/**
	 * Example: 32044 bytes give 32000; a missing file or one of 44 bytes or fewer counts as 0.
	 */
	private static int pcmLength(String path) {
		File file = new File(path);
		return file.length() > WAV_HEADER_SIZE ? (int) (file.length() - WAV_HEADER_SIZE) : 0;
	}

	/**
	 * Mono, at the recorder's sample rate and format, on the stream SensorController picks, with
	 * the minimum buffer size; it is built once and reused by later plays.
	 */
	private synchronized AudioTrack obtainTrack() {
		if (audioTrack == null) {
			int minBufferSize = AudioTrack.getMinBufferSize(AudioRecorder.AUDIO_SAMPLE_RATE_IN_HZ,
					AudioFormat.CHANNEL_OUT_MONO, AudioRecorder.AUDIO_FORMAT);
			audioTrack = new AudioTrack(SensorController.getInstance().getStream(),
					AudioRecorder.AUDIO_SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_OUT_MONO,
					AudioRecorder.AUDIO_FORMAT, minBufferSize, AudioTrack.MODE_STREAM);
			audioTrack.setStereoVolume(1.0f, 1.0f);
		}
		return audioTrack;
	}

	/**
	 * The background under the voice, positioned after its header; null when there is none.
	 */
	private InputStream openBackground() throws IOException {
		InputStream in = null;
		// A music path wins over a filter; the setters clear each other, so normally only one is
		// set. This is called again each time the background runs out, which is how it loops.
		if (!TextUtils.isEmpty(musicPath)) {
			in = new FileInputStream(musicPath);
		} else if (!TextUtils.isEmpty(filterName) && PaPaAudioFilter.isAddBackGroundMusic(filterName)) {
			in = AppContext.getContext().getAssets().open(FILTER_ASSET_FOLDER + filterName + ".wav");
		}
		if (in != null) {
			in = new BufferedInputStream(in);
			in.skip(WAV_HEADER_SIZE);
		}
		return in;
	}

	private class PlayThread implements Runnable {
		volatile boolean exit;

		@Override
		public void run() {
			InputStream voice = null;
			InputStream background = null;
			AudioTrack track = null;
			boolean completed = false;
			try {
				track = obtainTrack();
				if (track.getState() != AudioTrack.STATE_INITIALIZED) {
					throw new IllegalStateException("audio track not initialized");
				}
				track.play();
				byte[] buffer = new byte[1024];
				byte[] mix = new byte[buffer.length];
				// Taken once at thread start, so the segment that gets the background is fixed for
				// this run.
				String voicePath = audioPath;
				for (String path : segments()) {
					voice = new BufferedInputStream(new FileInputStream(path));
					voice.skip(WAV_HEADER_SIZE);
					background = path.equals(voicePath) ? openBackground() : null;
					int read;
					// exit and playing are checked before each read, so a stop takes effect within
					// one chunk.
					while (!exit && playing && (read = voice.read(buffer, 0, buffer.length)) != -1) {
						if (paused) {
							track.pause();
							while (!exit && playing && paused) {
								Thread.sleep(10);
							}
							if (exit || !playing) {
								break;
							}
							track.play();
						}
						if (background != null) {
							int got = readFully(background, mix, read);
							// Example: 1024 bytes of voice with 300 bytes of background left: got
							// is 300, the background reopens, and the other 724 bytes are read
							// into mix from offset 300.
							if (got < read) {
								// the background loops under the voice
								background.close();
								background = openBackground();
								readFully(background, mix, read - got, got);
							}
							PaPaAudioFilter.mergeBuffer(buffer, mix, read, backgroundVolume);
						}
						if (seeking && currentPosition + read > seekPosition) {
							seeking = false;
						}
						if (!seeking) {
							track.write(buffer, 0, read);
						}
						// A thread flagged to exit doesn't move the position, so it can't disturb
						// the 0 a new startPlay has just set.
						if (!exit) {
							currentPosition += read;
						}
					}
					FileUtils.closeSilently(voice);
					FileUtils.closeSilently(background);
					voice = null;
					background = null;
					if (exit || !playing) {
						break;
					}
				}
				// True only when every segment was read to its end without a stop or exit.
				completed = !exit && playing;
			} catch (Throwable e) {
				SendReport.audioLogReport(e);
				SaveReport.crashLog(e);
				e.printStackTrace();
				// A thread that was superseded or stopped only logs the error; only the current
				// one marks the player stopped and tells the listener.
				if (!exit) {
					playing = false;
					stopped = true;
					if (listener != null) {
						listener.onMixedWavError(MixedWavPlayer.this);
					}
				}
			} finally {
				FileUtils.closeSilently(voice);
				FileUtils.closeSilently(background);
				synchronized (MixedWavPlayer.this) {
					// Stops the shared track only while this thread is still current or no newer
					// one has started, so a newer thread's playback isn't cut; a track that
					// release has already freed is no longer initialized and is skipped.
					if (track != null && (playThread == this || playThread == null)
							&& track.getState() == AudioTrack.STATE_INITIALIZED) {
						try {
							track.stop();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			// Runs after the track has been stopped; processListener is told before listener.
			if (completed) {
				playing = false;
				stopped = true;
				if (processListener != null) {
					processListener.onCompletePlay();
				}
				if (listener != null) {
					listener.onMixedWavCompleted(MixedWavPlayer.this);
				}
			}
		}

		private int readFully(InputStream in, byte[] buffer, int length) throws IOException {
			return readFully(in, buffer, length, 0);
		}

		/**
		 * Reads into buffer from offset until length bytes arrive or the stream ends; the count is
		 * short only at the end of the stream.
		 */
		private int readFully(InputStream in, byte[] buffer, int length, int offset) throws IOException {
			int total = 0;
			while (total < length) {
				int n = in.read(buffer, offset + total, length - total);
				if (n <= 0) {
					break;
				}
				total += n;
			}
			return total;
		}
	}
}
