package me.papa.player.audioplayer;

/**
 * Called from reportError() before the exception is reported. It carries no details.
 */
public interface WavPlayer$onWavErrorListener {
	void onError();
}
