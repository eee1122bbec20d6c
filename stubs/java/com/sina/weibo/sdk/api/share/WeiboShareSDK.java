/*
 * Stand-in for the Sina Weibo SDK's com.sina.weibo.sdk.api.share.WeiboShareSDK. The handle it makes
 * answers as a phone without the Weibo app: not installed, nothing registered, nothing sent.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class WeiboShareSDK {

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new IWeiboShareAPI() {

            public boolean isWeiboAppInstalled() {
                return false;
            }

            public boolean registerApp() {
                return false;
            }

            public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
                return false;
            }

            /**
             * Hands a response that the Weibo app put into an intent's extras to the handler;
             * false when the intent carries none.
             */
            public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
                Bundle extras = intent == null ? null : intent.getExtras();
                if (extras == null || handler == null || !extras.containsKey(BaseResponse.EXTRA_ERR_CODE)) {
                    return false;
                }
                BaseResponse response = new BaseResponse();
                response.errCode = extras.getInt(BaseResponse.EXTRA_ERR_CODE);
                response.errMsg = extras.getString(BaseResponse.EXTRA_ERR_MSG);
                handler.onResponse(response);
                return true;
            }
        };
    }
}
