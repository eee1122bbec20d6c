/*
 * Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelmsg.WXImageObject: a shared image, given as
 * a bitmap or as an address.
 */
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

public class WXImageObject {

    public Bitmap image;

    public String imageUrl;

    public WXImageObject() {
    }

    public WXImageObject(Bitmap image) {
        this.image = image;
    }
}
