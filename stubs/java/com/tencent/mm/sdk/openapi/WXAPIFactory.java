/*
 * Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.WXAPIFactory (older SDK generation).
 * The handle it makes answers as a phone without WeChat: not installed, nothing registered,
 * nothing sent.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new Handle();
    }

    private static class Handle implements IWXAPI {

        public boolean isWXAppInstalled() {
            return false;
        }

        public int getWXAppSupportAPI() {
            return 0;
        }

        // Registering needs the WeChat app.
        public boolean registerApp(String appId) {
            return isWXAppInstalled();
        }

        // Without the WeChat app there is no one to hand a request to: nothing is sent.
        public boolean sendReq(com.tencent.mm.sdk.modelbase.BaseReq req) {
            return isWXAppInstalled();
        }

        public boolean sendReq(BaseReq req) {
            return isWXAppInstalled();
        }

        /**
         * Reads a response that WeChat put into an intent's extras and hands
         * it to the handler. Returns false when the intent carries none.
         */
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            Bundle extras = intent == null ? null : intent.getExtras();
            if (extras == null || handler == null) {
                return false;
            }
            BaseResp resp;
            switch (extras.getInt(BaseResp.EXTRA_TYPE, 0)) {
            case SendAuth.Resp.TYPE:
                resp = new SendAuth.Resp();
                break;
            case SendMessageToWX.Resp.TYPE:
                resp = new SendMessageToWX.Resp();
                break;
            default:
                return false;
            }
            resp.fromBundle(extras);
            handler.onResp(resp);
            return true;
        }
    }
}
