/*
 * Reacts to connectivity broadcasts by first recording the check time. When the network is gone it
 * cancels offline tasks. When connected it updates the Wi-Fi flag and reapplies proxy settings on
 * both HTTP clients. On Wi-Fi the offline controller is notified; on any other network StreamProxy
 * is paused on a new thread and the offline controller prompts.
 */
package me.papa.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import me.papa.R;
import me.papa.Variables;
import me.papa.api.ApiHttpClient;
import me.papa.audio.StreamProxy;
import me.papa.controller.OfflineController;
import me.papa.thirdparty.CommonHttpClient;
import me.papa.utils.NetworkUtil;
import me.papa.utils.Toaster;

public class NetWorkReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
	/*
	 * the last network state check time.
	 */
	Variables.setLastNetworkCheckTime(System.currentTimeMillis());
	// A missing extra reads as false, so the broadcast is treated as connected.
	boolean noConnectivity = intent.getBooleanExtra(
		ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
	OfflineController offlineController = OfflineController.getInstance();
	if (noConnectivity) {
	    // Prompt NetworkInvalid, Pause all tasks.
	    boolean wasRunning = offlineController.cancelAllTasks();
	    // Toasts only when cancelAllTasks reports that something was running.
	    if(wasRunning){
		Toaster.toastLong(R.string.prompt_offline_pause);
	    }
		} else {
			if (NetworkUtil.NetworkType.NETWORK_WIFI == NetworkUtil.getNetworkType(context)) {
				/*
				 * change the network state to WIFI
				 */
				Variables.setIsNotWifi(false);
				offlineController.notifyDataChanged();
			} else {
				Variables.setIsNotWifi(true);

				// Paused on its own thread so onReceive returns without waiting on the proxy.
				new Thread(new Runnable() {
					public void run() {
						StreamProxy.getInstance().pause();
					}
				}).start();
				offlineController.prompt();
			}

			// Runs for Wi-Fi and other networks alike, after the flag has been updated.
			ApiHttpClient.getInstance().initProxySetting();
			CommonHttpClient.getInstance().initProxySetting();
			/*
			 * apply the Network Proxy
			 */
		}
    }
}
