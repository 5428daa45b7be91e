package com.google.analytics.tracking.android;

import android.util.Log;

/**
 * Stand-in for Google Analytics' GAServiceManager (not served). There is no analytics service
 * here: it keeps the dispatch period and logs each dispatch request.
 */
public class GAServiceManager {
    private static final String TAG = "GAServiceManager";

    private static GAServiceManager instance;

    private int dispatchPeriod = 1800;

    public static synchronized GAServiceManager getInstance() {
        if (instance == null) {
            instance = new GAServiceManager();
        }
        return instance;
    }

    public void setDispatchPeriod(int dispatchPeriodInSeconds) {
        dispatchPeriod = dispatchPeriodInSeconds;
        Log.i(TAG, "dispatch period " + dispatchPeriodInSeconds + " s");
    }

    public void dispatch() {
        Log.i(TAG, "dispatch (period " + dispatchPeriod + " s)");
    }
}
