/*
 * Stand-in for the Sina Weibo SDK class com.sina.weibo.sdk.a.b (obscured name): an access token with
 * its lifetime in seconds. It is valid while it is not empty and its lifetime has not run out.
 */
package com.sina.weibo.sdk.a;

import android.text.TextUtils;

public class b {

    private String token;

    private long expiresAt;

    public b(String token, String expiresIn) {
        this.token = token;
        long seconds = 0;
        try {
            seconds = Long.parseLong(expiresIn);
        } catch (NumberFormatException e) {
            // no lifetime: the token is not valid
        }
        expiresAt = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : 0;
    }

    public String getToken() {
        return token;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(token) && System.currentTimeMillis() < expiresAt;
    }
}
