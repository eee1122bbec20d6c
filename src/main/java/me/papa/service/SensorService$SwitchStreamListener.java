package me.papa.service;

public interface SensorService$SwitchStreamListener {
    /**
     * Receives false when proximity becomes near, and true when it goes from near back to far.
     */
    void onStreamSwitch(boolean endListening);
}
