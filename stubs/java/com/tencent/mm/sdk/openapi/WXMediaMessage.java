/*
 * Stand-in for the older WeChat SDK's com.tencent.mm.sdk.openapi.WXMediaMessage: the shared message.
 */
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {

    public String title;

    public String description;

    public byte[] thumbData;

    public Object mediaObject;
}
