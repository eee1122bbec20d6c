/*
 * Stand-in for the Getui push SDK's com.igexin.sdk.PushManager. Push stand-in: initialize connects to
 * nothing, so no client id is issued and no message ever arrives.
 */
package com.igexin.sdk;

import android.content.Context;

public class PushManager {

    private static final PushManager INSTANCE = new PushManager();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
    }
}
