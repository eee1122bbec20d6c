/*
 * Stand-in for the WeChat SDK class com.tencent.mm.sdk.openapi.e, the factory under an obscured name.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class e {

    public static b a(Context context, String appId) {
        return new b();
    }
}
