/*
 * Handles push broadcasts by switching on the int "action" extra. For 10001 the byte payload is
 * parsed into a PushInfo, tagged with its raw JSON and channel 2, passed to PushService for
 * display and counted in logs. For 10002 the client id is stored when it differs from the saved
 * one, then registered: directly through PushClientGetui if an access token exists, otherwise
 * through SplashService.
 */
package me.papa.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import me.papa.model.PushInfo;
import me.papa.service.AuthHelper;
import me.papa.service.PushService;
import me.papa.service.SplashService;
import me.papa.utils.GatherUtil;
import me.papa.utils.StringUtils;

public class PapaPushMsgReceiverGetui extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			switch (bundle.getInt("action")) {
			case 10001: {
				byte[] payload = bundle.getByteArray("payload");
				if (payload != null) {
					// new String(byte[]) decodes with the platform default charset.
					String json = new String(payload);
					PushInfo pushInfo = PushService.getInstance()
							.json2PushInfo(json);
					pushInfo.putCustomData("Raw", json);
					pushInfo.putCustomData("push_channel", 2); // getui
					PushService.getInstance().checkAndShowNotification(
							pushInfo);
					GatherUtil.saveCountLog(300);
					GatherUtil.savePushReceivedGetui(pushInfo.getType(), 1);
				}
			}
				break;

			case 10002:
				String cid = bundle.getString("clientid");
				// An unchanged client id does nothing. A new one is saved first because
				// PushClientGetui.registPush reads the cid back from PushService rather than
				// taking it as an argument.
				if (!StringUtils.equals(PushService.getInstance()
						.getGetuiPushCid(), cid)) {
					PushService.getInstance().saveGetuiPushCid(cid);
					String accessToken = AuthHelper.getInstance()
							.getAccessToken();
					// An empty cid is still saved above, but no registration is started for it.
					if (!TextUtils.isEmpty(cid)) {
						if (TextUtils.isEmpty(accessToken)) {
							SplashService.startRegisterPush();
						} else {
							new PushClientGetui().registPush();
						}
					}
				}
				break;

			default:
				break;
			}
		}
	}
}
