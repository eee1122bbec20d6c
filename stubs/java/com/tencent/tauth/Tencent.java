/*
 * Stand-in for the QQ SDK's com.tencent.tauth.Tencent: the QQ handle. As on a phone without QQ and
 * without a QQ account, it holds no sign-in: its token is empty.
 */
package com.tencent.tauth;

import android.content.Context;

import com.tencent.connect.auth.QQToken;

public class Tencent {

    private QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public QQToken getQQToken() {
        return token;
    }

    public void releaseResource() {
    }
}
