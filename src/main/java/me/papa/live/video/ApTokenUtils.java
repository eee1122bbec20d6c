package me.papa.live.video;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * Builds the access token that the live login (YCMediaRequest.YCLogin) hands to the media server:
 * the values in the order given, in the media SDK's little-endian wire form, ints as 4 bytes and
 * strings as a 2-byte length followed by their UTF-8 bytes.
 */
public class ApTokenUtils {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static byte[] genToken(String appId, String business, int version, int uid, int sid, int expireTime, String extend) {
        byte[] appIdBytes = appId.getBytes(UTF8);
        byte[] businessBytes = business.getBytes(UTF8);
        byte[] extendBytes = extend.getBytes(UTF8);
        ByteBuffer buffer = ByteBuffer.allocate(6 + appIdBytes.length + businessBytes.length + extendBytes.length + 16)
                .order(ByteOrder.LITTLE_ENDIAN);
        putString(buffer, appIdBytes);
        putString(buffer, businessBytes);
        buffer.putInt(version);
        buffer.putInt(uid);
        buffer.putInt(sid);
        buffer.putInt(expireTime);
        putString(buffer, extendBytes);
        return buffer.array();
    }

    private static void putString(ByteBuffer buffer, byte[] bytes) {
        buffer.putShort((short) bytes.length);
        buffer.put(bytes);
    }
}
