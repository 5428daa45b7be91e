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

    public static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /** Every device can take push messages from this stand-in, so this never throws. */
    public static void checkDevice(Context context) {
        Log.d(TAG, "device supports push");
    }

    /**
     * Checks that the manifest declares the package's C2D_MESSAGE permission and receivers for the
     * REGISTRATION and RECEIVE actions; throws IllegalStateException otherwise.
     */
    public static void checkManifest(Context context) {
        String packageName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        String permission = packageName + ".permission.C2D_MESSAGE";
        try {
            packageManager.getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
        checkReceiver(packageManager, packageName, INTENT_FROM_GCM_REGISTRATION_CALLBACK);
        checkReceiver(packageManager, packageName, INTENT_FROM_GCM_MESSAGE);
    }

    private static void checkReceiver(PackageManager packageManager, String packageName, String action) {
        Intent intent = new Intent(action);
        intent.setPackage(packageName);
        List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(intent, 0);
        if (receivers == null || receivers.isEmpty()) {
            throw new IllegalStateException("No receiver for action " + action + " in " + packageName);
        }
    }

    /** Registers the app for the given senders and delivers the registration id by broadcast. */
    public static void register(Context context, String... senderIds) {
        String regId = getRegistrationId(context);
        if (regId.length() == 0) {
            regId = UUID.randomUUID().toString();
        }
        Log.i(TAG, "registering " + context.getPackageName() + " for senders " + join(senderIds));
        setRegistrationId(context, regId);
        Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        intent.putExtra(EXTRA_REGISTRATION_ID, regId);
        context.sendBroadcast(intent);
    }

    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    /** The stored registration id, or "" when the app is not registered. */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    public static boolean isRegisteredOnServer(Context context) {
        return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    static void setRegistrationId(Context context, String regId) {
        getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    static void clearRegistrationId(Context context) {
        getPreferences(context).edit().remove(PROPERTY_REG_ID).putBoolean(PROPERTY_ON_SERVER, false).commit();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static String join(String[] values) {
        return values == null ? "" : String.join(",", values);
    }
}
