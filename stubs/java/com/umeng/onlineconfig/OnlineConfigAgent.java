/*
 * Stand-in for the Umeng SDK's com.umeng.onlineconfig.OnlineConfigAgent: parameters the app reads
 * from Umeng's online configuration. Nothing is fetched, so every parameter is empty.
 */
package com.umeng.onlineconfig;

import android.content.Context;

public class OnlineConfigAgent {

    private static final OnlineConfigAgent INSTANCE = new OnlineConfigAgent();

    public static OnlineConfigAgent getInstance() {
        return INSTANCE;
    }

    public String getConfigParams(Context context, String key) {
        return "";
    }
}
