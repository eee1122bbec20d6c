/*
 * Keeps the push library running. Boot, screen-unlock and connectivity broadcasts reinitialize
 * PushManager. The refreshls action starts the library's PushService with the incoming extras
 * copied over. Any other action is ignored.
 */
package me.papa.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.igexin.sdk.PushManager;
import com.igexin.sdk.PushService;

import me.papa.AppContext;
import me.papa.utils.StringUtils;

public class PushDelegateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) {
			return;
		}
		if (StringUtils.equals(intent.getAction(),
				"android.intent.action.BOOT_COMPLETED")
				|| StringUtils
						.equals(intent.getAction(),
								"android.intent.action.USER_PRESENT")
				|| StringUtils.equals(intent.getAction(),
						"android.net.conn.CONNECTIVITY_CHANGE")) {
			PushManager.getInstance().initialize(AppContext.getContext());
		} else if ("com.igexin.sdk.action.refreshls"
				.equalsIgnoreCase(intent.getAction())) {
			// Reached only for refreshls, which is matched case-insensitively unlike the three
			// system actions above. Extras are forwarded only when present.
			Intent pushService = new Intent(AppContext.getContext(),
					PushService.class);
			Bundle extras = intent.getExtras();
			if (extras != null) {
				pushService.putExtras(extras);
			}
			AppContext.getContext().startService(pushService);
		}
	}

}
