package com.evlalor.cashew.gcm;

import android.content.Context;

import com.google.android.a.b;

/**
 * A wrapper for the GCMBroadcastReceiver that changes it's intent service
 */
public class GCMCustomBroadcastReceiver extends b {
    @Override
    protected String a(Context context) {
        // The returned class name must match the GCMIntentService class in this package, or
        // messages reach no handler.
        return "com.evlalor.cashew.gcm.GCMIntentService";
    }
}
