/*
 * Pauses or resumes playback around phone calls. An outgoing-call broadcast, or a ringing or
 * off-hook state, calls disturb. A return to idle calls resumeDisturbPlay.
 */
package me.papa.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import me.papa.controller.MediaController;

public class PhoneReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
	if(intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")){
	    MediaController.getInstance().disturb();
	}else{
	    String state = intent.getStringExtra("state");
		/* 如果是来电 */
		if (TextUtils.isEmpty(state)) {
			// Broadcasts without a state extra do nothing.
			return;
		}
		// States are compared case-insensitively, and any value other than these three is ignored.
		if (TelephonyManager.EXTRA_STATE_OFFHOOK.equalsIgnoreCase(state)) {
			/* 摘机；电话接通 */
			MediaController.getInstance().disturb();
        	} else if (TelephonyManager.EXTRA_STATE_IDLE.equalsIgnoreCase(state)) {
			/* 挂机；电话挂断 */
			MediaController.getInstance().resumeDisturbPlay();
        	} else if (TelephonyManager.EXTRA_STATE_RINGING.equalsIgnoreCase(state)) {
			/* 来电；电话打进来时 */
			MediaController.getInstance().disturb();

        	}
	}
    }
}
