package me.papa.player.audioplayer;

/**
 * Receives the player when prepare() runs. Nothing else happens there.
 */
public interface WavPlayer$OnWavPreparedListener {
	void onPrepared(WavPlayer player);
}
