/*
 * Builds the settings screen: a notification toggle backed by PushPreferences, a clear-cache
 * entry, the app version, and, for an offline app only, buttons to start or cancel an offline
 * data dump. The dump runs in a single shared DumpAsyncTask instance. dumpListener is attached to
 * it in onResume and detached in onPause, and every callback from it calls refresh. refresh calls
 * updatePreferences, which rebuilds the general category and enables or disables the offline
 * buttons from the task's static state.
 */
package com.evlalor.cashew.push.settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.widget.Toast;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.data.CacheException;
import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.data.dump.DumpAsyncTask;
import com.evlalor.cashew.data.dump.SyncCallback;
import com.evlalor.cashew.data.dump.SyncJob;
import com.evlalor.cashew.push.PushPreferences;
import com.evlalor.cashew.settings.preference.ClearCachePreference;
import com.evlalor.cashew.tool.AppUtils;
import com.evlalor.cashew.tool.DialogHelper;
import com.support.preference.compat.CompatPreferenceFragment;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SettingsFragment extends CompatPreferenceFragment {

    private ClearCachePreference clearCachePreference;
    private Preference offlinePreference;
    private Preference offlineCancelPreference;
    private Preference notificationPreference;

    /**
     * Every dump callback rebuilds the screen, so the offline buttons follow the dump's progress.
     */
    private SyncCallback dumpListener = new SyncCallback() {
        @Override
        public void onSuccess() {
            refresh();
        }

        @Override
        public void onError() {
            refresh();
        }

        @Override
        public void onCancel() {
            refresh();
        }

        @Override
        public void onStart() {
            refresh();
        }
    };

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        addPreferencesFromResource(R.xml.settings);

        final Context context = getActivity();
        final String appId = AppGlobals.appConfig.getAppKey();

        // Notification settings
        Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                // The write runs in a background task, and returning true lets the toggle show the
                // new value at once.
                final boolean booleanValue = (Boolean) value;
                AppUtils.executeTask(new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... voids) {
                        PushPreferences.setPush(context, appId, booleanValue);
                        return null;
                    }
                });
                return true;
            }
        };
        // A switch is used on API 14 and later; older versions get a checkbox with on and off
        // summaries.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            SwitchPreference pref = new SwitchPreference(context);
            // The preference is not persistent, so its checked state always comes from
            // PushPreferences rather than a shared-preferences key.
            pref.setPersistent(false);
            pref.setTitle(R.string.settings_notifications);
            pref.setOnPreferenceChangeListener(changeListener);
            pref.setChecked(PushPreferences.isPushEnabled(appId));
            notificationPreference = pref;
        } else {
            CheckBoxPreference pref = new CheckBoxPreference(context);
            pref.setPersistent(false);
            pref.setTitle(R.string.settings_notifications);
            pref.setOnPreferenceChangeListener(changeListener);
            pref.setChecked(PushPreferences.isPushEnabled(appId));
            pref.setSummaryOn(R.string.settings_notification_enabled);
            pref.setSummaryOff(R.string.settings_notification_disabled);
            notificationPreference = pref;
        }

        // Offline mode settings
        offlinePreference = findPreference("shaker_offline");
        offlinePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppUtils.executeTask(new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        boolean upToDate;
                        try {
                            // The up-to-date check runs off the UI thread. A CacheException counts
                            // as up to date, so the user sees the up-to-date dialog instead of a
                            // new dump starting.
                            upToDate = DataManager.isUpToDate(AppGlobals.appConfig.getAppKey(), DataManager.getUserId());
                        } catch (CacheException ce) {
                            // Treated as up to date on cache errors
                            upToDate = true;
                        }
                        return upToDate;
                    }

                    @Override
                    protected void onPostExecute(Boolean upToDate) {
                        if (!upToDate) {
                            Context activity = getActivity();
                            // The fragment may have been detached by the time the result arrives,
                            // in which case nothing happens.
                            if (activity != null) {
                                // A running dump is reused. If it already includes this app, only
                                // a toast is shown; otherwise the app id is passed to setStatus on
                                // that instance.
                                if (DumpAsyncTask.running && DumpAsyncTask.instance != null) {
                                    if (DumpAsyncTask.instance.hasCachedApp(appId)) {
                                        Toast.makeText(activity, R.string.offline_dump_already_running, Toast.LENGTH_LONG).show();
                                    } else {
                                        DumpAsyncTask.instance.setStatus(appId);
                                        Toast.makeText(activity, R.string.offline_dump_started, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    // The application context keeps the job from holding on to the
                                    // activity. dumpListener makes the dump refresh this screen.
                                    SyncJob job = new SyncJob(activity.getApplicationContext(), dumpListener, appId);
                                    new DumpAsyncTask(job).start();
                                    Toast.makeText(activity, R.string.offline_dump_started, Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            Context activity = getActivity();
                            if (activity != null) {
                                DialogHelper.showInfoDialog(activity,
                                        R.string.settings_general_offline_uptodate, null);
                            }
                        }
                    }
                });
                // Returns false, so the click is reported as not handled.
                return false;
            }
        });
        offlineCancelPreference = findPreference("shaker_offline_cancel");
        offlineCancelPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (DumpAsyncTask.instance != null) {
                    DumpAsyncTask.instance.interrupt();
                }
                Toast.makeText(context, R.string.offline_dump_cancelled, Toast.LENGTH_LONG).show();
                // Both buttons stay disabled until the next refresh recomputes them.
                offlinePreference.setEnabled(false);
                offlineCancelPreference.setEnabled(false);
                return true;
            }
        });

        // Clear cache setting
        clearCachePreference = new ClearCachePreference(this);

        // App version
        String appName = getString(com.evlalor.cablepark.R.string.app_name) + " v" + AppGlobals.appVersion;
        findPreference("app_version").setTitle(appName);

        updatePreferences();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onResume() {
        // Reattaches the listener to a dump started earlier, so its callbacks refresh this screen
        // again.
        if (DumpAsyncTask.running && DumpAsyncTask.instance != null && DumpAsyncTask.instance.params != null) {
            DumpAsyncTask.instance.params.setListener(dumpListener);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (DumpAsyncTask.instance != null && DumpAsyncTask.instance.params != null) {
            // Detached while paused, so dump callbacks do not refresh this fragment until onResume
            // reattaches it.
            DumpAsyncTask.instance.params.clearListener();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The cache preference and the others are released here. refresh and updatePreferences
        // dereference them, so neither may run after this point.
        clearCachePreference.detachFragment();
        clearCachePreference = null;
        offlinePreference = null;
        offlineCancelPreference = null;
        notificationPreference = null;
    }

    public void refresh() {
        clearCachePreference.updateSummary();
        updatePreferences();
    }

    private void updatePreferences() {
        PreferenceCategory generalCategory = (PreferenceCategory) findPreference("category_general");
        // The category is cleared and refilled, so repeated refreshes do not add duplicates. Only
        // the notification and clear-cache entries go back in.
        generalCategory.removeAll();
        generalCategory.addPreference(notificationPreference);
        generalCategory.addPreference(clearCachePreference);

        if (AppGlobals.appConfig.isOffline()) {
            // && binds tighter than ||, so the button is enabled when no dump runs, or when a
            // running instance does not yet include this app. With a dump running that already
            // caches the app, the value is false.
            offlinePreference.setEnabled(!DumpAsyncTask.running || DumpAsyncTask.instance != null &&
                    !DumpAsyncTask.instance.hasCachedApp(AppGlobals.appConfig.getAppKey()));
            // Cancel is enabled only while a dump runs and has not been interrupted.
            offlineCancelPreference.setEnabled(DumpAsyncTask.running && DumpAsyncTask.instance != null
                    && !DumpAsyncTask.instance.isInterrupted());
        } else {
            PreferenceCategory offlineCategory = (PreferenceCategory) findPreference("category_offline");
            // For an app that is not offline both offline entries are removed. Later refreshes call
            // removePreference again on entries that are already gone.
            offlineCategory.removePreference(offlinePreference);
            offlineCategory.removePreference(offlineCancelPreference);
        }
    }
}
