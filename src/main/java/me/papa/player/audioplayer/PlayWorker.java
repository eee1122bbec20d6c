/*
 * Runs one playback per start signal on its own thread, sharing state with WavPlayer through the
 * player's fields: playing, paused, seeking, seekPosition, currentPosition and the range bounds.
 * startPlay and quit wake the thread through lock. awaitStart consumes the start flag, so each
 * startPlay call yields at most one play pass.
 */
package me.papa.player.audioplayer;

import android.media.AudioTrack;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * The play thread of a WavPlayer: each startPlay plays the PCM of the player's file from
 * rangeStart to rangeEnd through its track, honouring pause and seek, until quit.
 */
class PlayWorker implements Runnable {

	private final WavPlayer player;
	private final Object lock = new Object();
	private volatile boolean quit;
	private volatile boolean started;

	PlayWorker(WavPlayer player) {
		this.player = player;
	}

	public void startPlay() {
		synchronized (lock) {
			started = true;
			lock.notify();
		}
	}

	public void quit() {
		synchronized (lock) {
			quit = true;
			lock.notify();
		}
	}

	private void awaitStart() throws InterruptedException {
		synchronized (lock) {
			while (!started && !quit) {
				lock.wait();
			}
			// Cleared so that the next pass waits for a fresh startPlay instead of looping
			// straight into another play.
			started = false;
		}
	}

	@Override
	public void run() {
		while (!quit) {
			try {
				awaitStart();
			} catch (InterruptedException e) {
				return;
			}
			if (quit) {
				return;
			}
			play();
		}
	}

	private void play() {
		FileInputStream in = null;
		AudioTrack track = null;
		try {
			in = new FileInputStream(player.filePath);
			// skip the 44-byte WAV header
			in.skip(44);
			track = player.getAudioTrack();
			if (track.getState() != AudioTrack.STATE_INITIALIZED) {
				return;
			}
			track.play();
			byte[] buffer = new byte[1024];
			while (player.playing && !quit) {
				// Pause is polled every 10 ms while the track is paused. The track resumes only if
				// the player is still playing and no quit has come.
				if (player.paused) {
					track.pause();
					while (player.playing && player.paused && !quit) {
						Thread.sleep(10);
					}
					if (!player.playing || quit) {
						break;
					}
					track.play();
				}
				int read = in.read(buffer, 0, buffer.length);
				if (read == -1) {
					player.resetPlaying();
					player.notifyCompletion();
					break;
				}
				// Bytes before rangeStart, and during a seek those before seekPosition, are read
				// but not written, so they advance currentPosition without sound. For example,
				// with currentPosition starting at 0 and rangeStart 4096, the reads at 0, 1024,
				// 2048 and 3072 are dropped and the one at 4096 is played.
				if (player.currentPosition >= player.rangeStart) {
					if (player.seeking && player.currentPosition >= player.seekPosition) {
						player.finishSeek();
						player.resetSeekPosition();
					}
					if (!player.seeking) {
						track.write(buffer, 0, read);
					}
				}
				player.currentPosition += read;
				if (player.currentPosition >= player.rangeEnd) {
					player.resetPlaying();
					player.notifyCompletion();
				}
			}
		} catch (Exception e) {
			player.reportError(e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (track != null && track.getState() == AudioTrack.STATE_INITIALIZED) {
				try {
					track.stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
