package com.estimote.sdk.utils;

import android.util.Log;

/**
 * Stand-in for the Estimote SDK's logger L (the SDK is not served): the SDK stand-in logs its
 * debug lines only once debug logging is enabled.
 */
public class L {
    private static final String TAG = "EstimoteSDK";

    private static volatile boolean debug;

    private L() {
    }

    public static void enableDebugLogging(boolean enableDebugLogging) {
        debug = enableDebugLogging;
    }

    public static void d(String msg) {
        if (debug) {
            Log.d(TAG, msg);
        }
    }
}
