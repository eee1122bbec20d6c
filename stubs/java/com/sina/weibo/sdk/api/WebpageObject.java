/*
 * Stand-in for the Sina Weibo SDK's com.sina.weibo.sdk.api.WebpageObject: the link of a Weibo message.
 */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class WebpageObject {

    public String identify;

    public String title;

    public String description;

    public String actionUrl;

    private Bitmap thumbImage;

    public void setThumbImage(Bitmap thumbImage) {
        this.thumbImage = thumbImage;
    }
}
