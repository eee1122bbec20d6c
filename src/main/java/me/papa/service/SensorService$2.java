package me.papa.service;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;

import me.papa.AppContext;

/**
 * Proximity listener. A value below the sensor's maximum range counts as near. A value at or above
 * the maximum counts as far.
 */
final class SensorService$2 implements SensorEventListener {
    final SensorService service;

    SensorService$2(SensorService service) {
        this.service = service;
    }

    public final void onAccuracyChanged(Sensor arg1, int arg2) {
    }

    public final void onSensorChanged(SensorEvent event) {
        // While a wired headset is plugged in, readings are ignored and the state does not change.
        if(!((AudioManager)AppContext.getContext().getSystemService("audio")).isWiredHeadsetOn()) {
            float f = event.values[0];
            float maximumRange = event.sensor.getMaximumRange();
            // The first reading after registration sets Near or Far. Only this path reports
            // screen-on for a far reading.
            if(this.service.proximityState == ProximityState.Unregistered) {
                if(f < maximumRange) {
                	this.service.proximityState = ProximityState.Near;
                    if(this.service.screenStateListener != null) {
                    	this.service.screenStateListener.onScreenOff();
                    }

                    if(this.service.switchStreamListener != null) {
                    	this.service.switchStreamListener.onStreamSwitch(false);
                    }
                } else {
                	this.service.proximityState = ProximityState.Far;
                    if(this.service.screenStateListener != null) {
                    	this.service.screenStateListener.onScreenOn();
                    }
                }
            } else if(this.service.isProximityFar()) {

                if(f < maximumRange) {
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
                    // Near to far returns to Unregistered rather than Far, stops proximity updates
                    // and switches stream with true. The next pickup registers again and re-reads
                    // the initial state.
                    if(f >= maximumRange) {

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
