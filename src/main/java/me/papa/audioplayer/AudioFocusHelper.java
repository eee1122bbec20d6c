/*
 * Wraps AudioManager focus for the music stream and forwards focus changes to an AudioFocusable:
 * requestFocus and abandonFocus register and drop this listener, and onAudioFocusChange translates
 * the system codes into the two callbacks.
 */
package me.papa.audioplayer;

import android.content.Context;
import android.media.AudioManager;

public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    AudioManager audioManager;
    AudioFocusable focusable;
    
    public AudioFocusHelper(Context ctx, AudioFocusable focusable) {
        audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        this.focusable = focusable;
    }
    
    /** Requests  audio focus. Returns whether request was successful or not. */
    public final boolean requestFocus() {
    	// Asks for long-term focus; a false return means the system refused.
    	int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    	
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result;
    }
   
    /** Abandons audio focus. Returns whether request was successful or not. */
    public final boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }
    
    @Override
    public void onAudioFocusChange(int focusChange) {
    	if (null != focusable) {
    		// A duckable loss passes true so playback may continue quietly; transient and
    		// permanent losses pass false, and any other code is ignored.
    		switch(focusChange) {
    		case AudioManager.AUDIOFOCUS_GAIN:
    			focusable.onFocusGained();
    			break;
    		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
    			focusable.onFocusLost(true);
    			break;
    		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
    		case AudioManager.AUDIOFOCUS_LOSS:
    			focusable.onFocusLost(false);
    			break;
    		}
    	}
    }
}
