/*
 * Declares error, completion and prepared callbacks, each passed the SpeexPlayer concerned so one
 * listener can serve several players.
 */
package me.papa.listener;

import me.papa.audio.player.SpeexPlayer;

public interface SpeexPlayListener {
	public void onSpeexError(SpeexPlayer sp);

	public void onSpeexCompletion(SpeexPlayer sp);

	public void onSpeexPrepared(SpeexPlayer sp);
}
