/*
 * Stand-in for the WeChat SDK class com.tencent.mm.sdk.openapi.b, a WeChat handle under an obscured
 * name (made by e.a). It answers as a phone without WeChat, like WXAPIFactory's handle: not
 * installed, nothing registered, nothing sent.
 */
package com.tencent.mm.sdk.openapi;

public class b {

    b() {
    }

    /** Whether WeChat is installed. */
    public boolean a() {
        return false;
    }

    /** Registers the app id with WeChat; fails without WeChat. */
    public boolean a(String appId) {
        return a();
    }

    /** Sends a share request; without WeChat nothing is sent. */
    public boolean a(d req) {
        return a();
    }

    /** The API level of the installed WeChat, 0 without it. */
    public int b() {
        return 0;
    }
}
