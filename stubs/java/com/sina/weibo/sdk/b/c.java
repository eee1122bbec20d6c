/*
 * Stand-in for the Sina Weibo SDK class com.sina.weibo.sdk.b.c (obscured name): the SDK's exception.
 */
package com.sina.weibo.sdk.b;

public class c extends RuntimeException {

    public c(String message) {
        super(message);
    }
}
