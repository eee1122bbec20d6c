package me.papa.player.audioplayer;

/**
 * Called from the play worker thread through notifyCompletion().
 */
public interface WavPlayer$OnWavCompletionListener {
	void onCompletion();
}
