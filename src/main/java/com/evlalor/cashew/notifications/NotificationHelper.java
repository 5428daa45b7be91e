/*
 * Posts, updates and cancels system notifications. When an activity is in front, it shows unread
 * stored notifications as a chain of dialogs instead. Notifications are keyed by an int id, so
 * posting again with an id replaces the earlier notification and cancel removes it. Standalone
 * packages use the app's own icon; other package types use the target app's catalog icon with a
 * default status-bar icon. The dialog path reads and writes the stored notifications model, not
 * the data passed in.
 */
package com.evlalor.cashew.notifications;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.InitActivity;
import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.data.AppCatalog;
import com.evlalor.cashew.launcher.LauncherActivity;
import com.evlalor.cashew.tool.AppUtils;

import java.util.List;

public class NotificationHelper {


    /**
     * Posts a high-priority notification titled with the app name. It has no content intent, and
     * because alert-once is off, posting the same id again alerts again.
     */
    public static void  showSimpleNotification(Context context,String message,int id){
        NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        String title = context.getString(R.string.app_name);
        Bitmap largeIcon = ((BitmapDrawable)context.getResources().getDrawable(com.evlalor.cablepark.R.drawable.app_icon)).getBitmap();

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(message);

        Notification notification = new NotificationCompat.Builder(context).
                setSmallIcon(com.evlalor.cablepark.R.drawable.app_icon).setLargeIcon(largeIcon).
                setContentTitle(title).setContentText(message).setTicker(message).setAutoCancel(true).
                setOnlyAlertOnce(false).setPriority(Notification.PRIORITY_HIGH).setStyle(style).build();


        mNotificationManager.notify(id, notification);
    }


    /**
     * The title is the notification title string, a space, then the app's catalog name. Tapping
     * opens the launcher entry activity with a launcher-style intent.
     */
    public static void showAppNotification(Context context, int id, String appId, String message) {

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String title = AppCatalog.getAppName(context, appId);
        Bitmap largeIcon = null;
        int resourceId = 0;

        if (AppGlobals.packageSettings.type == AppGlobals.PackageType.Standalone) {
            largeIcon = ((BitmapDrawable) context.getResources().getDrawable(com.evlalor.cablepark.R.drawable.app_icon)).getBitmap();
            resourceId = com.evlalor.cablepark.R.drawable.app_icon;
        } else {
            largeIcon = AppCatalog.getAppIcon(context, appId);
            resourceId = com.evlalor.cablepark.R.drawable.ic_stat_default;
        }

        Intent intent1 = new Intent(context, InitActivity.class);
        intent1.setAction(Intent.ACTION_MAIN);
        intent1.addCategory(Intent.CATEGORY_LAUNCHER);

        // Request code 0 with FLAG_UPDATE_CURRENT means a matching earlier PendingIntent is reused
        // and updated, not duplicated.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(message);

        // Alert-once keeps a re-post under the same id from playing the default notification sound
        // again.
        Notification notification = new NotificationCompat.Builder(context).setSmallIcon(resourceId).setLargeIcon(largeIcon).setContentTitle(context.getString(com.evlalor.cablepark.R.string.notification_title) + " " + title).
                setContentText(message).setTicker(message).setContentIntent(contentIntent).setAutoCancel(true).
                setOnlyAlertOnce(true).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).setPriority(Notification.PRIORITY_DEFAULT).setStyle(style).build();


        mNotificationManager.notify(id, notification);

    }

    /**
     * Returns a builder with icon, app-name title and tap intent but no text, for
     * updateProgressNotification to complete and post. The tap opens the standalone app activity
     * or the launcher, depending on package type.
     */
    public static NotificationCompat.Builder createNotificationBuilder(Context context, String appId) {
        Intent notificationIntent = new Intent(context, (AppGlobals.packageSettings.type == AppGlobals.PackageType.Standalone)? CashewActivity.class : LauncherActivity.class);

        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        Bitmap icon = null;
        int iconId = 0;

        // A null appId falls back to the app's own icon even in launcher packages, because there
        // is no app to look up in the catalog.
        if (AppGlobals.packageSettings.type == AppGlobals.PackageType.Standalone || appId == null) {
            icon = ((BitmapDrawable) context.getResources().getDrawable(com.evlalor.cablepark.R.drawable.app_icon)).getBitmap();
            iconId = com.evlalor.cablepark.R.drawable.app_icon;
        } else {
            icon = AppCatalog.getAppIcon(context, appId);
            iconId = com.evlalor.cablepark.R.drawable.ic_stat_default;
        }

        String title = context.getString(R.string.app_name);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(iconId).setLargeIcon(icon)
                .setContentTitle(title)
                .setContentIntent(intent).setOnlyAlertOnce(true);
        return builder;
    }

    /**
     * A currentPos of -1 marks the end: the notification stops being ongoing, cancels on tap and
     * gets its final small icon. Example: max 10 and currentPos 3 show an ongoing bar at three
     * tenths. Each call rebuilds from the same builder and replaces the notification with this id.
     */
    public static void updateProgressNotification(Context context, NotificationCompat.Builder builder,int id,String message,int max,int currentPos) {

        builder.setProgress(max, currentPos, false).setOngoing(currentPos != -1).setAutoCancel(currentPos == -1).
                setContentText(message).setTicker(message);

        if (currentPos == -1) {
            if (AppGlobals.packageSettings.type == AppGlobals.PackageType.Standalone) {
                builder.setSmallIcon(com.evlalor.cablepark.R.drawable.app_icon);
            } else {
                builder.setSmallIcon(com.evlalor.cablepark.R.drawable.ic_stat_default);
            }

        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, builder.build());
    }

    public static void cancelNotification(Context context, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(id);
    }

    /**
     * Does nothing without a foreground activity. Otherwise it loads the model in the background
     * and shows the oldest unshown notification in a dialog that cannot be cancelled. It then
     * marks that notification shown, saves the model and removes its system notification. Pressing
     * OK calls this method again when more than one was unshown, so each dialog opens the next.
     */
    public static synchronized void showNextNotificationDialog() {
        final Activity activity = AppGlobals.foregroundActivity;
        if (activity != null) {
            final AsyncTask task = new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    final NotificationsModel model = NotificationsModel.deserialize();

                    if (model != null) {
                        final List<NotificationData> newNotifications = model.getNewNotifications();
                        final int count = newNotifications.size();
                        if (count > 0) {
                            // getNewNotifications returns oldest first, so index 0 is the earliest
                            // unshown notification.
                            final NotificationData data = newNotifications.get(0);

                            // The dialog must be built on the UI thread; the lines after this
                            // block still run in the background.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(activity).setTitle(activity.getString(com.evlalor.cablepark.R.string.notification_title) + " " + data.appName).setMessage(data.message)
                                            .setCancelable(false).setNeutralButton(com.evlalor.cablepark.R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // count was taken before this notification was
                                                    // marked shown, so a count of 1 means it was the
                                                    // last one.
                                                    if (count > 1) {
                                                        showNextNotificationDialog();
                                                    }
                                                }
                                            });
                                    dialog.show();
                                }
                            });

                            // Saving shown = true is what keeps the next call, which reloads the
                            // model, from picking this notification again.
                            data.shown = true;
                            model.serialize();
                            cancelNotification(activity, data.id);
                        }
                    }
                    return null;
                }
            };

            AppUtils.executeTask(task);
        }
    }

    /**
     * With no activity in front, the data is posted as a system notification. Otherwise a dialog
     * is drawn from the stored model, so the data appears there only if it was saved to the model
     * first.
     */
    public static void showNotificationData(Context context, NotificationData data) {
        if (AppGlobals.foregroundActivity == null) {
                showAppNotification(context.getApplicationContext(), data.id, data.appId, data.message);
            } else {
                showNextNotificationDialog();
            }
    }
}
