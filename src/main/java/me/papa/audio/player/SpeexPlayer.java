/*
 * Plays an Ogg Speex file on a background thread. start() runs decodeLoop, which reads each Ogg
 * page header and its segment table, then reads each segment as one packet. The first packet that
 * passes checkHeader starts the AudioTrack, the next packet is skipped, and each later packet is
 * decoded by NativeBridge into up to 160 PCM samples and written to the track. Pause, seek and
 * stop only set flags, which the loop polls between pages and between segments. The loop releases
 * the track, the stream and the native decoder when it ends.
 */
package me.papa.audio.player;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.io.FileInputStream;
import java.io.IOException;

import me.papa.jni.NativeBridge;
import me.papa.libaudio.AudioLibC;
import me.papa.listener.SpeexPlayListener;
import me.papa.recorder.AudioRecorder;
import me.papa.service.SensorController;
import me.papa.utils.Log;

public class SpeexPlayer {

	private AudioTrack audioTrack;
	private FileInputStream inputStream;
	private long duration;
	/**
	 * currentPart counts finished Ogg pages, and currentSegment indexes the segment inside the
	 * current page. seekPart and seekSegment mark where writing resumes after seekTo.
	 * currentPosition is milliseconds of wall-clock playback, advanced by the time elapsed since
	 * lastTimestamp.
	 */
	private int currentSegment, seekSegment, currentPart, seekPart, currentPosition;
	private long lastTimestamp;

	private long rangeStart;
	private long rangeEnd;

	private boolean paused = false;
	private boolean playing = false;
	private boolean seeking = false;

	private SpeexPlayListener listener;

	private String path;
	private AudioLibC decoder;

	private float leftVolume = 1.0f;
	private float rightVolume = 1.0f;
	/**
	 * Static, so every player instance shares one monitor; it guards the paused and playing reads
	 * and release().
	 */
	private static Object lock = new Object();

	private final String oggId = "OggS";
	@SuppressWarnings("unused")
	private final int oggHeaderSize = 27;
	@SuppressWarnings("unused")
	private final int segmentCountOffset = 26;

	/**
	 * 
	 * @param path
	 *            音频文件路径
	 * @param duration
	 *            音频文件时间
	 * */

	public SpeexPlayer(String path, long duration) {
		this.path = path;
		this.duration = duration;

		decoder = new AudioLibC();
		decoder.init();
	}

	private void startTrack() throws Exception {
		int minBufferSize = AudioTrack.getMinBufferSize(
				AudioRecorder.AUDIO_SAMPLE_RATE_IN_HZ,
				AudioFormat.CHANNEL_OUT_MONO, AudioRecorder.AUDIO_FORMAT);

		// A negative result is one of AudioTrack's error codes, so no track is built from it.
		if (minBufferSize < 0) {
			throw new Exception("Failed to get minimum buffer size: "
					+ Integer.toString(minBufferSize));
		}

		// An existing track is reused. Only the volume below is reapplied on a later call;
		// setVolume just stores the values, and they take effect here.
		if (null == audioTrack) {

			int streamType = SensorController.getInstance().getStream();

			audioTrack = new AudioTrack(streamType,
					AudioRecorder.AUDIO_SAMPLE_RATE_IN_HZ,
					AudioFormat.CHANNEL_OUT_MONO, AudioRecorder.AUDIO_FORMAT,
					minBufferSize, AudioTrack.MODE_STREAM);
		}

		audioTrack.setStereoVolume(leftVolume, rightVolume);
		audioTrack.play();
	}

	private void handleError(Exception e) {
		if (listener != null) {
			listener.onSpeexError(SpeexPlayer.this);
		}

		e.printStackTrace();
	}

	private boolean checkHeader(byte[] bytes, int offset, int size)
			throws Exception {
		boolean headerHandled = false;

		// Only an 80-byte packet whose first eight bytes read "Speex   " counts as the stream
		// header, and only then is the track started.
		if (size == 80 && "Speex   ".equals(new String(bytes, offset, 8))) {
			startTrack();

			headerHandled = true;
		}

		return headerHandled;
	}

	private void decodeLoop() {
		// maximum count on segments
		byte[] header = new byte[2048];
		// maximum size of a segment is 255 bytes
		byte[] buffer = new byte[255 * 256];

		// Counters restart on every run, so a replay begins from page zero and position zero.
		playing = true;
		int packetCount = 0;
		currentPosition = 0;
		currentSegment = 0;
		currentPart = 0;
		lastTimestamp = System.currentTimeMillis();

		try {
			inputStream = new FileInputStream(path);
			while (playing) {
				// check for end of file

				if (inputStream.available() == 0) {
					notifyCompletion();
					break;
				}

				// 若已暂停，则线程阻塞
				if (isPaused()) {
					// Time played up to the pause is added now. While waiting, lastTimestamp keeps
					// moving, so the paused span is not counted.
					currentPosition += (int) (System.currentTimeMillis() - lastTimestamp);
					// Before the header packet no track exists yet; the wait still holds.
					if (audioTrack != null) {
						audioTrack.pause();
					}

					while (playing && isPaused()) {
						Thread.sleep(10);
						lastTimestamp = System.currentTimeMillis();
					}

					if (audioTrack != null) {
						audioTrack.play();
					}
				}

				// start reading the next page

				inputStream.read(header, 0, 27);

				// A page that does not start with "OggS" ends the loop. The return still runs the
				// finally block, so resources are released, but no completion callback fires.
				String headerId = new String(header, 0, 4);
				if (!oggId.equals(headerId)) {
					// die if the next page didn't start here
					inputStream.close();
					Log.e("SpeexPlayer", "missing ogg id!");
					return;
				} else {
					currentSegment = 0;
				}

				// Byte 26 of the 27-byte page header is the segment count, 0 to 255. That many
				// one-byte lengths are then read into header from index 27, which fits the
				// 2048-byte array.
				int segCount = header[26] & 0xFF;
				inputStream.read(header, 27, segCount);

				// loop through each segment in the current page
				while (playing && (currentSegment < segCount)) {
					if (isPaused()) {
						currentPosition += (int) (System
								.currentTimeMillis() - lastTimestamp);
						if (audioTrack != null) {
							audioTrack.pause();
						}

						while (playing && isPaused()) {
							Thread.sleep(10);
							lastTimestamp = System.currentTimeMillis();
						}

						if (audioTrack != null) {
							audioTrack.play();
						}
					}

					// determine the length of the current segment
					int segmentSize;
					segmentSize = header[currentSegment + 27];
					// Masking maps a negative byte to 0..255; for example, -56 becomes 200.
					segmentSize &= 0xFF;

					// provide a warning if the segment cannot be handled
					if (segmentSize == 255) {
						// Under Ogg lacing a length of 255 means the packet continues into the
						// next segment. Here the stream is closed and the loop returns, so only
						// packets shorter than 255 bytes play; the finally block releases the
						// rest.
						inputStream.close();
						Log.e("SpeexPlayer", "sorry, don't handle 255 sizes!");

						return;
					}

					// read the next segment
					inputStream.read(buffer, 0, segmentSize);

					// Until a packet passes checkHeader, packetCount stays 0, so each packet is
					// tested as a header. After that, the packet at count 1 is counted but not
					// decoded, and decoding starts with the one after it.
					if (packetCount == 0 && (!checkHeader(buffer, 0, segmentSize))) {
						packetCount = 0;
					} else {
						if (packetCount > 1) {
							short[] decoded = new short[160];
							// If the returned frame size is zero or less, nothing is written, but
							// packetCount still advances.
							int frameSize = NativeBridge.decodeBySpeex(buffer, decoded, 160);

							// if the song frame was returned correctly
							if (frameSize > 0) {

								// 若正在快进状态，判断当前快进的时间点不再当前部分和字节之前，则说明已经完成了快进工作,快进之前的部分不播放
								if (seeking
										&& (currentPart > seekPart || (currentPart == seekPart && currentSegment >= seekSegment))) {
									seeking = false;
									seekSegment = 0;
									seekPart = 0;
								}

								// Example: after seekTo(3, 5), packets in pages 0 to 2 and in
								// segments 0 to 4 of page 3 are decoded but not written. Writing
								// restarts at page 3, segment 5.
								if (!seeking) {
									// pass it to audio track to be played
									audioTrack.write(decoded, 0, frameSize);
									currentPosition += (int) (System
											.currentTimeMillis() - lastTimestamp);
									lastTimestamp = System.currentTimeMillis();
								}
							}
						}
						packetCount++;
					}

					currentSegment++;
				}

				// A page is counted only after all its segments are read, so a stop partway
				// through a page leaves currentPart at the previous count.
				currentPart++;
				currentPosition += (int) (System.currentTimeMillis() - lastTimestamp);
				lastTimestamp = System.currentTimeMillis();
			}

		} catch (Exception e) {
			handleError(e);
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			// release runs on every exit path, including both early returns. playing is cleared
			// afterwards, so isPlaying stays true until resources are freed.
			release();
			playing = false;
		}
	}

	private void notifyCompletion() {
		if (listener != null) {
			listener.onSpeexCompletion(SpeexPlayer.this);
		}
	}

	private void releaseTrack() {
		if (audioTrack != null) {
			// stop() is called only on an initialized track. release and nulling happen either
			// way, so startTrack builds a new track next time.
			if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
				audioTrack.stop();
			}

			audioTrack.release();
			audioTrack = null;
		}
	}

	private void closeStream() {
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				handleError(e);
			}
		}
	}

	private void closeDecoder() {
		if (decoder != null) {
			try {
				// Throwable is caught so that a native or linkage error while closing cannot
				// escape release().
				NativeBridge.closeSpeex();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	public int getCurrentPart() {
		return currentPart;
	}

	public int getCurrentPosition() {
		return currentPosition;
	}

	/**
	 * 
	 * 已播放部分
	 * */
	public int getCurrentSegment() {
		return currentSegment;
	}

	/**
	 * 
	 * 总长
	 * */
	public long getDuration() {
		return duration;
	}

	public boolean isPaused() {
		synchronized (lock) {
			return paused;
		}
	}

	public boolean isPlaying() {
		synchronized (lock) {
			return playing;
		}
	}

	/**
	 * pause and resume write the flag without the lock; decodeLoop sees the change at its next
	 * page or segment check.
	 */
	public void pause() {
		paused = true;
	}

	/**
	 * Nothing is loaded here; the prepared callback fires at once under the shared lock.
	 */
	public void prepareAsync() {
		synchronized (lock) {
			if (listener != null) {
				listener.onSpeexPrepared(SpeexPlayer.this);
			}
		}
	}

	/* Release resource. */
	public void release() {
		synchronized (lock) {
			releaseTrack();
			closeStream();
			closeDecoder();
		}
	}

	/* Reset audio source. */
	public void reset(String path, long duration) {
		// Only the source and duration change. decodeLoop opens path on each run, so the new file
		// is used by the next start().
		this.path = path;
		this.duration = duration;
		rangeStart = 0;
		rangeEnd = duration;
	}

	public void resume() {
		paused = false;
	}

	public void seekTo(int part, int segment) {
		seeking = true;
		seekPart = part;
		seekSegment = segment;
	}

	public void setPaused(boolean paused) {
		synchronized (lock) {
			this.paused = paused;
		}
	}

	/*
	 * Set playing segment.
	 */
	public void setRange(long rangeStart, long rangeEnd) {
		// rangeStart only moves forward and must stay below duration. rangeEnd must exceed the
		// given start and stay below duration. Example with duration 60000: setRange(5000, 30000)
		// stores both values; a later setRange(2000, 50000) keeps start 5000 and sets end 50000.
		if (rangeStart > this.rangeStart && rangeStart < duration) {
			this.rangeStart = rangeStart;
		}

		if (rangeEnd > rangeStart && rangeEnd < duration) {
			this.rangeEnd = rangeEnd;
		}
	}

	public void setSpeexPlayListener(SpeexPlayListener listener) {
		this.listener = listener;
	}

	public void setVolume(float leftVolume, float rightVolume) {
		this.leftVolume = leftVolume;
		this.rightVolume = rightVolume;
	}

	/**
	 * Each call starts a new thread, and decodeLoop opens the file and the track on that thread.
	 */
	public void start() {
		// start the decoder loop thread
		new Thread() {
			@Override
			public void run() {
				decodeLoop();
			}
		}.start();
	}

	/* Stop the decoder loop; it releases its resources when it ends. */
	public void stop() {

		playing = false;
	}

}
