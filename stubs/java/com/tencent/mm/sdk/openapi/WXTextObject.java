/*
 * Stand-in for the older WeChat SDK's com.tencent.mm.sdk.openapi.WXTextObject: a shared text.
 */
package com.tencent.mm.sdk.openapi;

public class WXTextObject {

    public String text;
}
