package me.papa.service;

/**
 * Called from the proximity listener. stopListening also calls onScreenOn.
 */
public interface SensorService$ScreenStateListener {
    void onScreenOn();

    void onScreenOff();
}
