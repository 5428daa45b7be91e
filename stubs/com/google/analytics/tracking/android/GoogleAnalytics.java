/*
 * Gives one logging Tracker per tracking id and sends nothing; setDryRun logs its flag without
 * keeping it, unlike the library, where the flag stops sending.
 */
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' GoogleAnalytics entry point (not served). It hands out one
 * logging {@link Tracker} per tracking id; nothing is sent anywhere.
 */
public class GoogleAnalytics {
    private static final String TAG = "GoogleAnalytics";

    private static GoogleAnalytics instance;

    private final Map<String, Tracker> trackers = new HashMap<String, Tracker>();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
            Log.i(TAG, "started for " + context.getPackageName());
        }
        return instance;
    }

    public void setDryRun(boolean dryRun) {
        Log.i(TAG, "dry run " + dryRun);
    }

    public synchronized Tracker getTracker(String trackingId) {
        Tracker tracker = trackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker(trackingId);
            trackers.put(trackingId, tracker);
            Log.i(TAG, "tracker " + trackingId);
        }
        return tracker;
    }

    public synchronized void closeTracker(Tracker tracker) {
        if (tracker != null && trackers.get(tracker.getTrackingId()) == tracker) {
            trackers.remove(tracker.getTrackingId());
            Log.i(TAG, "closed tracker " + tracker.getTrackingId());
        }
    }
}
