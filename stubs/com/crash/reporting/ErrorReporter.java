package com.crash.reporting;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the crash-reporting service the app reports to (not served). It keeps the
 * reporter's calls and writes what it is given to the Android log.
 */
public class ErrorReporter {
    private static final String TAG = "ErrorReporter";

    public static void start(Context context) {
        Log.i(TAG, "started for " + context.getPackageName());
    }

    public static void setString(String key, String value) {
        Log.i(TAG, key + "=" + value);
    }

    public static void setInt(String key, int value) {
        Log.i(TAG, key + "=" + value);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "handled exception", throwable);
    }

    public static void report(Throwable throwable) {
        logException(throwable);
    }

    public static void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }
}
