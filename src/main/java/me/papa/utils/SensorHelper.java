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
    public static SensorHelper$PhoneState getPhoneState(float[] values) {
        if (values == null || values.length < 3) {
            return SensorHelper$PhoneState.Other;
        }
        float y = values[1];
        float z = values[2];
        if (Math.abs(z) >= LYING_Z) {
            return SensorHelper$PhoneState.Lying;
        }
        if (y >= PICKING_UP_Y) {
            return SensorHelper$PhoneState.PickingUp;
        }
        return SensorHelper$PhoneState.Other;
    }
}
