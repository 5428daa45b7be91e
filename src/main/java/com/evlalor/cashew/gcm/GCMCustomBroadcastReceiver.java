package com.evlalor.cashew.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/**
 * A wrapper for the GCMBroadcastReceiver that changes it's intent service
 */
public class GCMCustomBroadcastReceiver extends GCMBroadcastReceiver {
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        // The returned class name must match the GCMIntentService class in this package, or
        // messages reach no handler.
        return "com.evlalor.cashew.gcm.GCMIntentService";
    }
}
