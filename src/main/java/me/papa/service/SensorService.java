/*
 * Works out whether the phone is held against the ear, so audio can switch between the loudspeaker
 * and the earpiece. Once registerPhoneStateListener starts it, the accelerometer listener
 * classifies motion through SensorHelper. A pick-up turns the proximity listener on, and lying
 * down with proximity Far turns it off. The proximity listener moves proximityState between
 * Unregistered, Far and Near, and calls the screen and stream listeners on each change.
 * getStreamType reads that state, and stopListening resets it and releases both sensors. Instances
 * come from getSystemService under a custom name, on the context or its application context.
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

public class SensorService {
    /**
     * The nested listeners write the package-private fields below directly, so registration flags
     * and state are shared between them and this class.
     */
    private SensorEventListener phoneStateListener;
    SensorEventListener proximityListener;
    SensorManager sensorManager;
    ScreenStateListener screenStateListener;
    SwitchStreamListener switchStreamListener;
    /**
     * Set by AccelerometerListener when it registers the proximity sensor, and cleared in
     * unregisterProximityListener; it keeps either side from registering or unregistering twice.
     */
    boolean proximityRegistered = false;
    
    private boolean accelerometerRegistered = false;
    private Sensor accelerometerSensor;
    Sensor proximitySensor;
    /**
     * Unregistered means no reading has been taken since the proximity sensor was last started. It
     * is set back here on leaving Near and by stopListening.
     */
    ProximityState proximityState = ProximityState.Unregistered;

    public SensorService(Context ctx) {
        this.phoneStateListener = new AccelerometerListener(this);

        this.proximityListener = new ProximityListener(this);

        // "sensor" is the value of Context.SENSOR_SERVICE; getDefaultSensor returns null on a
        // device that lacks that sensor type.
        this.sensorManager = ((SensorManager)ctx.getSystemService("sensor"));
        this.proximitySensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        this.accelerometerSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public static SensorService getInstance(Context context) {
        SensorService sensorService = (SensorService)context.getSystemService("me.papa.SensorService");
        // Falls back to the application context when the given context does not hand out the
        // instance, and throws only when neither does.
        if(sensorService == null) {
            sensorService = (SensorService)context.getApplicationContext().getSystemService("me.papa.SensorService");
        }

        if(sensorService == null) {
            throw new IllegalStateException("Preferences not available");
        }

        return sensorService;
    }

    /**
     * The flag is cleared before unregistering, and a call made while nothing is registered does
     * nothing, so repeated calls are harmless.
     */
    final void unregisterProximityListener() {
        if(this.proximityRegistered) {
            this.proximityRegistered = false;

        	this.sensorManager.unregisterListener(this.proximityListener, this.proximitySensor);
        }
    }

    /**
     * Calling this again while the accelerometer is already registered does nothing.
     */
    public final void registerPhoneStateListener() {
        if(!this.accelerometerRegistered) {
        	this.accelerometerRegistered = true;
            this.sensorManager.registerListener(this.phoneStateListener, this.accelerometerSensor, SensorHelper.sensorDelay);
        }
    }

    public final void stopListening() {
        // Resetting the state first makes isProximityNear false, so getStreamType falls back to
        // the handset preference. The screen listener is told the screen is on even if it was
        // never turned off.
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

    public int getStreamType() {
        // Example: with handset mode off, a Near state gives STREAM_VOICE_CALL and Far or
        // Unregistered gives STREAM_MUSIC. With handset mode on, the result is always
        // STREAM_VOICE_CALL.
        return Preferences.getInstance(AppContext.getContext()).getHandsetMode() || this.isProximityNear()? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
    }

    public boolean isProximityFar() {
        return this.proximityState == ProximityState.Far;
    }

    public boolean isProximityNear() {
        return this.proximityState == ProximityState.Near;
    }

    public void setScreenStateListener(ScreenStateListener screenStateListener) {
        this.screenStateListener = screenStateListener;
    }

    public void setSwitchStreamListener(SwitchStreamListener switchStreamListener) {
        this.switchStreamListener = switchStreamListener;
    }

    static final class AccelerometerListener implements SensorEventListener {
        final SensorService service;

        AccelerometerListener(SensorService service) {
            this.service = service;
        }

        public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public final void onSensorChanged(SensorEvent event) {
            PhoneState state = SensorHelper.getPhoneState(event.values);
            switch (state) {
            	// The proximity sensor is polled at SENSOR_DELAY_GAME only from a pick-up onward,
            	// and its first reading decides Near or Far.
            	case PickingUp:
                     // picking the phone up starts the proximity sensor
                     if(!this.service.proximityRegistered) {
                 		this.service.proximityRegistered = true;
                         this.service.sensorManager.registerListener(this.service.proximityListener, this.service.proximitySensor, SensorManager.SENSOR_DELAY_GAME);
                     }
            		 break;
            	case Lying:
                    // While Near, the proximity sensor stays on so that moving away can still be
                    // seen. Unregistering here leaves the state at Far, so after the next pick-up
                    // readings go through the Far branch, which reacts only to a Near reading.
                    if(this.service.isProximityFar()) {
                    	this.service.unregisterProximityListener();
                    }
                    break;
            	default:
            		break;
            }
            return;
        }
    }

    static final class ProximityListener implements SensorEventListener {
        final SensorService service;

        ProximityListener(SensorService service) {
            this.service = service;
        }

        public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public final void onSensorChanged(SensorEvent event) {
            // While a wired headset is plugged in, every reading is ignored and the state does not
            // change.
            if(!((AudioManager)AppContext.getContext().getSystemService("audio")).isWiredHeadsetOn()) {
                float distance = event.values[0];
                // A reading counts as Near only when it is strictly below the sensor's maximum
                // range. For example, with a maximum range of 5.0, a reading of 0.0 is Near and a
                // reading of 5.0 is Far.
                float maximumRange = event.sensor.getMaximumRange();
                if(this.service.proximityState == ProximityState.Unregistered) {
                    if(distance < maximumRange) {
                    	this.service.proximityState = ProximityState.Near;
                        if(this.service.screenStateListener != null) {
                        	this.service.screenStateListener.onScreenOff();
                        }

                        if(this.service.switchStreamListener != null) {
                        	// false is passed as endListening on every move into Near; true is
                        	// passed only on leaving Near.
                        	this.service.switchStreamListener.onStreamSwitch(false);
                        }
                    } else {
                    	this.service.proximityState = ProximityState.Far;
                        if(this.service.screenStateListener != null) {
                        	this.service.screenStateListener.onScreenOn();
                        }
                    }
                } else if(this.service.isProximityFar()) {

                    // From Far, only a Near reading changes anything; further Far readings are
                    // ignored.
                    if(distance < maximumRange) {
                    	this.service.proximityState = ProximityState.Near;
                        if(this.service.screenStateListener != null) {
                            this.service.screenStateListener.onScreenOff();
                        }
                        if(this.service.switchStreamListener != null) {
                        	this.service.switchStreamListener.onStreamSwitch(false);
                        }
                    }
                } else {
            	
                	if(this.service.isProximityNear()) {
                        if(distance >= maximumRange) {

                        	// Leaving Near goes back to Unregistered rather than to Far and stops
                        	// the proximity sensor, so the next pick-up starts again from a fresh
                        	// first reading. The screen comes on before the stream switch is
                        	// reported.
                        	this.service.proximityState = ProximityState.Unregistered;
                            if(this.service.screenStateListener != null) {
                            	this.service.screenStateListener.onScreenOn();
                            }
                            this.service.unregisterProximityListener();

                        	if(this.service.switchStreamListener != null) {
                        		this.service.switchStreamListener.onStreamSwitch(true);
                            }
                        }
                    }
            	
            	
                }
                return;
            }

        }
    }

    /**
     * Called when the proximity state calls for turning the screen off (phone at the ear) or back
     * on.
     */
    public interface ScreenStateListener {
        void onScreenOn();

        void onScreenOff();
    }

    /**
     * endListening is false when the phone reaches the ear and true when it leaves the ear.
     */
    public interface SwitchStreamListener {
        void onStreamSwitch(boolean endListening);
    }
}
