package com.zalsaza.live;

/**
 * A user of the channel as the native layer delivers it to the session callback; the native side
 * fills the fields.
 */
public class YComUser {
    private int uid;
    private int clientId;
    private int clientType;

    public int getUid() {
        return uid;
    }

    public int getClientId() {
        return clientId;
    }

    public int getClientType() {
        return clientType;
    }
}
