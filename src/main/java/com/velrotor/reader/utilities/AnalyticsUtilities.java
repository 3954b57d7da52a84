package com.velrotor.reader.utilities;

import android.content.Context;

import com.velrotor.reader.utilities.statistic.AnalyticsTracker;

/**
 * Holds the app's one analytics tracker; no analytics service is configured, so it does nothing.
 */
public final class AnalyticsUtilities {

    private static AnalyticsTracker tracker;

    private AnalyticsUtilities() {
    }

    /**
     * Creates the shared tracker first if needed.
     */
    public static synchronized void setupTracker(Context context) {
        getTracker().setContext(context);
    }

    public static synchronized AnalyticsTracker getTracker() {
        if (tracker == null) {
            // Made once on first use and shared; synchronized so two threads cannot make two.
            tracker = AnalyticsTracker.AnalyticsTrackerProxy.newInstance(null);
        }
        return tracker;
    }
}
