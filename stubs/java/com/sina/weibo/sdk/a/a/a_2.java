/*
 * Stand-in for the Sina Weibo SDK class com.sina.weibo.sdk.a.a.a_2 (obscured name), a second
 * single sign-on handler like com.sina.weibo.sdk.a.a.a. As on a phone without the Weibo app, single
 * sign-on cannot start: authorize reports the SDK's "not installed" exception, on the main thread,
 * and no sign-in result ever comes back.
 */
package com.sina.weibo.sdk.a.a;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.a.c;

public class a_2 {

    public a_2(Activity activity, com.sina.weibo.sdk.a.a_2 authInfo) {
    }

    public void authorize(final c listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onWeiboException(new com.sina.weibo.sdk.b.c("not install weibo client!!!!!"));
            }
        });
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
