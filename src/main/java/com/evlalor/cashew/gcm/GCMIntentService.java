package com.evlalor.cashew.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.google.android.gcm.GCMBaseIntentService;
import com.evlalor.cablepark.R;
import com.evlalor.cashew.InitActivity;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.data.AppCatalog;
import com.evlalor.cashew.data.cache.CouchbaseManager;
import com.evlalor.cashew.notifications.NotificationData;
import com.evlalor.cashew.notifications.NotificationHelper;
import com.evlalor.cashew.notifications.NotificationsModel;
import com.evlalor.cashew.push.PushPreferences;
import com.evlalor.cashew.tool.DeviceManager;

import java.io.IOException;
import java.util.GregorianCalendar;

/**
 * Intent service handling GCM registration events and incoming push messages.
 * The sender ID is read from the string resources.
 */
public class GCMIntentService extends GCMBaseIntentService {

    private static final String TAG = "GCMIntentService";

    @Override
    protected String[] getSenderIds(Context context) {
        // The sender ID is trimmed so stray whitespace in the string resource does not yield a
        // different sender.
        return new String[]{context.getString(R.string.gcm_sender_id).trim()};
    }

    /**
     * Method called on device registered
     *
     * @param context application's context.
     * @param regId   the GCM id use by the device to received notification
     */
    @Override
    protected void onRegistered(Context context, String regId) {
        Log.i(TAG, "Device registered: regId = " + regId);

        //Initialize configuration if not already done
        if (!AppGlobals.initialized) {
            // Registration can arrive before any activity has run, so global configuration is
            // loaded here first.
            InitActivity.initialize(context);
        }

        // For apps that are not standalone, register the device
        if (AppGlobals.packageSettings.type != AppGlobals.PackageType.Standalone) {
            // Standalone packages skip device tracking; all other package types report the new
            // registration ID.
            DeviceManager.getInstance(this).enableTracking(this, regId);
        }

        // Push preferences are synced after every registration, including re-registrations with a
        // new ID.
        PushPreferences.syncToRemote(context);
    }

    /**
     * Method called on device unregistered
     *
     * @param context application's context.
     * @param regId   the RegistrationId used for GCM.
     */
    @Override
    protected void onUnregistered(Context context, String regId) {
        Log.i(TAG, "Device unregistered");

        //Initialize configuration if not already done
        if (!AppGlobals.initialized) {
            InitActivity.initialize(context);
        }
        // Tracking is disabled even for standalone packages, unlike registration which skips them.
        DeviceManager.getInstance(this).disableTracking(this, regId);
    }

    /**
     * Method called on Notification receiver.
     */
    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.i(TAG, "Received message");

        //Initialize configuration if not already done
        if (!AppGlobals.initialized) {
            InitActivity.initialize(context);
        }

        Bundle extras = intent.getExtras();

        //Create the notification data from the data in the extras
        NotificationData data = new NotificationData();
        // The notification is stamped with the time of receipt on the device, not a time sent by
        // the server.
        data.date = GregorianCalendar.getInstance().getTime();
        // A missing notification_id yields 0 and missing app_id or message yield null; nothing
        // here rejects such a message.
        String notificationId = extras.getString("notification_id");
        data.id = notificationId != null ? Integer.parseInt(notificationId.trim()) : extras.getInt("notification_id");
        data.appId = extras.getString("app_id");
        data.appName = AppCatalog.getAppName(context, data.appId);
        data.message = extras.getString("message");

        //Store the notification in the model
        try {
            CouchbaseManager.open(context);
            // When no model can be deserialized the notification is not stored but is still shown
            // below.
            NotificationsModel model = NotificationsModel.deserialize();
            if (model != null) {
                model.addNotification(data);
                model.serialize();
            }
        } catch (IOException e) {
            // Storage failures are only logged so that the notification is still displayed.
            e.printStackTrace();
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }

        // The application context is passed so the notification does not hold on to the service.
        NotificationHelper.showNotificationData(context.getApplicationContext(), data);
    }

    /**
     * Method called when an error is received
     *
     * @param context application's context.
     * @param errorId an error id returned by the GCM service
     */
    @Override
    public void onError(Context context, String errorId) {
        Log.i(TAG, "Received error: " + errorId);
    }

    /**
     * Method called when a recoverable error is received
     *
     * @param context     application's context.
     * @param errorMessage error message
     */
    @Override
    protected boolean onRecoverableError(Context context, String errorMessage) {
        Log.i(TAG, "Received recoverable error: " + errorMessage);
        // The decision whether to retry is left to the base class.
        return super.onRecoverableError(context, errorMessage);
    }
}
