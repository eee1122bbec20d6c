package me.papa.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import me.papa.AppContext;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiUrlHelper;
import me.papa.api.RequestParams;

/**
 * Binds the Getui client id ("pushCid") to the account of "accessToken" on the server, or unbinds
 * it when "bind_or_unbind" is false. Started as a wakeful service; the wake lock is released when
 * the request is done.
 */
public class PushUpdateServiceGetui extends IntentService {

    public PushUpdateServiceGetui() {
        super("PushUpdateServiceGetui");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            RequestParams params = new RequestParams();
            params.put("token", intent.getStringExtra("pushCid"));
            params.put("access_token", intent.getStringExtra("accessToken"));
            String path = intent.getBooleanExtra("bind_or_unbind", true) ? "push/getui/bind" : "push/getui/unbind";
            ApiHttpClient.getInstance(AppContext.getContext()).post(ApiUrlHelper.expandPath(path), params);
        } finally {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }
}
