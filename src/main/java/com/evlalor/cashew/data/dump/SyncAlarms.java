/*
 * Keeps one daily sync alarm per app id and records each app's state in a JSON string in the
 * default shared preferences, shaped like {appId: {"enabled": bool, cacheKey: millis}}. Every read
 * goes through loadConfig and every write through saveConfig, so the stored string is the only
 * shared state. setSyncAlarm schedules or cancels the alarm and then stores the enabled flag.
 * rescheduleAll and cancelAll replay setSyncAlarm for every enabled app. wasRunToday and
 * markRunToday keep per-app markers in the same JSON so that a task runs at most once per calendar
 * day.
 */
package com.evlalor.cashew.data.dump;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.crash.reporting.ErrorReporter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncAlarms {

    /**
     * Enables or disables the daily sync alarm for the given app.
     */
    public static void setSyncAlarm(Context context, String appId, boolean enabled) {
        // The PendingIntent is rebuilt from the app id on every call. Because it matches the one
        // built by an earlier call, cancel finds the alarm that call set.
        PendingIntent alarmIntent = buildPendingIntent(context, appId);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (enabled) {
            // This is read before storeSyncEnabled runs, so it holds the state from before this
            // call. It only decides whether to cancel first and which message is logged.
            boolean alreadyEnabled = isSyncEnabled(context, appId);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());

            // Next 2:00, today or tomorrow
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 2);  // sync at 2:00 AM
            if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }

            if (alreadyEnabled) {
                alarmManager.cancel(alarmIntent);
            }
            // RTC_WAKEUP uses wall-clock time and wakes the device. INTERVAL_DAY repeats the alarm
            // every day from that 02:00 start.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
            storeSyncEnabled(context, appId, true);
            if (alreadyEnabled) {
                Log.d("SyncHelper", "sync alarm updated for app " + appId + " to " + DateFormat.getDateTimeInstance().format(calendar.getTime()));
            } else {
                Log.d("SyncHelper", "sync alarm set for app " + appId + " to " + DateFormat.getDateTimeInstance().format(calendar.getTime()));
            }
        } else {
            alarmManager.cancel(alarmIntent);
            // Besides removing the alarm, this also cancels the PendingIntent itself.
            alarmIntent.cancel();
            storeSyncEnabled(context, appId, false);
            Log.d("SyncHelper", "sync alarm removed for app " + appId);
        }
    }

    /**
     * Cancels and sets again the sync alarms of all enabled apps.
     */
    public static void rescheduleAll(Context context) {
        // The list has to be taken before cancelAll, because cancelAll stores enabled=false for
        // each app. After that, getEnabledApps would return nothing and no alarm would be set
        // again.
        List<String> appIds = getEnabledApps(context);
        cancelAll(context);
        for (String appId : appIds) {
            setSyncAlarm(context, appId, true);
        }
    }

    /**
     * Cancels all the sync alarms.
     */
    public static void cancelAll(Context context) {
        // Each call stores enabled=false for the app, so after this loop getEnabledApps returns
        // none of these apps.
        for (String appId : getEnabledApps(context)) {
            setSyncAlarm(context, appId, false);
        }
    }

    private static PendingIntent buildPendingIntent(Context context, String appId) {
        Intent intent = new Intent(context, SyncReceiver.class);
        intent.setAction(context.getPackageName() + ".SYNC");
        intent.putExtra("app_id", appId);
        intent.addCategory(context.getPackageName());
        intent.setData(Uri.parse("kw://app/" + appId));
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    /**
     * An entry is skipped when its value is not a JSON object or lacks enabled=true. The result
     * keeps the order of keys().
     */
    private static List<String> getEnabledApps(Context context) {
        JSONObject conf = loadConfig(context);
        List<String> appIds = new ArrayList<>();
        Iterator<String> keys = conf.keys();
        while (keys.hasNext()) {
            String appId = keys.next();
            JSONObject app = conf.optJSONObject(appId);
            if (app != null && app.optBoolean("enabled", false)) {
                appIds.add(appId);
            }
        }
        return appIds;
    }

    /**
     * An app with no entry counts as disabled.
     */
    private static boolean isSyncEnabled(Context context, String appId) {
        JSONObject conf = loadConfig(context);
        if (conf.has(appId)) {
            return conf.optJSONObject(appId).optBoolean("enabled", false);
        }
        return false;
    }

    /**
     * The app's object is created if it is absent, and other keys such as run markers are kept.
     * The whole config is then written back. On a JSONException the error is reported and nothing
     * is saved.
     */
    private static void storeSyncEnabled(Context context, String appId, boolean enabled) {
        try {
            JSONObject conf = loadConfig(context);
            JSONObject current = conf.optJSONObject(appId);
            if (current == null) {
                current = new JSONObject();
                conf.put(appId, current);
            }
            current.put("enabled", enabled);
            saveConfig(context, conf);
        } catch (JSONException je) {
            je.printStackTrace();
            ErrorReporter.report(je);
        }
    }

    /**
     * Returns true only when the stored value equals today's local midnight; the default -1 never
     * matches. For example, a mark made at 10:00 stores that day's 00:00. On the next day
     * todayMillis is 24 hours later, so this returns false.
     */
    public static boolean wasRunToday(Context context, String appId, String cacheKey) {
        JSONObject conf = loadConfig(context);
        JSONObject appConf = conf.optJSONObject(appId);
        if (appConf != null) {
            long time = appConf.optLong(cacheKey, -1);
            return time == todayMillis();
        }
        return false;
    }

    public static void markRunToday(Context context, String appId, String cacheKey) {
        try {
            JSONObject conf = loadConfig(context);
            JSONObject appConf = conf.optJSONObject(appId);
            if (appConf == null) {
                appConf = new JSONObject();
                conf.put(appId, appConf);
            }
            // The day's midnight is stored instead of the current time, so that any check later
            // the same day matches exactly in wasRunToday.
            appConf.put(cacheKey, todayMillis());
            saveConfig(context, conf);
        } catch (JSONException je) {
            je.printStackTrace();
            ErrorReporter.report(je);
        }
    }

    /**
     * Takes the current time in the default time zone and truncates it to 00:00:00.000.
     */
    private static long todayMillis() {
        Calendar today = GregorianCalendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return today.getTimeInMillis();
    }

    private static JSONObject loadConfig(Context context) {
        JSONObject conf;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing key yields "{}", which parses to an empty config.
            String content = prefs.getString("syncAlarmsConf", "{}");
            conf = new JSONObject(content);
        } catch (JSONException je) {
            je.printStackTrace();
            ErrorReporter.report(je);
            // Unparseable content is reported and replaced by an empty object. The next save then
            // overwrites the stored string.
            conf = new JSONObject();
        }
        return conf;
    }

    private static void saveConfig(Context context, JSONObject conf) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next loadConfig already sees the change.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("syncAlarmsConf", conf.toString())
                .apply();
    }
}
