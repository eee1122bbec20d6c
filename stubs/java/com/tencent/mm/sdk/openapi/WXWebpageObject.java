/*
 * Stand-in for the older WeChat SDK's com.tencent.mm.sdk.openapi.WXWebpageObject: a shared link.
 */
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject {

    public String webpageUrl;
}
