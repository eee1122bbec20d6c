/*
 * Stand-in for the older Sina Weibo SDK's com.weibo.sdk.android.WeiboException.
 */
package com.weibo.sdk.android;

public class WeiboException extends Exception {

    public WeiboException(String message) {
        super(message);
    }
}
