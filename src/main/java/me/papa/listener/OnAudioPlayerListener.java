/*
 * Callbacks for playback changes: prepared, paused, seek to a position, stopped, and an error
 * code.
 */
package me.papa.listener;

public interface OnAudioPlayerListener {

    void onPlayPrepared();

    void onPlayPaused();

    void onPlaySeek(int seekWhere);

    void onPlayStopped();

    void onPlayError(int errorCode);

}
