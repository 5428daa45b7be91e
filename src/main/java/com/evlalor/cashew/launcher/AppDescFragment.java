/*
 * Shows one catalog application, chosen by the "app_id" argument: its texts, last sync date, cache
 * size, a push-notification toggle and the remove and users buttons. Views are looked up in
 * onCreateView and dropped in onDestroyView. All content is filled in onResume, so every return to
 * the fragment re-reads the catalog, cache size and push preference. onClick_clearCache is a
 * public handler taking the clicked View; it clears the app cache, then recomputes the size off
 * the main thread and updates the label.
 */
package com.evlalor.cashew.launcher;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.activity.ContentLoader;
import com.evlalor.cashew.config.AppConfig;
import com.evlalor.cashew.data.AppCatalog;
import com.evlalor.cashew.data.CacheException;
import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.data.cache.CacheManager;
import com.evlalor.cashew.launcher.apps.AppInfo;
import com.evlalor.cashew.launcher.image.BitmapLoadTask;
import com.evlalor.cashew.push.PushPreferences;
import com.evlalor.cashew.tool.AnalyticsTracker;
import com.evlalor.cashew.tool.AppUtils;
import com.evlalor.cashew.tool.UiUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Displays a brief description of an application, and allows to remove or reset its cache.
 */
public class AppDescFragment extends Fragment {
    /**
     * Set from the arguments on every onResume and cleared in onDestroy. The clear-cache handler
     * reads it at click time.
     */
    private String appId = null;
    private AppInfo appInfo = null;
    private ImageView icon = null;
    private TextView name = null;
    private TextView owner = null;
    private TextView tagline = null;
    private TextView description = null;
    private TextView lastSyncDate = null;
    private TextView cacheSize = null;
    private LinearLayout notificationsContainer = null;
    private CompoundButton notificationsSwitch = null;
    private Button removeButton = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance survives configuration changes while its views are rebuilt, which
        // is why onDestroyView nulls every view field.
        setRetainInstance(true);
        setHasOptionsMenu(false);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.launcher_app_desc, container, false);

        this.icon = (ImageView) view.findViewById(R.id.icon);
        this.name = (TextView) view.findViewById(R.id.name);
        this.owner = (TextView) view.findViewById(R.id.owner);
        this.tagline = (TextView) view.findViewById(R.id.tagline);
        this.description = (TextView) view.findViewById(R.id.description);
        this.cacheSize = (TextView) view.findViewById(R.id.cache_size);
        this.lastSyncDate = (TextView) view.findViewById(R.id.last_sync_date);

        this.notificationsContainer = (LinearLayout) view.findViewById(R.id.notifications_container);

        // Notifications are toggled with a switch when we are running Android 4.0 or above,
        // ...or a simple checkbox for older versions of the OS.

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Switch exists only from API 14. Both widgets are CompoundButtons, so the single
            // field and listener work for either, and the version check is what makes
            // the @TargetApi on this method correct.
            this.notificationsSwitch = new Switch(getActivity());
        } else {
            this.notificationsSwitch = new CheckBox(getActivity());
        }

        this.notificationsSwitch.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
        this.notificationsSwitch.setText(R.string.app_desc_notifications);
        this.notificationsContainer.addView(this.notificationsSwitch, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        this.removeButton = (Button) view.findViewById(R.id.remove);

        // Must run after all the view fields above are assigned, since it dereferences them
        // directly. The typefaces are static fields of LauncherActivity.
        applyTypefaces(view);

        return view;
    }

    private void applyTypefaces(View view) {
        this.cacheSize.setTypeface(LauncherActivity.regularTypeface);
        this.lastSyncDate.setTypeface(LauncherActivity.regularTypeface);
        this.description.setTypeface(LauncherActivity.regularTypeface);
        this.name.setTypeface(LauncherActivity.regularTypeface);
        this.owner.setTypeface(LauncherActivity.regularTypeface);
        this.tagline.setTypeface(LauncherActivity.boldTypeface);
        this.notificationsSwitch.setTypeface(LauncherActivity.regularTypeface);

        ((Button) view.findViewById(R.id.launch)).setTypeface(LauncherActivity.regularTypeface);
        ((Button) view.findViewById(R.id.cache_clear)).setTypeface(LauncherActivity.regularTypeface);
        ((Button) view.findViewById(R.id.remove)).setTypeface(LauncherActivity.regularTypeface);
        ((Button) view.findViewById(R.id.users)).setTypeface(LauncherActivity.regularTypeface);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Read on each resume. The rest of the method dereferences the found AppInfo without a
        // null check, so the id must exist in AppCatalog.
        this.appId = getArguments().getString("app_id");
        this.appInfo = AppCatalog.findApp(appId);

        this.name.setText(this.appInfo.title);

        // An empty owner name hides the row; otherwise the name is inserted into the
        // app_desc_owner format string.
        if (this.appInfo.ownerName.equals("")) {
            this.owner.setVisibility(View.GONE);
        } else {
            String message = getString(R.string.app_desc_owner);
            this.owner.setText(String.format(message, this.appInfo.ownerName));
        }

        if (this.appInfo.tagline.equals("")) {
            this.tagline.setVisibility(View.GONE);
        } else {
            this.tagline.setText(this.appInfo.tagline);
        }

        if (this.appInfo.description.equals("")) {
            this.description.setVisibility(View.GONE);
        } else {
            this.description.setText(this.appInfo.description);
        }

        // loadPage fills this fresh AppConfig for the app. The sync line is shown only when the
        // config is valid and isOffline() or isSynchro() is true.
        final AppConfig appConfig = new AppConfig();

        try {
            ContentLoader.loadPage(getActivity(), this.appId, appConfig, false, false);

            if (appConfig.isValid() && (appConfig.isOffline() || appConfig.isSynchro())) {
                Date lastSyncDate = DataManager.getLastSyncDate(this.appId);
                // A null date means no recorded sync and shows the "unknown" string. Otherwise the
                // date is formatted with the default-locale SimpleDateFormat instance.
                String message = getString(R.string.form_stats_last_sync_date,
                    (lastSyncDate == null) ? getString(R.string.form_stats_last_sync_date_unknown) : SimpleDateFormat
                        .getInstance().format(lastSyncDate));

                this.lastSyncDate.setText(message);
                this.lastSyncDate.setVisibility(View.VISIBLE);
                
            } else {
                this.lastSyncDate.setVisibility(View.GONE);
            }
            
        } catch (CacheException ce) {
            // On a cache failure the trace is printed, the exception is passed to ErrorReporter.logException, and
            // only the sync line is hidden; the remaining fields are still filled.
            ce.printStackTrace();
            com.crash.reporting.ErrorReporter.logException(ce);

            this.lastSyncDate.setVisibility(View.GONE);
        }

        long cacheSize = CacheManager.getSize(this.appId);

        String message = getString(R.string.app_desc_cache_size);
        // Bytes to megabytes with one decimal. For example, 3,000,000 bytes is 2.861 MB, times 10
        // is 28.61, which rounds to 29, and 29 / 10 gives 2.9.
        float floatCacheSize = Math.round(cacheSize / 1024f / 1024f * 10f) / 10f;
        this.cacheSize.setText(String.format(message, floatCacheSize));

        // Hidden for the owner or when removal is not allowed. Otherwise it is enabled only if the
        // network is available at resume time.
        if (this.appInfo.owner || !this.appInfo.allowRemove) {
            this.removeButton.setVisibility(View.GONE);
        } else {
            this.removeButton.setVisibility(View.VISIBLE);
            this.removeButton.setEnabled(DataManager.isNetworkAvailable(getActivity()));
        }

        // The listener is attached before setChecked below. Whenever the stored value differs from
        // the switch's current state, setChecked therefore fires it and writes that value back
        // through PushPreferences.
        this.notificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // PushPreferences.setPush runs on a background task, not on the main thread.
                final Context appContext = getActivity().getApplicationContext();
                AppUtils.executeTask(new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        PushPreferences.setPush(appContext, AppDescFragment.this.appId,
                                isChecked);
                        return null;
                    }
                });
            }
        });
        this.notificationsSwitch.setChecked(PushPreferences.isPushEnabled(this.appId));

        // The image is loaded asynchronously by BitmapLoadTask into the icon view, but only when
        // iconBig is truthy per UiUtils.isTruthy.
        if (UiUtils.isTruthy(this.appInfo.iconBig)) {
            BitmapLoadTask.ImageRequest imageRequest = new BitmapLoadTask.ImageRequest();
            imageRequest.appId = this.appId;
            imageRequest.url = this.appInfo.iconBig;
            imageRequest.imageView = this.icon;

            AppUtils.executeTask(new BitmapLoadTask(), imageRequest);
        }

        // getView() is non-null here because onResume follows onCreateView.
        getView().findViewById(R.id.users).setVisibility(this.appInfo.admin ? View.VISIBLE : View.GONE);

        // For appId "abc" and title "Park" the screen name is "/Launcher/AppDetails/abc/Park".
        AnalyticsTracker.sendScreen("/Launcher/AppDetails/" + this.appId + "/" + this.appInfo.title);
    }

    @Override
    public void onDestroyView() {
        // Releases the old view hierarchy so the retained fragment does not keep it alive across
        // rebuilds.
        this.icon = null;
        this.name = null;
        this.owner = null;
        this.tagline = null;
        this.description = null;
        this.cacheSize = null;
        this.lastSyncDate = null;
        this.notificationsSwitch = null;
        this.notificationsContainer = null;
        this.removeButton = null;

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        this.appId = null;
        super.onDestroy();
    }

    /**
     * Clears the cache of the current application.
     *
     * @param view
     *            The view that was clicked to trigger this action.
     */
    public void onClick_clearCache(View view) {
        // A final local copy lets the callback and the background task use the id captured at
        // click time, even if onDestroy clears the field later.
        final String appId = this.appId;

        CacheManager.clearCache(getActivity(), appId, new CacheManager.ClearCallback() {
            @Override
            public void onComplete() {
                AppUtils.executeTask(new AsyncTask<Void, Void, Long>() {
                    @Override
                    protected Long doInBackground(Void... params) {
                        // Measured in the background; onPostExecute then updates the label on the
                        // main thread.
                        return CacheManager.getSize(appId);
                    }

                    @Override
                    protected void onPostExecute(Long size) {
                        // The screen may have been left while the size was measured.
                        if (AppDescFragment.this.cacheSize == null) {
                            return;
                        }
                        String message = getString(R.string.app_desc_cache_size);

                        AppDescFragment.this.cacheSize.setText(String.format(message, (float) size / 1024f / 1024f));
                    }
                });
            }
        });
    }
}
