/*
 * Holds one static AnalyticsLogger, null until setAnalyticsLogger runs; the getter returns
 * whatever was set last.
 */
package me.papa.analytics;

public class AnalyticsManager {

    private static AnalyticsLogger analyticsLogger;

    public static AnalyticsLogger getAnalyticsLogger() {
        return analyticsLogger;
    }

    public static void setAnalyticsLogger(
            AnalyticsLogger analyticsLogger) {
        AnalyticsManager.analyticsLogger = analyticsLogger;
    }

}
