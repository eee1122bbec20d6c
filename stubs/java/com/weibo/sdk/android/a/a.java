/*
 * Stand-in for the older Sina Weibo SDK class com.weibo.sdk.android.a.a (obscured name), the single
 * sign-on handler: a(listener) signs in, a(requestCode, resultCode, data) takes the result. As on a
 * phone without the Weibo app and without an account, nobody signs in: a(listener) reports a
 * cancel, on the main thread, and no sign-in result ever comes back.
 */
package com.weibo.sdk.android.a;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.b_2;

public class a {

    public a(Activity activity, b_2 authInfo) {
    }

    public void a(final WeiboAuthListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onCancel();
            }
        });
    }

    public void a(int requestCode, int resultCode, Intent data) {
    }
}
