/*
 * Chooses where voice audio plays from the phone's motion and proximity. The accelerometer
 * listener, started by registerAccelerometerSensorListener, turns the proximity listener on when
 * SensorHelper reports the phone being picked up, and off when it lies flat and does not read
 * near. The proximity listener keeps proximityState. On each change between near and far it tells
 * the screen listener to dim or brighten and tells the stream listener which route to switch to.
 * getStream and getMode read that same state plus the handset preference, so a player should ask
 * them again after each switch callback.
 */
package me.papa.service;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.utils.SensorHelper;
import me.papa.utils.SensorHelper.PhoneState;

/**
 * Picks the audio route from the sensors: lifting the phone starts the proximity sensor, and while
 * it reads near, audio goes to the earpiece (voice-call stream, in-call mode) and the screen is
 * dimmed. Handset mode in the preferences keeps the earpiece on.
 */
public class SensorController {
    /**
     * Name under which getInstance asks a context's getSystemService for the shared controller.
     */
    public static final String SENSOR_CONTROLLER = "me.papa.SENSOR_CONTROLLER";

    private final SensorManager sensorManager;
    private final Sensor accelerometerSensor;
    private final Sensor proximitySensor;
    /**
     * Both flags stop a listener from being registered twice, and they let the unregister calls
     * run safely when nothing is registered.
     */
    private boolean accelerometerRegistered = false;
    private boolean proximityRegistered = false;
    /**
     * Shared by both listeners and by getStream/getMode; only Near sends audio to the earpiece.
     */
    private ProximityState proximityState = ProximityState.Unregistered;
    private ScreenStateListener screenStateListener;
    private SwitchStreamListener switchStreamListener;

    private final SensorEventListener accelerometerListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            PhoneState state = SensorHelper.getPhoneState(event.values);
            if (state == PhoneState.PickingUp) {
                registerProximityListener();
            } else if (state == PhoneState.Lying && proximityState != ProximityState.Near) {
                // A flat phone that still reads near keeps its proximity listener, so the earpiece
                // route is not dropped while near.
                unregisterProximityListener();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private final SensorEventListener proximityListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            AudioManager audioManager = (AudioManager) AppContext.getContext().getSystemService(Context.AUDIO_SERVICE);
            // With a wired headset plugged in, readings are dropped and the state stays as it is,
            // so the route does not flip to the earpiece.
            if (audioManager != null && audioManager.isWiredHeadsetOn()) {
                return;
            }
            // Any value below the sensor's maximum range counts as near; on a sensor that only
            // reports 0 or its maximum, this is a plain on/off test.
            boolean near = event.values[0] < event.sensor.getMaximumRange();
            if (near && proximityState != ProximityState.Near) {
                proximityState = ProximityState.Near;
                if (screenStateListener != null) {
                    screenStateListener.onScreenDimmed();
                }
                if (switchStreamListener != null) {
                    switchStreamListener.onSwitchStreamPlay(false);
                }
            } else if (!near && proximityState == ProximityState.Near) {
                proximityState = ProximityState.Far;
                if (screenStateListener != null) {
                    screenStateListener.onScreenBrightened();
                }
                if (switchStreamListener != null) {
                    switchStreamListener.onSwitchStreamPlay(true);
                }
            } else if (!near) {
                // Covers the first reading after Unregistered and repeated far readings: the state
                // becomes Far with no callbacks, so only a real change from near to far brightens
                // the screen.
                proximityState = ProximityState.Far;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public SensorController(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Without a sensor service, or on a device lacking the sensor, the field is null and the
        // register methods skip it.
        accelerometerSensor = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
        proximitySensor = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) : null;
    }

    /**
     * Null while the application has not registered it.
     */
    public static SensorController getInstance() {
        Context context = AppContext.getContext();
        // Also null before AppContext holds a context.
        return context == null ? null : (SensorController) context.getSystemService(SENSOR_CONTROLLER);
    }

    public static SensorController getInstance(Context context) {
        SensorController controller = (SensorController) context.getSystemService(SENSOR_CONTROLLER);
        if (controller == null) {
            // The given context may not answer for the custom name, so the application context is
            // asked next; the result can still be null.
            controller = (SensorController) context.getApplicationContext().getSystemService(SENSOR_CONTROLLER);
        }
        return controller;
    }

    public boolean isHandsetMode() {
        return Preferences.getInstance().getHandsetMode();
    }

    private boolean useEarpiece() {
        // Handset mode wins over the sensor: with it on, the earpiece is used even when the phone
        // reads far.
        return isHandsetMode() || proximityState == ProximityState.Near;
    }

    public int getStream() {
        // Example: with handset mode off and proximity Near this gives STREAM_VOICE_CALL; after a
        // far reading it goes back to STREAM_MUSIC.
        return useEarpiece() ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
    }

    public int getMode() {
        return useEarpiece() ? AudioManager.MODE_IN_CALL : AudioManager.MODE_NORMAL;
    }

    public void registerAccelerometerSensorListener() {
        if (!accelerometerRegistered && accelerometerSensor != null) {
            accelerometerRegistered = true;
            // SensorHelper.sensorDelay sets the accelerometer rate; the proximity sensor uses
            // SENSOR_DELAY_GAME in registerProximityListener.
            sensorManager.registerListener(accelerometerListener, accelerometerSensor, SensorHelper.sensorDelay);
        }
    }

    /**
     * Stops both sensors and goes back to the loudspeaker route; a dimmed screen is brightened.
     */
    public void unregisterSensorListener() {
        if (accelerometerRegistered) {
            accelerometerRegistered = false;
            sensorManager.unregisterListener(accelerometerListener, accelerometerSensor);
        }
        // Read before the reset below, which would otherwise hide whether the screen was dimmed.
        boolean wasNear = proximityState == ProximityState.Near;
        unregisterProximityListener();
        proximityState = ProximityState.Unregistered;
        if (wasNear && screenStateListener != null) {
            screenStateListener.onScreenBrightened();
        }
    }

    private void registerProximityListener() {
        if (!proximityRegistered && proximitySensor != null) {
            proximityRegistered = true;
            sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    private void unregisterProximityListener() {
        if (proximityRegistered) {
            proximityRegistered = false;
            sensorManager.unregisterListener(proximityListener, proximitySensor);
        }
    }

    public void setScreenStateListener(ScreenStateListener screenStateListener) {
        // Listeners are kept as plain references; passing null clears one, and every callback site
        // checks for null first.
        this.screenStateListener = screenStateListener;
    }

    public void setSwitchStreamListener(SwitchStreamListener switchStreamListener) {
        this.switchStreamListener = switchStreamListener;
    }

    public interface ScreenStateListener {
        void onScreenDimmed();

        void onScreenBrightened();
    }

    public interface SwitchStreamListener {
        /**
         * speaker: true when audio goes back to the loudspeaker, false when it moves to the
         * earpiece.
         */
        void onSwitchStreamPlay(boolean speaker);
    }
}
