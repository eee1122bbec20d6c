package me.papa.audio.player;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.File;
import java.io.RandomAccessFile;

import me.papa.AppContext;
import me.papa.audio.utils.AudioUtil;
import me.papa.utils.FileUtils;

/**
 * Plays the short beep between two posts of a play list, then hands on to the completion listener
 * (also when the beep can't be played, so the list goes on). The beep is a 16 kHz WAV tone written
 * once to the cache folder.
 */
public class BeepPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private static final int SAMPLE_RATE = 16000;
	private static final int BEEP_MILLIS = 150;
	private static final int BEEP_HZ = 880;

	private static BeepPlayer instance;

	private MediaPlayer player;
	private MediaPlayer.OnCompletionListener completionListener;

	private BeepPlayer() {
	}

	public static synchronized BeepPlayer getInstance() {
		if (instance == null) {
			instance = new BeepPlayer();
		}
		return instance;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener completionListener) {
		this.completionListener = completionListener;
	}

	public synchronized void playEffect() {
		release();
		try {
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
			player.setDataSource(getBeepFile().getPath());
			player.prepare();
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
			onCompletion(player);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		release();
		if (completionListener != null) {
			completionListener.onCompletion(mp);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		onCompletion(mp);
		return true;
	}

	private synchronized void release() {
		if (player != null) {
			try {
				player.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			player = null;
		}
	}

	private File getBeepFile() throws Exception {
		File file = new File(AppContext.getContext().getCacheDir(), "beep.wav");
		if (!file.exists() || file.length() <= 44) {
			RandomAccessFile out = new RandomAccessFile(file, "rw");
			try {
				out.setLength(0);
				AudioUtil.writeWaveHeader(out);
				int samples = SAMPLE_RATE * BEEP_MILLIS / 1000;
				byte[] pcm = new byte[samples * 2];
				for (int i = 0; i < samples; i++) {
					// faded in and out over the first and last tenth, so the tone doesn't click
					double envelope = Math.min(1.0, Math.min(i, samples - i) / (samples / 10.0));
					short value = (short) (envelope * 8000 * Math.sin(2 * Math.PI * BEEP_HZ * i / SAMPLE_RATE));
					pcm[2 * i] = (byte) value;
					pcm[2 * i + 1] = (byte) (value >> 8);
				}
				out.write(pcm);
				AudioUtil.writeBackToHeader(out, pcm.length, false);
			} finally {
				FileUtils.closeSilently(out);
			}
		}
		return file;
	}
}
