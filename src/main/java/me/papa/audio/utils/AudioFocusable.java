/*
 * Callbacks for gaining audio focus and for losing it, with whether ducking is allowed.
 */
package me.papa.audio.utils;

public interface AudioFocusable {

	public abstract void onGainedAudioFocus();

	public abstract void onLostAudioFocus(boolean canDuck);

}
