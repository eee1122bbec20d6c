package me.papa.utils;

/**
 * How the phone is held, as SensorHelper reads it from the accelerometer.
 */
public enum SensorHelper$PhoneState {
    /** Flat, screen up or down: lying on a table. */
    Lying,
    /** Upright, as when raised to the ear. */
    PickingUp,
    /** Anything between. */
    Other
}
