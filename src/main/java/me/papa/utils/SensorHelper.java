package me.papa.utils;

import android.hardware.SensorManager;

/**
 * Reads the phone's position from the accelerometer: with the phone at rest the readings are
 * gravity, so its share on the z axis tells flat from upright.
 */
public class SensorHelper {
    public static final int sensorDelay = SensorManager.SENSOR_DELAY_NORMAL;

    // Flat when gravity lies almost wholly on z; upright when the y axis takes most of it.
    private static final float LYING_Z = 0.9f * SensorManager.GRAVITY_EARTH;
    private static final float PICKING_UP_Y = 0.6f * SensorManager.GRAVITY_EARTH;

    /**
     * values: the x, y and z readings of an accelerometer event.
     */
    public static PhoneState getPhoneState(float[] values) {
        if (values == null || values.length < 3) {
            return PhoneState.Other;
        }
        float y = values[1];
        float z = values[2];
        if (Math.abs(z) >= LYING_Z) {
            return PhoneState.Lying;
        }
        if (y >= PICKING_UP_Y) {
            return PhoneState.PickingUp;
        }
        return PhoneState.Other;
    }

    /**
     * How the phone is held, as SensorHelper reads it from the accelerometer.
     */
    public enum PhoneState {
        /** Flat, screen up or down: lying on a table. */
        Lying,
        /** Upright, as when raised to the ear. */
        PickingUp,
        /** Anything between. */
        Other
    }
}
