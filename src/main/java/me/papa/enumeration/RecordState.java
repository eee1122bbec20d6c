package me.papa.enumeration;

/**
 * State of a recording.
 */
public enum RecordState {
    Recording,
    Pause,
    Stop,
    Loading;
}
