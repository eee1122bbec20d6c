package me.papa.service;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import me.papa.utils.SensorHelper;
import me.papa.utils.SensorHelper.PhoneState;

/**
 * Accelerometer listener. Picking the phone up starts proximity updates at game rate. Lying stops
 * them only while the last reading was Far, so a Near state is kept until proximity reports far.
 */
final class SensorService$1 implements SensorEventListener {
    final SensorService service;

    SensorService$1(SensorService service) {
        this.service = service;
    }

    public final void onAccuracyChanged(Sensor arg1, int arg2) {
    }

    public final void onSensorChanged(SensorEvent event) {
        PhoneState state = SensorHelper.getPhoneState(event.values);
        switch (state) {
        	case PickingUp:
                 // picking the phone up starts the proximity sensor
                 if(!this.service.proximityRegistered) {
             		this.service.proximityRegistered = true;
                     this.service.sensorManager.registerListener(this.service.proximityListener, this.service.proximitySensor, SensorManager.SENSOR_DELAY_GAME);
                 }
        		 break;
        	case Lying:
                if(this.service.isProximityFar()) {
                	this.service.unregisterProximityListener();
                }
                break;
        	// Other phone states leave the proximity sensor as it is.
        	default:
        		break;
        }
        return;
    }
}
