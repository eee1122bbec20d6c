/*
 * Stand-in for the older WeChat SDK's com.tencent.mm.sdk.openapi.WXMusicObject: a shared piece of music.
 */
package com.tencent.mm.sdk.openapi;

public class WXMusicObject {

    public String musicUrl;
}
