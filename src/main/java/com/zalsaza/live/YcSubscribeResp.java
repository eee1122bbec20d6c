package com.zalsaza.live;

/**
 * Answer to a video subscription as the native layer delivers it to the session callback; the
 * native side fills the fields. YCMedia passes it on as a YCMessage.StartSubcribeVideoInfo.
 */
public class YcSubscribeResp {
    private int msgID;
    private int requestId;
    private int resultCode;
    private String errorMessage;
    private int videoWidth;
    private int videoHeight;

    public int getMsgID() {
        return msgID;
    }

    public int getRequestId() {
        return requestId;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }
}
