package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the GCM client library's GCMRegistrar (not served). There is no push service
 * here: register() makes a registration id itself, keeps it, and hands it to the app the way the
 * service would, as a com.google.android.c2dm.intent.REGISTRATION broadcast to the app's package
 * (extra "registration_id"), which the app's GCMBroadcastReceiver passes on to its intent service.
 */
public final class GCMRegistrar {
    private static final String TAG = "GCMRegistrar";

    static final String REGISTRATION_ACTION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String MESSAGE_ACTION = "com.google.android.c2dm.intent.RECEIVE";
    static final String REGISTRATION_ID_EXTRA = "registration_id";

    private static final String PREFERENCES = "push_registration";
    private static final String REGISTRATION_ID = "registration_id";
    private static final String REGISTERED_ON_SERVER = "registered_on_server";

    private GCMRegistrar() {
    }

    /** Every device takes push messages from this stand-in, so this never throws. */
    public static void checkDevice(Context context) {
        Log.d(TAG, "push messages supported");
    }

    /**
     * Checks that the manifest declares the package's C2D_MESSAGE permission and a receiver for
     * registrations and one for messages; throws IllegalStateException otherwise.
     */
    public static void checkManifest(Context context) {
        String packageName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        String permission = packageName + ".permission.C2D_MESSAGE";
        try {
            packageManager.getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("the manifest of " + packageName + " declares no permission " + permission);
        }
        checkReceiver(packageManager, packageName, REGISTRATION_ACTION);
        checkReceiver(packageManager, packageName, MESSAGE_ACTION);
    }

    private static void checkReceiver(PackageManager packageManager, String packageName, String action) {
        Intent intent = new Intent(action);
        intent.setPackage(packageName);
        List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(intent, 0);
        if (receivers == null || receivers.isEmpty()) {
            throw new IllegalStateException("the manifest of " + packageName + " has no receiver for " + action);
        }
    }

    /** Registers the app for the given senders and delivers the registration id by broadcast. */
    public static void register(Context context, String... senderIds) {
        String regId = getRegistrationId(context);
        if (regId.length() == 0) {
            regId = UUID.randomUUID().toString();
        }
        Log.i(TAG, "registering " + context.getPackageName() + " for senders " + String.join(",", senderIds));
        setRegistrationId(context, regId);
        Intent intent = new Intent(REGISTRATION_ACTION);
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        intent.putExtra(REGISTRATION_ID_EXTRA, regId);
        context.sendBroadcast(intent);
    }

    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    /** The stored registration id, or "" when the app is not registered. */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(REGISTRATION_ID, "");
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        getPreferences(context).edit().putBoolean(REGISTERED_ON_SERVER, flag).commit();
    }

    static void setRegistrationId(Context context, String regId) {
        getPreferences(context).edit().putString(REGISTRATION_ID, regId).commit();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
