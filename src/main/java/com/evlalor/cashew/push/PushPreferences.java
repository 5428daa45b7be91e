/*
 * Keeps per-user push notification flags for each app id in a static in-memory map, loaded once
 * from a JSON file through CacheManager and written back in full on every change. initialize must
 * run first, because every app-level call goes through getUserMap, which dereferences the map.
 * Changes are sent through DeviceManager.sendTrackingEvent, either one at a time from setPush or
 * all together from syncToRemote. The launcher notifications flag is stored separately as a
 * boolean in the default shared preferences and sent with a null app id.
 */
package com.evlalor.cashew.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gcm.GCMRegistrar;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.data.cache.CacheManager;
import com.evlalor.cashew.tool.DeviceManager;
import com.crash.reporting.ErrorReporter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushPreferences {

    // Key = User ID. Value = Map (Key = AppId. Value=push status)
    private static Map<String, Map<String, Boolean>> cache = null;

    public static void initialize(Context context) {
        loadCache();
    }

    /** Sends the stored push preferences through the device manager. */
    public static void syncToRemote(Context context) {
        // When GCMRegistrar.isRegistered(context) returns false, nothing is sent.
        if (!GCMRegistrar.isRegistered(context)) {
            return;
        }

        DeviceManager deviceManager = DeviceManager.getInstance(context);

        // The current user's own settings are sent only while logged in.
        if (DataManager.isLoggedIn()) {
            Map<String, Boolean> userSettings;
            synchronized (PushPreferences.class) {
                userSettings = new HashMap<>(getUserMap());
            }

            for (String appId : userSettings.keySet()) {
                deviceManager.sendTrackingEvent(context, appId, userSettings.get(appId));
            }
        }
        // Settings stored under the empty user id are sent whether or not anyone is logged in.
        Map<String, Boolean> defaultSettings = null;
        synchronized (PushPreferences.class) {
            if (cache.get("") != null) {
                defaultSettings = new HashMap<>(cache.get(""));
            }
        }
        if (defaultSettings != null) {
            for (String appId : defaultSettings.keySet()) {
                deviceManager.sendTrackingEvent(context, appId, defaultSettings.get(appId));
            }
        }

        // Launcher notifications preference
        if (AppGlobals.packageSettings.type != AppGlobals.PackageType.Standalone) {
            // A null app id marks the launcher setting. Standalone packages never send it here.
            deviceManager.sendTrackingEvent(context, null, getLauncherNotifications(context));
        }
    }

    /** Returns true if the launcher notifications setting was saved. */
    public static boolean hasLauncherSetting(Context context) {
        // contains tells an unset value apart from a stored false, which getLauncherNotifications
        // cannot do because it falls back to false.
        return PreferenceManager.getDefaultSharedPreferences(context).contains("launcher_notifications");
    }

    /** Stores the launcher notifications setting and sends it. */
    public static void setLauncherNotifications(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("launcher_notifications", enabled)
                .apply();
        // The value is sent every time, without the isRegistered check that setPush makes.
        DeviceManager.getInstance(context).sendTrackingEvent(context, null, enabled);
    }

    /**
     * Returns true if launcher notifications are enabled; false otherwise.
     */
    public static boolean getLauncherNotifications(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("launcher_notifications", false);
    }

    public static synchronized boolean hasApp(String appId) {
        Map<String, Boolean> userPrefs = getUserMap();
        return userPrefs.containsKey(appId);
    }

    public static void setPush(Context context, String appId, boolean value) {
        // Memory is updated first and then the whole cache is written. The value is stored even
        // when it is not sent, so a later syncToRemote still delivers it.
        synchronized (PushPreferences.class) {
            getUserMap().put(appId, value);
            saveCache();
        }
        if (GCMRegistrar.isRegistered(context)) {
            DeviceManager.getInstance(context).sendTrackingEvent(context, appId, value);
        }
    }

    public static synchronized boolean isPushEnabled(String appId) {
        Map<String, Boolean> userPrefs = getUserMap();
        if (userPrefs.containsKey(appId)) {
            return userPrefs.get(appId);
        } else {
            return false;
        }
    }

    /**
     * An empty map is created for the current user on first access, so callers can put into it.
     * Even read-only calls like hasApp add this entry, and saveCache then writes it.
     */
    private static synchronized Map<String, Boolean> getUserMap() {
        String userId = DataManager.getUserId();
        if (!cache.containsKey(userId)) {
            cache.put(userId, new HashMap<String, Boolean>());
        }
        return cache.get(userId);
    }

    private static synchronized void loadCache() {
        // Loads only once per process; later calls keep the in-memory state.
        if (cache == null) {
            cache = new HashMap<>();
            try {
                JSONObject json = CacheManager.getJson(CacheManager.getPushSettingsPath());
                if (json != null) {
                    for (Iterator<String> user_keys = json.keys(); user_keys.hasNext(); ) {
                        String userId = user_keys.next();
                        cache.put(userId, new HashMap<String, Boolean>());

                        // For example, {"u1":[{"app_id":"a","push":true}]} becomes cache u1 →
                        // {a=true}.
                        JSONArray appsJson = json.getJSONArray(userId);
                        for (int i = 0, size = appsJson.length(); i < size; i++) {
                            JSONObject appJson = appsJson.getJSONObject(i);
                            String appId = appJson.getString("app_id");
                            boolean push = appJson.getBoolean("push");

                            cache.get(userId).put(appId, push);
                        }
                    }
                }
            } catch (JSONException je) {
                // On malformed data, users and apps read before the error stay in the cache and
                // the rest is dropped.
                je.printStackTrace();
                ErrorReporter.report(je);
            }
        }
    }

    private static synchronized void saveCache() {
        if (cache != null) {
            try {
                JSONObject json = new JSONObject();
                // The file is rebuilt entirely from memory on each save. A user with no apps is
                // written as an empty array.
                for (String userId : cache.keySet()) {
                    Map<String, Boolean> userMap = cache.get(userId);
                    JSONArray usersJson = new JSONArray();
                    for (String appId : userMap.keySet()) {
                        JSONObject appJson = new JSONObject();
                        appJson.put("app_id", appId);
                        appJson.put("push", userMap.get(appId).booleanValue());
                        usersJson.put(appJson);
                    }
                    json.put(userId, usersJson);
                }
                CacheManager.putJson(CacheManager.getPushSettingsPath(), json);
            } catch (JSONException je) {
                je.printStackTrace();
                ErrorReporter.report(je);
            }
        }
    }
}
