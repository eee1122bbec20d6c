/*
 * Stand-in for the Xiami music SDK's com.selvanix.sdk.utils.Encryptor. The real service hands out
 * listen addresses in an encoded form; the stand-in service (XiamiSDK.Server) keeps plain
 * addresses, so there is nothing to decode and an address comes back as it is.
 */
package com.selvanix.sdk.utils;

public class Encryptor {

    public static String decryptUrl(String url) {
        return url;
    }
}
