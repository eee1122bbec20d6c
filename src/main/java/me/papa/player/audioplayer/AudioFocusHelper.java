package me.papa.player.audioplayer;

import android.content.Context;
import android.media.AudioManager;

/**
 * Bridges system audio focus changes to an AudioFocusable. A null focusable ignores all callbacks.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
	AudioManager audioManager;
	AudioFocusable focusable;

	public AudioFocusHelper(Context context, AudioFocusable audioFocusable) {
		audioManager = ((AudioManager) context.getSystemService("audio"));
		focusable = audioFocusable;
	}

	public final boolean requestFocus() {
		// Requests stream 3 (STREAM_MUSIC) with gain 1 (AUDIOFOCUS_GAIN). Returns true only on
		// AUDIOFOCUS_REQUEST_GRANTED.
		return 1 == audioManager.requestAudioFocus(this, 3, 1);
	}

	public final boolean abandonFocus() {
		return 1 == audioManager.abandonAudioFocus(this);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		if (focusable == null)
			return;
		switch (focusChange) {
		default:
			return;
		case 1:
			focusable.onFocusGained();
			return;
		case -1:
		// A full or transient loss passes false. Loss-with-duck (-3) reaches the true call below.
		case -2:
			focusable.onFocusLost(false);
			return;
		case -3:
		}
		focusable.onFocusLost(true);
	}
}
