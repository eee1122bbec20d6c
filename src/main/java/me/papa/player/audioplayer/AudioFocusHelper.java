/*
 * Asks AudioManager for audio focus and passes each focus change on to an AudioFocusable, doing
 * nothing if none was given.
 */
package me.papa.player.audioplayer;

import android.content.Context;
import android.media.AudioManager;

public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
	AudioManager audioManager;
	AudioFocusable focusable;

	public AudioFocusHelper(Context context, AudioFocusable audioFocusable) {
		audioManager = ((AudioManager) context.getSystemService("audio"));
		focusable = audioFocusable;
	}

	public final boolean requestFocus() {
		// 3 is STREAM_MUSIC and 1 is AUDIOFOCUS_GAIN; a result of 1 means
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
		case AudioManager.AUDIOFOCUS_GAIN:
			focusable.onFocusGained();
			return;
		case AudioManager.AUDIOFOCUS_LOSS:
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			focusable.onFocusLost(false);
			return;
		// Only a duckable transient loss falls through to onFocusLost(true). Full losses and plain
		// transient losses pass false.
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
		}
		focusable.onFocusLost(true);
	}
}
