/*
 * Builds a notification settings screen with one toggle for each app listed in a cached JSON
 * document, and writes each toggle change to push preferences off the main thread. onCreate
 * inflates the XML first, because loadAppPreferences looks up the "category_notifications"
 * category from it and appends the generated toggles there. The "type" argument picks the cache: 1
 * selects the user apps path, and any other value selects the demo apps path. The toggles are not
 * persisted, so their checked state is read from PushPreferences each time the screen is built.
 */
package com.evlalor.cashew.settings.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;

import com.crash.reporting.ErrorReporter;
import com.support.preference.compat.CompatPreferenceFragment;
import com.evlalor.cablepark.R;
import com.evlalor.cashew.data.cache.CacheManager;
import com.evlalor.cashew.launcher.LauncherActivity;
import com.evlalor.cashew.push.PushPreferences;
import com.evlalor.cashew.tool.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PushAppsSettingsFragment extends CompatPreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // enable back button in toolbar
        ((LauncherActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // load settings from xml
        addPreferencesFromResource(R.xml.settings_push);

        // start loading preferences
        try {
            // A missing "type" key reads as 0 from the Bundle, which selects the demo app list.
            loadAppPreferences(getArguments().getInt("type"));
        } catch (JSONException e) {
            // A malformed entry stops the loop at that point, but toggles already added stay, and
            // the error is reported rather than crashing the screen.
            e.printStackTrace();
            ErrorReporter.logException(e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void loadAppPreferences(int type) throws JSONException {
        // get preference context
        final Context context = getActivity();

        // get root preference category
        PreferenceCategory category = (PreferenceCategory) findPreference("category_notifications");

        // get json app list from local cache
        String url = type == 1 ? CacheManager.getUserAppsPath() : CacheManager.getDemoAppsPath();
        JSONObject json = CacheManager.getJson(url);
        // A missing cache gives an empty array and so no toggles, but a cached document without
        // "resultSet" or "apps" throws JSONException back to onCreate.
        JSONArray apps = json == null ? new JSONArray() : json.getJSONObject("resultSet").getJSONArray("apps");
        int count = apps.length();
        for (int i = 0; i < count; i++) {
            JSONObject app = apps.getJSONObject(i);
            // Final so that each anonymous listener captures its own entry's id and writes only
            // that app's setting.
            final String appId = app.getString("app_id");
            String title = app.getString("title");
            // setup checkbox/switch listener
            Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object val) {
                    final boolean booleanVal = (Boolean) val;
                    // The write runs in a background task, using the activity context captured
                    // when the list was built.
                    AppUtils.executeTask(new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            PushPreferences.setPush(context, appId, booleanVal);
                            return null;
                        }
                    });

                    // Returning true applies the new checked state at once, before the background
                    // write has finished.
                    return true;
                }
            };
            // check and create correct preference type
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                SwitchPreference pref = new SwitchPreference(context);
                // Not persistent, so the framework stores nothing itself and PushPreferences stays
                // the only record of the value.
                pref.setPersistent(false);
                pref.setTitle(title);
                pref.setOnPreferenceChangeListener(listener);
                pref.setChecked(PushPreferences.isPushEnabled(appId));
                category.addPreference(pref);
            } else {
                CheckBoxPreference pref = new CheckBoxPreference(context);
                pref.setPersistent(false);
                pref.setTitle(title);
                pref.setOnPreferenceChangeListener(listener);
                pref.setChecked(PushPreferences.isPushEnabled(appId));
                category.addPreference(pref);
            }
        }
    }
}
