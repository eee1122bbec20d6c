/*
 * Stand-in for the WeChat SDK class com.tencent.mm.sdk.openapi.d, a share request under an obscured
 * name: a = transaction, b = message, c_3 = scene.
 */
package com.tencent.mm.sdk.openapi;

public class d {

    public String a;

    public WXMediaMessage b;

    public int c_3;
}
