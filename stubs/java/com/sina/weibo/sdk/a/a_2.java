/*
 * Stand-in for the Sina Weibo SDK class com.sina.weibo.sdk.a.a_2 (obscured name): the app key,
 * redirect address and scope of a sign-in.
 */
package com.sina.weibo.sdk.a;

import android.content.Context;

public class a_2 {

    private String appKey;

    private String redirectUrl;

    private String scope;

    public a_2(Context context, String appKey, String redirectUrl, String scope) {
        this.appKey = appKey;
        this.redirectUrl = redirectUrl;
        this.scope = scope;
    }
}
