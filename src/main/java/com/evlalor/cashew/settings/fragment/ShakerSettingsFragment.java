/*
 * Shows the main settings screen: the app version, a launcher notification toggle, an entry to the
 * per-app push settings, and buttons that start or cancel an offline dump of apps. The offline
 * buttons rely on the static state in DumpAsyncTask (running and instance). Starting either
 * creates a new task or adds uncached app ids to the params of the one already running.
 * dumpListener is attached to the running task's params in onResume and cleared in onPause, so
 * dump callbacks refresh the buttons only while the fragment is visible. refreshOfflineState
 * enables start only while some offline app is still pending, and cancel only while an
 * uninterrupted dump is running.
 */
package com.evlalor.cashew.settings.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.support.preference.compat.CompatPreferenceFragment;
import com.evlalor.cablepark.R;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.data.AppCatalog;
import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.data.dump.DumpAsyncTask;
import com.evlalor.cashew.data.dump.SyncCallback;
import com.evlalor.cashew.data.dump.SyncJob;
import com.evlalor.cashew.launcher.LauncherActivity;
import com.evlalor.cashew.push.PushPreferences;
import com.evlalor.cashew.tool.AppUtils;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ShakerSettingsFragment extends CompatPreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // enable back button in toolbar
        android.support.v7.app.ActionBar actionBar = ((LauncherActivity) getActivity()).getSupportActionBar();
        // The support action bar can be null, for example under a theme without one, so the back
        // arrow is set only when it exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // load settings
        addPreferencesFromResource(R.xml.settings_shaker);

        // set title with app name and version
        String summary = getString(R.string.app_name) + " v" + AppGlobals.appVersion;
        // The title is the app name, then " v", then AppGlobals.appVersion. The "app_version"
        // preference must exist in settings_shaker, which is inflated just above.
        findPreference("app_version").setTitle(summary);

        // add launcher notification preference
        addNotificationPreference();

        // setup user apps push preference
        setupUserAppsPreference();

        // custom setup for offline preference
        findPreference("shaker_offline").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final Activity activity = getActivity();
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(R.string.offline_mode)
                        .setMessage(R.string.offline_dump_launch_multiapp)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                            public void onClick(DialogInterface dialog, int which) {
                                // A second dump is never started while one is running. With
                                // offline apps A, B and C, where the running dump has cached A and
                                // B, only C is pending, so C is added and the "started" toast
                                // shows. If all three are cached, the "already running" toast
                                // shows instead.
                                if (DumpAsyncTask.running) {
                                    List<String> pendingApps = getPendingDumpApps();
                                    if (pendingApps.size() == 0) {
                                        Toast.makeText(activity, R.string.offline_dump_already_running, Toast.LENGTH_LONG).show();
                                    } else {
                                        // add any uncached apps to current running dump
                                        for (String appId : pendingApps) {
                                            // Assumes instance is set whenever running is true.
                                            DumpAsyncTask.instance.params.addAppId(appId);
                                        }
                                        Toast.makeText(activity, R.string.offline_dump_started, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    // start new background task
                                    List<String> appIds = AppCatalog.getOfflineAppIds();
                                    // The job gets the application context rather than the
                                    // activity, plus dumpListener for its progress callbacks.
                                    SyncJob job = new SyncJob(activity.getApplicationContext(), dumpListener, appIds);
                                    new DumpAsyncTask(job).start();
                                    Toast.makeText(activity, R.string.offline_dump_started, Toast.LENGTH_LONG).show();
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel only closes the dialog and starts nothing.
                                dialog.cancel();
                            }
                        });
                builder.show();
                return true;
            }
        });

        findPreference("shaker_offline_cancel").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // instance is null when no dump has been started, and the toast and disabling
                // still happen in that case.
                if (DumpAsyncTask.instance != null) {
                    DumpAsyncTask.instance.interrupt();
                }
                Toast.makeText(getActivity(), R.string.offline_dump_cancelled, Toast.LENGTH_LONG).show();
                // Both buttons are disabled straight away rather than waiting for a callback. The
                // next refreshOfflineState, from a dump callback or from a new onCreate, enables
                // start again if apps are pending.
                findPreference("shaker_offline").setEnabled(false);
                findPreference("shaker_offline_cancel").setEnabled(false);
                return true;
            }
        });

        // set initial offline button state
        refreshOfflineState();
    }

    @Override
    public void onResume() {
        super.onResume();
        // set main dump listener
        if (DumpAsyncTask.running && DumpAsyncTask.instance != null && DumpAsyncTask.instance.params != null) {
            DumpAsyncTask.instance.params.setListener(dumpListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // reset fragment listener
        if (DumpAsyncTask.instance != null && DumpAsyncTask.instance.params != null) {
            DumpAsyncTask.instance.params.clearListener();
        }
    }

    // dump listener

    private SyncCallback dumpListener = new SyncCallback() {

        // Each callback changes which offline buttons apply, so all four do the same refresh.
        @Override
        public void onSuccess() {
            refreshOfflineState();
        }

        @Override
        public void onError() {
            refreshOfflineState();
        }

        @Override
        public void onCancel() {
            refreshOfflineState();
        }

        @Override
        public void onStart() {
            refreshOfflineState();
        }
    };

    private void refreshOfflineState() {
        // Start stays enabled whenever no dump is running and any offline app exists, because
        // getPendingDumpApps then returns every offline id.
        findPreference("shaker_offline").setEnabled(getPendingDumpApps().size() > 0);
        // Cancel needs a running, non-null and uninterrupted task, so it stays disabled after a
        // cancel click even while running is still true.
        findPreference("shaker_offline_cancel").setEnabled(DumpAsyncTask.running && DumpAsyncTask.instance != null && !DumpAsyncTask.instance.isInterrupted());
    }

    // get list of apps in shaker that are not in cache

    private List<String> getPendingDumpApps() {
        // When no dump is running, every offline app counts as pending, including ones cached by
        // an earlier dump.
        List<String> appIds = AppCatalog.getOfflineAppIds();
        // if a dump is running, we can filter out cached app ids that should complete
        if (DumpAsyncTask.running) {
            List<String> newAppIds = new ArrayList<>();
            for (String appId : appIds) {
                // An app is dropped when the running dump reports it as already cached through
                // hasCachedApp.
                if (!DumpAsyncTask.instance.hasCachedApp(appId)) {
                    newAppIds.add(appId);
                }
            }
            appIds = newAppIds;
        }
        return appIds;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void addNotificationPreference() {
        // get root preference category
        PreferenceCategory category = (PreferenceCategory) findPreference("category_notifications");
        // The activity context is captured here, for building the preference and for the
        // background write in the listener.
        final Context context = getActivity();
        // setup checkbox/switch listener
        Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object val) {
                final boolean booleanVal = (Boolean) val;
                AppUtils.executeTask(new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // The launcher notification flag is written in a background task, outside
                        // the UI thread.
                        PushPreferences.setLauncherNotifications(context, booleanVal);
                        return null;
                    }
                });

                // Returning true applies the toggle at once, before the write completes.
                return true;
            }
        };
        // Switch on Ice Cream Sandwich and later, checkbox otherwise, with the same settings in
        // both branches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            SwitchPreference pref = new SwitchPreference(context);
            pref.setPersistent(false);
            pref.setTitle(getString(R.string.app_name));
            pref.setSummaryOn(R.string.settings_notification_enabled);
            pref.setSummaryOff(R.string.settings_notification_disabled);
            pref.setOnPreferenceChangeListener(listener);
            // A fixed order gives this toggle a set position among the other preferences in the
            // category.
            pref.setOrder(1);
            // When push is not allowed, the toggle is disabled but still shows the stored launcher
            // notification value.
            pref.setEnabled(DataManager.isPushAllowed(context));
            boolean checked = PushPreferences.getLauncherNotifications(context);
            pref.setChecked(checked);
            category.addPreference(pref);
        } else {
            CheckBoxPreference pref = new CheckBoxPreference(context);
            pref.setPersistent(false);
            pref.setTitle(getString(R.string.app_name));
            pref.setSummaryOn(R.string.settings_notification_enabled);
            pref.setSummaryOff(R.string.settings_notification_disabled);
            pref.setOnPreferenceChangeListener(listener);
            pref.setOrder(1);
            pref.setEnabled(DataManager.isPushAllowed(context));
            boolean checked = PushPreferences.getLauncherNotifications(context);
            pref.setChecked(checked);
            category.addPreference(pref);
        }
    }

    // user push preference listener

    private void setupUserAppsPreference() {
        Preference pref = findPreference("shaker_user_apps_push");
        // This value is overwritten at the end of the method, where push must also be allowed.
        pref.setEnabled(DataManager.isPushFeatureEnabled());
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Bundle args = new Bundle();
                // Type 1 makes PushAppsSettingsFragment read the user apps cache instead of the
                // demo list.
                int type = 1;
                args.putInt("type", type);
                PushAppsSettingsFragment fragment = new PushAppsSettingsFragment();
                fragment.setArguments(args);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // Replaces the content of the R.id.settings container. Adding to the back stack
                // lets the back button return to this screen.
                transaction.replace(R.id.settings, fragment);
                transaction.addToBackStack("UserAppsPush");
                transaction.commit();
                return true;
            }
        });
        // The final enabled state needs both the push feature to be enabled and push to be allowed
        // for this context.
        pref.setEnabled(DataManager.isPushFeatureEnabled() && DataManager.isPushAllowed(getActivity().getApplicationContext()));
    }

}
