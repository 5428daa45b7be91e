package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker (not served): it writes every hit it is sent to the
 * Android log, with the custom dimensions set at that time.
 */
public class Tracker {
    private static final String TAG = "GATracker";

    private final String trackingId;
    private final Map<Integer, String> customDimensions = new HashMap<Integer, String>();
    private boolean startSession;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public String getTrackingId() {
        return trackingId;
    }

    /** The next hit starts a new session. */
    public void setStartSession(boolean startSession) {
        this.startSession = startSession;
    }

    public void setCustomDimension(int index, String value) {
        customDimensions.put(index, value);
    }

    public void sendView(String screenName) {
        log("view " + screenName);
    }

    public void sendEvent(String category, String action, String label, Long value) {
        log("event " + category + "/" + action + "/" + label + "/" + value);
    }

    private void log(String hit) {
        Log.i(TAG, trackingId + (startSession ? " (new session) " : " ") + hit + " dimensions " + customDimensions);
        startSession = false;
    }
}
