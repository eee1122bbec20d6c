/*
 * Stand-in for the Renren SDK's com.renn.rennsdk.codec.Base64: standard Base64 without line breaks.
 */
package com.renn.rennsdk.codec;

public class Base64 {

    public static byte[] encodeBase64(byte[] data) {
        return android.util.Base64.encode(data, android.util.Base64.NO_WRAP);
    }
}
