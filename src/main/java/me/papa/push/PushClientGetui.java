/*
 * Binds or unbinds the stored push client id for the current account by starting
 * PushUpdateServiceGetui as a wakeful service. Both methods read the cid from PushService and the
 * token from AuthHelper. They do nothing unless both are non-empty, and they differ only in the
 * bind_or_unbind flag.
 */
package me.papa.push;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import me.papa.AppContext;
import me.papa.service.AuthHelper;
import me.papa.service.PushService;
import me.papa.service.PushUpdateServiceGetui;

public class PushClientGetui implements PushClient {

	@Override
	public void registPush() {
		Context context = AppContext.getContext();
		String pushCid = PushService.getInstance().getGetuiPushCid();
		String accessToken = AuthHelper.getInstance().getAccessToken();
		// Both values are sent to the service, so a missing one ends the call with no intent sent.
		// The receiver calls this again when a new cid arrives.
		if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(pushCid)) {
			return;
		}

		Intent intent = new Intent(context, PushUpdateServiceGetui.class);
		// 注册参数
		intent.putExtra("accessToken", accessToken);
		intent.putExtra("pushCid", pushCid);
		intent.putExtra("bind_or_unbind", true);

		// startWakefulService takes a wake lock while starting the service, so the request is not
		// dropped if the device would otherwise sleep.
		android.support.v4.content.WakefulBroadcastReceiver.startWakefulService(
				context, intent);
	}

	@Override
	public void unregistPush() {
		Context context = AppContext.getContext();
		String pushCid = PushService.getInstance().getGetuiPushCid();
		String accessToken = AuthHelper.getInstance().getAccessToken();
		if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(pushCid)) {
			return;
		}

		Intent intent = new Intent(context, PushUpdateServiceGetui.class);
		intent.putExtra("accessToken", accessToken);
		intent.putExtra("pushCid", pushCid);
		// false marks an unbind; the other extras match registPush.
		intent.putExtra("bind_or_unbind", false);

		android.support.v4.content.WakefulBroadcastReceiver.startWakefulService(
				context, intent);

	}

}
