/*
 * Stand-in for the Flurry analytics SDK's com.flurry.android.FlurryAgent. Analytics stand-in:
 * nothing is recorded or sent.
 */
package com.flurry.android;

import android.content.Context;
import android.location.Criteria;

import java.util.Map;

public class FlurryAgent {

    public static void init(Context context, String apiKey) {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static void logEvent(String eventId, boolean timed) {
    }

    public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
    }

    public static void endTimedEvent(String eventId) {
    }

    public static void endTimedEvent(String eventId, Map<String, String> parameters) {
    }

    public static void onError(String errorId, String message, String errorClass) {
    }

    public static void onError(String errorId, String message, Throwable exception) {
    }

    public static void onPageView() {
    }

    public static void setAge(int age) {
    }

    public static void setGender(byte gender) {
    }

    public static void setUserId(String userId) {
    }

    public static void setLogEnabled(boolean enabled) {
    }

    public static void setLogEvents(boolean logEvents) {
    }

    public static void setReportLocation(boolean reportLocation) {
    }

    public static void setLocationCriteria(Criteria criteria) {
    }

    /**
     * Installs no handler, unlike Flurry, which reports uncaught exceptions when capture is on;
     * crashes reach whatever handler the app has.
     */
    public static void setCaptureUncaughtExceptions(boolean capture) {
    }

    public static void setVersionName(String versionName) {
    }
}
