/*
 * Stand-in for the QQ SDK's com.tencent.connect.share.QQShare: a share to a QQ friend. As on a phone
 * without QQ, nothing is sent: the listener hears an error, on the main thread.
 */
package com.tencent.connect.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class QQShare {

    public QQShare(Context context, QQToken token) {
    }

    public void shareToQQ(Activity activity, Bundle params, final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onError(new UiError(-1, "QQ is not installed", null));
            }
        });
    }

    public void releaseResource() {
    }
}
