/*
 * Stand-in for the QQ SDK's com.tencent.connect.auth.QQToken: the app id and the sign-in a share is
 * made with (none here).
 */
package com.tencent.connect.auth;

public class QQToken {

    private String appId;

    public QQToken(String appId) {
        this.appId = appId;
    }
}
