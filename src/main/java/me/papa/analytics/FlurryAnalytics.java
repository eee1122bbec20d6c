/*
 * Implements AnalyticsLogger by forwarding each call to the static FlurryAgent API, so all
 * instances share one agent state. Construction configures and initialises the agent; after that,
 * session, event and error calls pass straight through. Page-view names get a "pv_" prefix, and
 * fragment-scoped events get an underscore and the fragment's simple name. The click, operation
 * and load-more methods log an untimed event and close it at once. After construction, the
 * logEnabled field only gates local debug lines.
 */
package me.papa.analytics;

import android.content.Context;
import android.location.Criteria;

import com.flurry.android.FlurryAgent;

import java.util.Map;

import me.papa.AppContext;
import me.papa.fragment.BaseFragment;
import me.papa.utils.Log;
import me.papa.utils.Utils;

public class FlurryAnalytics implements AnalyticsLogger {

    private boolean logEnabled = false;

    public FlurryAnalytics() {
        // The public constructor turns off location reporting and uncaught-exception capture, and
        // turns local logging on.
        this(false, false, true);
    }

    private FlurryAnalytics(boolean locationTrack, boolean catchUnKnowException,
                            boolean logEnabled) {
        // All agent settings are applied before FlurryAgent.init, which receives
        // AppContext.getContext().
        FlurryAgent.setReportLocation(locationTrack);
        FlurryAgent.setCaptureUncaughtExceptions(catchUnKnowException);
        this.logEnabled = logEnabled;
        FlurryAgent.setLogEnabled(logEnabled);
        // The version name joins server version and channel with a dot, e.g. "2.3" and "market"
        // give "2.3.market".
        FlurryAgent.setVersionName(Utils.getServerVersionName() + "." + Utils.getChannel());
        // Agent event logging is switched on whatever logEnabled is; setLogEvents can change it
        // later.
        FlurryAgent.setLogEvents(true);
        FlurryAgent.init(AppContext.getContext(), "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void endPvEvent(String event) {
        // Uses the same "pv_" prefix as logPvEvent, so endPvEvent("home") closes the timed event
        // that logPvEvent("home") opened.
        event = "pv_" + event;
        FlurryAgent.endTimedEvent(event);
    }

    @Override
    public void endTimedEvent(String eventName) {
        FlurryAgent.endTimedEvent(eventName);
    }

    @Override
    public void endTimedEvent(String eventName, Map<String, String> params) {
        FlurryAgent.endTimedEvent(eventName, params);
    }

    @Override
    public void logEvent(String event) {
        if (logEnabled) {
            Log.d("FlurryAnalytics", event);
        }
        // Unlike logEvent(event, params), this overload starts a timed event, which stays open
        // until endTimedEvent gets the same name.
        FlurryAgent.logEvent(event, true);
    }

    @Override
    public void logEvent(String event, Map<String, String> params) {
        logEvent(event, params, false);
    }

    @Override
    public void logEvent(String event, boolean timed) {
        if (logEnabled) {
            Log.d("FlurryAnalytics", event);
        }
        FlurryAgent.logEvent(event, timed);
    }

    @Override
    public void logEvent(String event, Map<String, String> mMap, boolean logAllCalls) {
        if (logEnabled) {
            Log.d("FlurryAnalytics", event + " mMap=" + mMap);
        }
        FlurryAgent.logEvent(event, mMap, logAllCalls);
    }

    @Override
    public void logOnClick(BaseFragment fragment, String event) {
        // C_PLAY from a fragment named PlayerFragment becomes "c_play_PlayerFragment", is logged
        // untimed and is ended straight away. A null fragment throws NullPointerException before
        // anything is logged.
        event = event + "_" + fragment.getSimpleName();
        logEvent(event, false);
        endTimedEvent(event);
    }

    @Override
    public void logOnClick(BaseFragment fragment, String event, Map<String, String> params) {
        event = event + "_" + fragment.getSimpleName();
        logEvent(event, params, false);
        endTimedEvent(event);
    }

    @Override
    public void logOnOperation(BaseFragment fragment, String event) {
        event = event + "_" + fragment.getSimpleName();
        logEvent(event, false);
        endTimedEvent(event);
    }

    @Override
    public void logOnLoadMore(BaseFragment fragment, String event) {
        event = event + "_" + fragment.getSimpleName();
        logEvent(event, false);
        endTimedEvent(event);
    }

    @Override
    public void logPvEvent(String event) {
        event = "pv_" + event;
        if (logEnabled) {
            Log.d("FlurryAnalytics", event);
        }
        FlurryAgent.logEvent(event, true);
    }

    @Override
    public void logPvEventOnce(String event) {
        event = "pv_" + event;
        if (logEnabled) {
            Log.d("FlurryAnalytics", event);
        }
        // Logged untimed and ended at once, so unlike logPvEvent, nothing stays open for
        // endPvEvent.
        FlurryAgent.logEvent(event, false);
        endTimedEvent(event);
    }

    /**
     * 监控停止
     *
     * @param context
     */
    @Override
    public void onEndSession(Context context) {
        // Any Throwable from the agent is printed and swallowed, so ending a session never throws
        // to the caller.
        try {
            FlurryAgent.onEndSession(context);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(String errorId, String errorMessage, String errorClass) {
        FlurryAgent.onError(errorId, errorMessage, errorClass);

    }

    @Override
    public void onError(String errorMessage, String errorId, Throwable throwable) {
        FlurryAgent.onError(errorMessage, errorId, throwable);

    }

    @Override
    public void onPageView() {
        FlurryAgent.onPageView();
    }

    /**
     * 启动监控
     *
     * @param context
     */
    @Override
    public void onStartSession(Context context) {
        try {
            // Uses the same string literal that init received; failures are swallowed as in
            // onEndSession.
            FlurryAgent.onStartSession(context, "YOUR_FLURRY_API_KEY");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * setAge, setGender and setLocationCriteria are not in AnalyticsLogger, so callers need a
     * FlurryAnalytics reference to reach them.
     */
    public void setAge(int age) {
        FlurryAgent.setAge(age);

    }

    public void setGender(byte gender) {
        FlurryAgent.setGender(gender);
    }

    public void setLocationCriteria(Criteria criteria) {
        FlurryAgent.setLocationCriteria(criteria);
    }

    @Override
    public void setLogEvents(boolean logEvents) {
        // Changes only the agent's setting; the logEnabled field, and with it the local debug
        // lines, stays as constructed.
        FlurryAgent.setLogEvents(logEvents);
    }

    @Override
    public void setUserId(String userId) {
        FlurryAgent.setUserId(userId);
    }
}
