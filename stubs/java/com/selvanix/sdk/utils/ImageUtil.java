/*
 * Stand-in for the Xiami music SDK's com.selvanix.sdk.utils.ImageUtil. The stand-in music service
 * (XiamiSDK.Server) keeps one image per song, so every size maps to that image's address.
 */
package com.selvanix.sdk.utils;

public class ImageUtil {

    public static String transferImgUrl(String url, int size) {
        return url;
    }
}
