/*
 * Requests and abandons music-stream audio focus through the system AudioManager, and turns
 * focus-change callbacks into calls on an AudioFocusable. The helper passes itself as the
 * listener, so abandonFocus must be called on the same instance that requested focus.
 */
package me.papa.audio.utils;

import android.content.Context;
import android.media.AudioManager;

import me.papa.AppContext;

public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener  {
    
	AudioManager audioManager;
    AudioFocusable focusable;

    public AudioFocusHelper(AudioFocusable focusable) {
        audioManager = (AudioManager) AppContext.getContext().getSystemService(Context.AUDIO_SERVICE);
        this.focusable = focusable;
    }

    public AudioFocusHelper(Context context, AudioFocusable focusable) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.focusable = focusable;
    }

    public boolean requestFocus() {
        // Returns true only when the system grants focus at once; any other result gives false.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
    }

    public boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // When focusable is null, focus changes are ignored.
        if (focusable != null) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    focusable.onGainedAudioFocus();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                // Both permanent and transient loss report canDuck as false; codes not listed here
                // do nothing.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    focusable.onLostAudioFocus(false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    focusable.onLostAudioFocus(true);
                    break;
            }
        }
    }
}
