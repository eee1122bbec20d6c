/*
 * Stand-in for the older Sina Weibo SDK's com.weibo.sdk.android.Weibo: the app key and redirect
 * address of a sign-in.
 */
package com.weibo.sdk.android;

public class Weibo {

    private String appKey;

    private String redirectUrl;

    private Weibo(String appKey, String redirectUrl) {
        this.appKey = appKey;
        this.redirectUrl = redirectUrl;
    }

    public static Weibo getInstance(String appKey, String redirectUrl) {
        return new Weibo(appKey, redirectUrl);
    }
}
