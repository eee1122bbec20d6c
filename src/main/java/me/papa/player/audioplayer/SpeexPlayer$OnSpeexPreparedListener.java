package me.papa.player.audioplayer;

/**
 * Declares no methods, so implementers have nothing to define.
 */
public abstract interface SpeexPlayer$OnSpeexPreparedListener {
}
