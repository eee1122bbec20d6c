/*
 * Defines the analytics operations the app calls, letting a backend such as FlurryAnalytics be
 * installed through AnalyticsManager. It covers sessions, error reports, plain, timed and
 * page-view events, and fragment-scoped click, operation and load-more events.
 */
package me.papa.analytics;

import android.content.Context;

import java.util.Map;

import me.papa.fragment.BaseFragment;

public interface AnalyticsLogger {

    void setLogEvents(boolean logEnabled);

    void setUserId(String userId);

    void onStartSession(Context context);

    /**
     * The two onError overloads differ only in the last argument: a Throwable or an error class
     * name.
     */
    void onError(String message, String errorId, Throwable throwable);

    void onError(String errorId, String message, String errorClass);

    void onEndSession(Context context);

    void endPvEvent(String event);

    void endTimedEvent(String eventName);

    void endTimedEvent(String eventName, Map<String, String> params);

    void logPvEvent(String event);

    void logPvEventOnce(String event);

    void logEvent(String event);

    void logEvent(String event, Map<String, String> params);

    void logEvent(String event, boolean timed);

    void logEvent(String event, Map<String, String> params, boolean timed);

    void logOnClick(BaseFragment fragment, String event);

    void logOnClick(BaseFragment fragment, String event, Map<String, String> params);

    void logOnOperation(BaseFragment fragment, String event);

    void logOnLoadMore(BaseFragment fragment, String event);

    void onPageView();

}
