/*
 * Receives focus changes; canDuck is true only for a transient loss that allows ducking.
 */
package me.papa.player.audioplayer;

public abstract interface AudioFocusable {
	public abstract void onFocusGained();

	public abstract void onFocusLost(boolean canDuck);
}
