/*
 * Holds process-wide static state: package settings, screen metrics, app metadata and the current
 * AppConfig. init builds PackageSettings from resources, then fills the type, app id, analytics
 * key and OAuth client id from shared preferences or, off the main thread, from the package-info
 * web service. The server path also saves those values to preferences and caches the response. A
 * null packageSettings after init tells InitActivity.initialize that startup failed.
 */
package com.evlalor.cashew.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.crash.reporting.ErrorReporter;
import com.evlalor.cablepark.R;
import com.evlalor.cashew.activity.ContentLoader;
import com.evlalor.cashew.data.CacheEntry;
import com.evlalor.cashew.data.CacheException;
import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.data.cache.CacheManager;
import com.evlalor.cashew.data.dump.SyncAlarms;
import com.evlalor.cashew.forms.callstack.CallStack;
import com.evlalor.cashew.tool.AppUtils;
import com.evlalor.cashew.tool.ResponseHelper;

import java.net.HttpURLConnection;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AppGlobals {

    public static final String[] features = {
            "mapMultiple"
    };

    public static enum PackageType {
        Launcher,
        Standalone
    }

    public static class PackageSettings {
        public boolean isDebug;
        public PackageType type;
        public String appId;
        public String baseHost;
        public String authHost;
        public String gaKey;
        public String gcmSenderId;
        public String oauthClientId;

        /**
         * The path is appended directly, so the host resource is expected to end with a slash.
         */
        public String getWebserviceUrl() {
            return baseHost + "webservice/";
        }
    }

    /**
     * Set by InitActivity.initialize only after full startup succeeds; onCreate and launchApp rely
     * on it.
     */
    public static boolean initialized = false;
    public static long lastUpdate = -1;

    public static PackageSettings packageSettings = null;

    /**
     * These stay -1 until InitActivity.initialize restores them from preferences.
     */
    public static int screenWidth = -1;
    public static int screenHeight = -1;
    public static int statusBarHeight = -1;
    public static float density = -1;
    public static boolean isTablet = false;
    public static String appVersion = null;
    public static String appName = null;
    public static String packageName = null;
    public static android.support.v7.app.AppCompatActivity foregroundActivity = null;

    public static AppConfig appConfig = null;
    public static AppConfig cachedAppConfig = null;


    /*
     * Init application globals (calls web-service if package settings are not stored yet)
     */
    public static void init(Context context) {
        // DataManager is initialized first because fetchFromServer uses it to call the web
        // service.
        DataManager.init(context);

        // restore package settings from package settings resources
        Resources resources = context.getResources();
        PackageSettings settings = new PackageSettings();
        settings.isDebug = resources.getBoolean(R.bool.debug);
        settings.baseHost = resources.getString(R.string.host);
        settings.authHost = resources.getString(R.string.host_auth).trim();
        settings.gcmSenderId = resources.getString(R.string.gcm_sender_id).trim();
        // The same settings object is published now and then filled in place by loadFromPrefs or
        // fetchFromServer.
        packageSettings = settings;

        // fetch settings
        boolean fetchedFromPrefs = loadFromPrefs(context, settings);
        // When preferences lack the values, the server is tried only off the main thread; on the
        // main thread, or if the fetch fails, packageSettings becomes null to signal failure.
        if (!fetchedFromPrefs && (Looper.getMainLooper().getThread() == Thread.currentThread() || !AppGlobals.fetchFromServer(context, settings, false))) {
            packageSettings = null;
            return;
        }

        // A launcher package loads its own app content right away, using the package app id.
        if (packageSettings.type == PackageType.Launcher) {
            // load app for launcher package
            ContentLoader.loadApp(context, AppGlobals.packageSettings.appId, true, false);
        }
    }


    /*
     * Load package settings from shared preferences
     */
    private static boolean loadFromPrefs(Context context, PackageSettings settings) {
        boolean hasAppProperties = false;

        // check package values in preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Both keys must exist, the type must be non-empty and the id must differ from -1;
        // otherwise the caller falls back to the server.
        if (prefs.contains("package_app_id") && prefs.contains("package_type")) {
            String type = prefs.getString("package_type", "");
            int appId = prefs.getInt("package_app_id", -1);
            String ga = prefs.getString("package_ga_key", "");
            String clientId = prefs.getString("package_oauth_client_id", "OAUTH_CLIENT_ID_PLACEHOLDER");

            if (!type.equals("") && appId != -1) {
                // valueOf matches the name() string that fetchFromServer saves, so only Launcher
                // or Standalone is expected here.
                settings.type = PackageType.valueOf(type);
                settings.appId = String.valueOf(appId);
                settings.gaKey = ga;
                settings.oauthClientId = clientId;
                hasAppProperties = true;
            }
        }

        return hasAppProperties;
    }


    /*
     * Load package settings from remote server
     */
    private static boolean fetchFromServer(Context context, PackageSettings settings, boolean overrideLastUpdate) {
        // Without a network connection, this fails at once and makes no request.
        if (!DataManager.isNetworkAvailable(context)) {
            return false;
        }

        JSONObject json = null;
        try {
            CacheEntry entry = DataManager.fetchPackageInfo();

            int errCode = ResponseHelper.getErrorCode(entry);

            // On a 304 the cached entry is cleared and the request repeated to get a full body; if
            // overrideLastUpdate is true, a 304 fails without retrying.
            if (entry.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED && !overrideLastUpdate) {
                // clear cached entry
                entry.clear();

                // fetch again
                entry = DataManager.fetchPackageInfo();
                errCode = ResponseHelper.getErrorCode(entry);
            }

            if (entry.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // the content was not modified
                return false;
            }

            // -1 means the response carried no error code.
            if (errCode != -1) {
                return false;
            }

            // no error: get body
            json = entry.body;
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorReporter.logException(e);
            return false;
        } catch (CacheException e) {
            return false;
        }

        // contents fetched: update settings
        JSONObject itemJson = null;
        try {
            JSONObject resultSet = json.getJSONObject("resultSet");
            Iterator<?> keys = resultSet.keys();

            // get package id
            if (keys.hasNext()) {
                String key = (String) keys.next();
                if (AppUtils.isInteger(key)) {
                    itemJson = resultSet.getJSONObject(key);

                    // set package properties
                    settings.type = (itemJson.getInt("launcher") == 1) ? PackageType.Launcher : PackageType.Standalone;
                    settings.appId = key;
                    settings.gaKey = (settings.type == PackageType.Standalone) ? "" : itemJson.optString("GA_id", "");
                    settings.oauthClientId = itemJson.optString("oauth_client_id", "OAUTH_CLIENT_ID_PLACEHOLDER");
                    if (settings.oauthClientId.trim().equals("")) {
                        settings.oauthClientId = "OAUTH_CLIENT_ID_PLACEHOLDER";
                    }

                    // save package values in preferences
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    // These are the keys loadFromPrefs reads, so later starts skip the network.
                    editor.putString("package_type", settings.type.name());
                    editor.putInt("package_app_id", Integer.valueOf(key));
                    editor.putString("package_ga_key", settings.gaKey);
                    editor.putString("package_oauth_client_id", settings.oauthClientId);
                    editor.apply();

                    // cache json
                    String fullPath = CacheManager.getAppConfPath(settings.appId);
                    CacheManager.putJson(fullPath, json);
                } else {
                    return false;
                }
            } else {
                return false;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            ErrorReporter.logException(e);
            return false;
        }

        return true;
    }


    /*
     * Clear data, alarms and call stack
     */
    public static void clearAll(Context applicationContext) {
        // clear data
        DataManager.clear(applicationContext);

        // clear alarms
        SyncAlarms.cancelAll(applicationContext);

        // clear callstack
        CallStack.shutdown();
    }


    // App Configuration management

    public static boolean isConfigLoaded() {
        // Loaded means an AppConfig is set and its load found an app key.
        return (appConfig != null) && appConfig.isValid();
    }


    public static void clearConfig() {
        // Only the current config is dropped; cachedAppConfig is left as is.
        appConfig = null;
    }
}
