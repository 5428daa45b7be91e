package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the GCM client library's GCMBaseIntentService (not served): it reads the
 * REGISTRATION and RECEIVE intents the GCMBroadcastReceiver starts it with and calls the app's
 * onRegistered and onMessage. The stand-in's registration neither fails nor unregisters, so
 * onUnregistered, onError and onRecoverableError are only there for the app to override.
 */
public abstract class GCMBaseIntentService extends IntentService {
    private static final String TAG = "GCMBaseIntentService";

    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    protected abstract String[] getSenderIds(Context context);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    /** Whether to register again after the error; yes unless the app says otherwise. */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (GCMRegistrar.REGISTRATION_ACTION.equals(intent.getAction())) {
            String registrationId = intent.getStringExtra(GCMRegistrar.REGISTRATION_ID_EXTRA);
            GCMRegistrar.setRegistrationId(context, registrationId);
            onRegistered(context, registrationId);
        } else if (GCMRegistrar.MESSAGE_ACTION.equals(intent.getAction())) {
            onMessage(context, intent);
        } else {
            Log.w(TAG, "no push intent: " + intent.getAction());
        }
    }
}
