package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the GCM client library's GCMBroadcastReceiver (not served): it passes every
 * REGISTRATION or RECEIVE broadcast it gets on to the app's intent service, named by
 * getGCMIntentServiceClassName.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "GCMBroadcastReceiver";

    @Override
    public final void onReceive(Context context, Intent intent) {
        String className = getGCMIntentServiceClassName(context);
        Log.v(TAG, intent.getAction() + " → " + className);
        Intent serviceIntent = new Intent(intent);
        serviceIntent.setClassName(context, className);
        context.startService(serviceIntent);
    }

    /** The intent service that handles the broadcasts; by default {package}.GCMIntentService. */
    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
