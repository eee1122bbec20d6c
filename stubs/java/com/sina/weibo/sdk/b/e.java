/*
 * Stand-in for the Sina Weibo SDK class com.sina.weibo.sdk.b.e (obscured name): the exception a share
 * may throw.
 */
package com.sina.weibo.sdk.b;

public class e extends c {

    public e(String message) {
        super(message);
    }
}
