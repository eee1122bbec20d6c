/*
 * Stand-in for the Sina Weibo SDK class com.sina.weibo.sdk.c.j (obscured name): a helper that makes
 * unique ids.
 */
package com.sina.weibo.sdk.c;

import java.util.UUID;

public class j {

    public static String generateGUID() {
        return UUID.randomUUID().toString();
    }
}
