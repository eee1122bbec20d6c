/*
 * Stand-in for the older WeChat SDK's com.tencent.mm.sdk.openapi.WXImageObject: a shared image.
 */
package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;

public class WXImageObject {

    public Bitmap image;

    public WXImageObject(Bitmap image) {
        this.image = image;
    }
}
