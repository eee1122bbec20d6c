package me.papa.utils;

/**
 * States shared by the audio players.
 */
public class AudioHelper {

    /**
     * Where playback stands. PreparePaused: paused by the user while the stream was still being
     * prepared.
     */
    public enum State {
        Stopped, Preparing, Playing, Paused, PreparePaused
    }

    /**
     * Whether the player holds the audio focus; without it, it may go on quietly (CanDuck) or
     * must pause (NoDuck).
     */
    public enum AudioFocus {
        NoFocusNoDuck, NoFocusCanDuck, Focused
    }
}
