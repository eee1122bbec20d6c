/*
 * Static helpers: init builds a b.b_2 configuration from AppContext.getContext(), a fixed string
 * and Utils.getChannel(), sets debug mode off and passes the configuration to startWithConfigure.
 * onPause and onResume forward the caller's Context unchanged.
 */
package me.papa.analytics;

import android.content.Context;

import com.umeng.a.b;

import me.papa.AppContext;
import me.papa.utils.Utils;

public class UmengAnalytics {

    public static void init() {
        String appSecret = "YOUR_UMENG_APP_KEY";
        b.b_2 config = new b.b_2(AppContext.getContext(), appSecret, Utils.getChannel());
        b.setDebugMode(false);
        b.startWithConfigure(config);
    }

    public static void onPause(Context context) {
        b.onPause(context);
    }

    public static void onResume(Context context) {
        b.onResume(context);
    }
}
