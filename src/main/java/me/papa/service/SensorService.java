package me.papa.service;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.utils.SensorHelper;

/**
 * Turns accelerometer and proximity readings into screen on/off and stream-switch callbacks. The
 * accelerometer listener starts the proximity sensor when the phone is picked up, and proximity
 * readings then drive proximityState.
 */
public class SensorService {
    private SensorEventListener phoneStateListener;
    SensorEventListener proximityListener;
    SensorManager sensorManager;
    SensorService$ScreenStateListener screenStateListener;
    SensorService$SwitchStreamListener switchStreamListener;
    /**
     * Both flags stop a listener from being registered twice and turn repeated unregister calls
     * into no-ops.
     */
    boolean proximityRegistered = false;
    
    private boolean accelerometerRegistered = false;
    private Sensor accelerometerSensor;
    Sensor proximitySensor;
    /**
     * Unregistered means no proximity reading has been taken since the listener was last started.
     * Near and Far follow from readings.
     */
    ProximityState proximityState = ProximityState.Unregistered;

    public SensorService(Context ctx) {
        this.phoneStateListener = new SensorService$1(this);

        this.proximityListener = new SensorService$2(this);

        this.sensorManager = ((SensorManager)ctx.getSystemService("sensor"));
        this.proximitySensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        this.accelerometerSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    /**
     * Looked up under a custom service name, first on the given context and then on the
     * application context. Throws if neither one provides it.
     */
    public static SensorService getInstance(Context context) {
        SensorService sensorService = (SensorService)context.getSystemService("me.papa.SensorService");
        if(sensorService == null) {
            sensorService = (SensorService)context.getApplicationContext().getSystemService("me.papa.SensorService");
        }

        if(sensorService == null) {
            throw new IllegalStateException("Preferences not available");
        }

        return sensorService;
    }

    /**
     * Package-private so the sensor listeners can stop proximity updates. The flag is cleared
     * before unregistering.
     */
    final void unregisterProximityListener() {
        if(this.proximityRegistered) {
            this.proximityRegistered = false;

        	this.sensorManager.unregisterListener(this.proximityListener, this.proximitySensor);
        }
    }

    public final void registerPhoneStateListener() {
        if(!this.accelerometerRegistered) {
        	this.accelerometerRegistered = true;
            this.sensorManager.registerListener(this.phoneStateListener, this.accelerometerSensor, SensorHelper.sensorDelay);
        }
    }

    /**
     * The state is reset first, so getStreamType falls back to music unless handset mode is on.
     * The screen listener is then told to turn the screen on.
     */
    public final void stopListening() {
        this.proximityState = ProximityState.Unregistered;
        if(this.accelerometerRegistered) {
        	this.accelerometerRegistered = false;

            this.sensorManager.unregisterListener(this.phoneStateListener, this.accelerometerSensor);
        }

        this.unregisterProximityListener();
        if(this.screenStateListener != null) {
        	this.screenStateListener.onScreenOn();
        }
    }

    /**
     * Either handset mode or a near reading routes audio to the voice-call stream.
     */
    public int getStreamType() {
        return Preferences.getInstance(AppContext.getContext()).getHandsetMode() || this.isProximityNear()? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
    }

    public boolean isProximityFar() {
        return this.proximityState == ProximityState.Far;
    }

    public boolean isProximityNear() {
        return this.proximityState == ProximityState.Near;
    }

    public void setScreenStateListener(SensorService$ScreenStateListener screenStateListener) {
        this.screenStateListener = screenStateListener;
    }

    public void setSwitchStreamListener(SensorService$SwitchStreamListener switchStreamListener) {
        this.switchStreamListener = switchStreamListener;
    }

}
