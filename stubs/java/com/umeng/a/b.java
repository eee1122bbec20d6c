/*
 * Stand-in for the Umeng analytics SDK class com.umeng.a.b (obscured name of its agent), with its
 * nested configuration b_2. Analytics stand-in: nothing is recorded or sent.
 */
package com.umeng.a;

import android.content.Context;

public class b {

    public static class b_2 {

        private String appKey;

        private String channel;

        public b_2(Context context, String appKey, String channel) {
            this.appKey = appKey;
            this.channel = channel;
        }
    }

    public static void setDebugMode(boolean debug) {
    }

    public static void startWithConfigure(b_2 config) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
