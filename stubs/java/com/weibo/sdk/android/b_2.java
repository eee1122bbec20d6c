/*
 * Stand-in for the older Sina Weibo SDK class com.weibo.sdk.android.b_2 (obscured name): the app key
 * and redirect address of a sign-in, made by its static a(appKey, redirectUrl).
 */
package com.weibo.sdk.android;

public class b_2 {

    private String appKey;

    private String redirectUrl;

    private b_2(String appKey, String redirectUrl) {
        this.appKey = appKey;
        this.redirectUrl = redirectUrl;
    }

    public static b_2 a(String appKey, String redirectUrl) {
        return new b_2(appKey, redirectUrl);
    }
}
