/*
 * Stand-in for the older Sina Weibo SDK's com.weibo.sdk.android.Oauth2AccessToken: an access token
 * with its lifetime in seconds; a() tells whether it is still valid (not empty, lifetime not run
 * out), b() gives the token.
 */
package com.weibo.sdk.android;

import android.text.TextUtils;

public class Oauth2AccessToken {

    private String token;

    private long expiresAt;

    public Oauth2AccessToken(String token, String expiresIn) {
        this.token = token;
        long seconds = 0;
        try {
            seconds = Long.parseLong(expiresIn);
        } catch (NumberFormatException e) {
            // no lifetime: the token is not valid
        }
        expiresAt = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : 0;
    }

    public boolean a() {
        return !TextUtils.isEmpty(token) && System.currentTimeMillis() < expiresAt;
    }

    public String b() {
        return token;
    }
}
