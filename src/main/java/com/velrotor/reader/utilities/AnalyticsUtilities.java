package com.velrotor.reader.utilities;

import android.content.Context;

import com.velrotor.reader.utilities.statistic.AnalyticsTracker;

/**
 * Holds the app's one analytics tracker. No analytics service is configured, so the tracker is
 * the do-nothing AnalyticsTracker.AnalyticsTrackerProxy.
 */
public final class AnalyticsUtilities {

    private static final String TAG = AnalyticsUtilities.class.toString();

    private static AnalyticsTracker tracker;

    private AnalyticsUtilities() {
    }

    /**
     * Creates the tracker on the first call; later calls only hand it the context.
     */
    public static synchronized void setupTracker(Context context) {
        if (tracker == null) {
            tracker = AnalyticsTracker.AnalyticsTrackerProxy.newInstance(null);
        }
        tracker.setContext(context);
    }

    /**
     * The tracker; never null, also when setupTracker has not run (e.g. in the download service).
     */
    public static synchronized AnalyticsTracker getTracker() {
        if (tracker == null) {
            tracker = AnalyticsTracker.AnalyticsTrackerProxy.newInstance(null);
        }
        return tracker;
    }
}
