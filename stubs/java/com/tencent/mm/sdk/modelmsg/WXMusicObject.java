/*
 * Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelmsg.WXMusicObject: a shared piece of music.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXMusicObject {

    public String musicUrl;
}
