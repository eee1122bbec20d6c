/*
 * Stand-in for the Getui push SDK class com.igexin.sdk.b (obscured name): the object that
 * GexinSdkActivity hands to the page of a web push message as its "sdk" script interface.
 */
package com.igexin.sdk;

import android.content.Context;

import unnamed.in;

public class b {

    private GexinSdkActivity activity;

    private Context context;

    private String groupId;

    private String msgId;

    private in message;

    public b(GexinSdkActivity activity, Context context, String groupId, String msgId, in message) {
        this.activity = activity;
        this.context = context;
        this.groupId = groupId;
        this.msgId = msgId;
        this.message = message;
    }
}
