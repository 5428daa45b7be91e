/*
 * Builds the launcher screen: a pager of tabs chosen by login state and by whether demo apps are
 * cached, an overlaid settings panel, and an options menu for notifications, sync summary, account
 * changes, about and logout. onCreate hands over to InitActivity when packageSettings is missing;
 * otherwise it loads fonts and wires the pager, title indicator and username. Each onResume runs
 * checkAppStatus in the background. A status of -1 leads to the notification prompt and to
 * refreshAccountState, which may fetch or drop cached demo apps and then add or remove the second
 * tab. Logout and status errors rebuild the tabs through resetTabs, and showUserApps swaps in the
 * user apps tab; all of them share tabAdapter, pager and titleIndicator.
 */
package com.evlalor.cashew.launcher;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.InitActivity;
import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.activity.ContentLoader;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.data.CacheEntry;
import com.evlalor.cashew.data.CacheException;
import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.data.cache.CacheManager;
import com.evlalor.cashew.forms.callstack.CallStack;
import com.evlalor.cashew.launcher.image.ServiceTask;
import com.evlalor.cashew.launcher.image.SetupTask;
import com.evlalor.cashew.push.PushPreferences;
import com.evlalor.cashew.settings.fragment.ShakerSettingsFragment;
import com.evlalor.cashew.tool.AnalyticsTracker;
import com.evlalor.cashew.tool.AppUtils;
import com.evlalor.cashew.tool.DialogHelper;
import com.evlalor.cashew.tool.ResponseHelper;
import com.viewpagerindicator.TitlePageIndicator;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * Shaker launcher.
 */
public class LauncherActivity extends AbstractLauncherActivity {

    /**
     * The text font used in the application.
     */
    public static Typeface regularTypeface = null;
    /**
     * Loaded together with regularTypeface in onCreate and kept static, so it stays null until a
     * launcher has been created.
     */
    public static Typeface boldTypeface = null;

    /**
     * Tab model behind the pager. Position 0 is always the login or user apps tab, and position 1
     * is the demo apps tab when present; updateTabs and trackCurrentTab rely on this order.
     */
    private TabsPagerAdapter tabAdapter;

    /**
     * Set to null in onDestroy so that an updateTabs callback arriving after destruction sees it
     * and skips the tab change.
     */
    private ViewPager pager;

    /**
     * Re-synced after every tab change in updateTabs, resetTabs and showUserApps, followed by
     * pager.invalidate().
     */
    private TitlePageIndicator titleIndicator;

    /**
     * Its visibility is the only record of whether settings are open; the options menu, back
     * handling and item 0x5 all test it.
     */
    private LinearLayout settingsContainer;

    /**
     * Kept so closeSettings removes exactly the fragment that openSettings added; null while
     * settings are closed.
     */
    private ShakerSettingsFragment settingsFragment = null;

    /**
     * Guard set while closeSettings runs so a nested call returns at once.
     */
    private boolean closingSettings = false;

    /**
     * Stops a second notification prompt from stacking while one is on screen; cleared when the
     * user answers.
     */
    private boolean notificationPromptShown = false;

    // ====================================================================== //
    // ACTIVITY LIFE
    // ====================================================================== //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate must run first; the launcher stops here when AppUtils.isActivityAlive
        // reports false.
        super.onCreate(savedInstanceState);
        if (!AppUtils.isActivityAlive(this)) {
            return;
        }
        // Set before setContentView so the layout is inflated with this theme.
        setTheme(R.style.ShakerTheme);

        // Restart the application if it is in a bad state.
        if (AppGlobals.packageSettings == null) {
            // Every branch below reads packageSettings, so without it the launcher starts
            // InitActivity and finishes itself instead of building any UI.
            startActivity(new Intent(this, InitActivity.class));
            finish();
        } else {
            // Start tracking.
            AnalyticsTracker.setTrackingId(AppGlobals.packageSettings.gaKey, getApplicationContext());

            // Load fonts.
            regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/newscycle-regular.ttf");
            boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/newscycle-bold.ttf");

            // Must precede the findViewById calls below, which would otherwise return null.
            setContentView(R.layout.launcher);

            android.support.v7.app.ActionBar bar = getSupportActionBar();
            bar.setIcon(R.drawable.ic_actionbar);
            bar.setDisplayShowHomeEnabled(true);
            bar.setDisplayHomeAsUpEnabled(false);
            bar.setDisplayShowTitleEnabled(false);
            bar.setNavigationMode(0);

            pager = ((ViewPager) findViewById(R.id.pager));
            // Tab order matters: the first tab added sits at pager position 0, which
            // trackCurrentTab maps to the login or user apps page.
            tabAdapter = new TabsPagerAdapter(this, pager);
            if (!DataManager.isLoggedIn()) {
                tabAdapter.addPage(getString(R.string.shaker_tab_login), "login", new LoginFragment());
            } else {
                tabAdapter.addPage(getString(R.string.shaker_tab_user_apps), "user_apps", new UserAppsFragment());
            }
            // Demo apps are offered only to logged-out users, and only when the cache holds at
            // least one demo app.
            if (hasDemoApps() && !DataManager.isLoggedIn()) {
                tabAdapter.addPage(getString(R.string.shaker_tab_demo_apps), "demo_apps", new AppsFragment());
            }

            titleIndicator = ((TitlePageIndicator) findViewById(R.id.titles));
            titleIndicator.setViewPager(pager);
            // Of the three callbacks, only onPageSelected does any work. It re-tracks
            // the current tab and passes its argument on to updateOptionsMenu.
            titleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                public void onPageScrollStateChanged(int itemIndex) {
                }

                public void onPageSelected(int scrollState) {
                    trackCurrentTab();
                    updateOptionsMenu(scrollState);
                }
            });

            settingsContainer = ((LinearLayout) findViewById(R.id.settings_container));
            // Settings restored with the activity (after a rotation) stay open.
            settingsFragment = (ShakerSettingsFragment) getSupportFragmentManager().findFragmentByTag("settings");
            settingsContainer.setVisibility(settingsFragment != null ? View.VISIBLE : View.GONE);
            bar.setDisplayHomeAsUpEnabled(settingsFragment != null);
            // Starts with tab 0 owning the options menu.
            updateOptionsMenu(0);
            refreshUsername();
            applyTypeface();
        }
    }

    /**
     * Returns true only when the cached demo apps JSON has a non-empty resultSet.apps array. A
     * missing cache entry gives false, and a document without those keys throws JSONException,
     * which is reported and also gives false.
     */
    private boolean hasDemoApps() {
        try {
            JSONObject demoApps = CacheManager.getJson(CacheManager.getDemoAppsPath());
            return demoApps != null && demoApps.getJSONObject("resultSet").getJSONArray("apps").length() > 0;
        } catch (JSONException e) {
            e.printStackTrace();
            com.crash.reporting.ErrorReporter.logException(e);
        }
        return false;
    }

    /**
     * Reloads the launcher app in the background and then brings the demo apps cache in line with
     * the app config. Its Boolean result says whether demo apps went from present to absent or
     * back, and updateTabs uses it to toggle the second tab.
     */
    private void refreshAccountState() {
        // Refresh the account and the demo applications in the background.
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            // Whether the demo cache holds apps once loadInBackground is done (false once dropped).
            private boolean hasDemoAppsNow;

            @Override
            protected Boolean doInBackground(Void... arg0) {
                return loadInBackground(arg0);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                updateTabs(result);
            }

            protected Boolean loadInBackground(Void... arg0) {
                boolean demoAppsModified = false;
                // Snapshot taken before any fetch or removal, so the change can be detected
                // afterwards.
                boolean hadDemoApps = hasDemoApps();
                // Runs before cachedAppConfig is read on the next line.
                ContentLoader.loadApp(LauncherActivity.this, AppGlobals.packageSettings.appId, true, true);
                // A null config is treated as allowing demo apps.
                if (AppGlobals.cachedAppConfig == null || AppGlobals.cachedAppConfig.isDemoAppsEnabled()) {
                    // Fetch the demo applications when none are cached yet.
                    if (DataManager.isNetworkAvailable(LauncherActivity.this) && !hadDemoApps) {
                        try {
                            CacheEntry entry = DataManager.fetchDemoApps(getPackageName());
                            int errorCode = ResponseHelper.getErrorCode(entry);
                            // The cache is written only for a status other than 304 and an error
                            // code of -1, the same value showStatus treats as success; any other
                            // response leaves the cache untouched.
                            if (entry.statusCode != HttpURLConnection.HTTP_NOT_MODIFIED && errorCode == -1) {
                                CacheManager.putJson(CacheManager.getDemoAppsPath(), entry.body);
                            }
                        } catch (CacheException ignored) {
                        }
                    }
                    // Example: nothing was cached and the fetch stored three apps, so false !=
                    // true gives true and the demo tab will be added.
                    hasDemoAppsNow = hasDemoApps();
                    demoAppsModified = hadDemoApps != hasDemoAppsNow;
                } else {
                    // When the config forbids demo apps, the cache is dropped. The result is true
                    // only if there had been demo apps to lose.
                    CacheManager.removeEverywhere(CacheManager.getDemoAppsPath());
                    demoAppsModified = hadDemoApps;
                }
                return demoAppsModified;
            }

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            protected void updateTabs(Boolean demoAppsModified) {
                // Applied only while logged out, when the tabs disagree with the demo cache, and
                // while the activity still exists. The pager is nulled in onDestroy,
                // and isDestroyed is only called from API 17, so older devices rely on the other
                // checks.
                if (demoAppsModified && !DataManager.isLoggedIn()
                        && hasDemoAppsNow != (tabAdapter.getCount() == 2)
                        && AppUtils.isActivityAlive(LauncherActivity.this) && pager != null
                        && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed())) {
                    // A count of 2 is taken to mean the demo tab exists at index 1, so it is
                    // removed; otherwise a demo tab is appended after the first tab.
                    if (tabAdapter.getCount() == 2) {
                        tabAdapter.removePage(1);
                    } else {
                        tabAdapter.addPage(getString(R.string.shaker_tab_demo_apps), "demo_apps",
                                new AppsFragment());
                    }
                    titleIndicator.notifyDataSetChanged();
                    pager.invalidate();
                }
            }
        };
        AppUtils.executeTask(task);
    }

    @Override
    public void onResume() {
        // Every resume re-checks app status, which on success chains into refreshAccountState. If
        // the user was logged out meanwhile and tab 0 is not yet the login tab, the tabs are
        // rebuilt.
        super.onResume();
        AnalyticsTracker.checkSessionTimeout(getApplicationContext());
        checkAppStatus();
        trackCurrentTab();
        if (!DataManager.isLoggedIn() && !(tabAdapter.getItem(0) instanceof LoginFragment)) {
            resetTabs();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Read by checkAppStatus on the next resume to decide whether a forced refresh is due.
        AppGlobals.lastUpdate = System.currentTimeMillis();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onDestroy() {
        // Cleared first so a pending updateTabs callback skips its work.
        pager = null;
        // Can be nulled as soon as the activity is destroyed.
        // On devices API 12+, check if the activity is only recreating due to changing configuration.
        if (CashewActivity.getInstance() == null && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB || !isChangingConfigurations())) {
            AppGlobals.clearConfig();
            DataManager.shutdown();
        }
        // Listeners are released while the views still exist, before super.onDestroy.
        AppUtils.releaseViewListeners(findViewById(R.id.ShakerRootView));
        super.onDestroy();
        System.gc();
    }

    // ====================================================================== //
    // OPTIONS MENU
    // ====================================================================== //

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // While settings are open, no items are added here. The third argument sets menu order
        // (101 to 107), so change password (104) and change email (105) appear between settings
        // and about whatever the add order.
        if (settingsContainer.getVisibility() != View.VISIBLE) {
            menu.add(0, 0x6, 101, R.string.menu_notifications);
            menu.add(0, 0x7, 102, R.string.menu_sync_summary);
            menu.add(0, 0x5, 103,
                    settingsContainer.getVisibility() == View.VISIBLE ? R.string.action_close : R.string.settings);
            menu.add(0, 0x1, 106, R.string.menu_about);
            if (DataManager.isLoggedIn()) {
                // Each account item needs both a login and a cached config that permits the
                // change; logout needs only the login.
                if (AppGlobals.cachedAppConfig != null && AppGlobals.cachedAppConfig.isChangePasswordEnabled()) {
                    menu.add(0, 0x3, 104, R.string.menu_change_password);
                }
                if (AppGlobals.cachedAppConfig != null && AppGlobals.cachedAppConfig.isChangeEmailEnabled()) {
                    menu.add(0, 0x4, 105, R.string.menu_change_email);
                }
                menu.add(0, 0x2, 107, R.string.menu_logout);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every case counts as handled unless it delegates to super.
        boolean handled = true;
        switch (item.getItemId()) {
            case 0x6: {
                startActivity(new Intent(this, LauncherNotificationsListActivity.class));
                break;
            }
            case 0x7: {
                startActivity(new Intent(this, LauncherSyncSummaryActivity.class));
                break;
            }
            case android.R.id.home: {
                onBackPressed();
                handled = super.onOptionsItemSelected(item);
                break;
            }
            case 0x5: {
                // Item 0x5 toggles the settings panel according to the container's current
                // visibility.
                if (settingsContainer.getVisibility() == View.VISIBLE) {
                    closeSettings();
                } else {
                    openSettings();
                }
                break;
            }
            case 0x3: {
                Intent intent = new Intent(this, AccountManagementActivity.class);
                intent.putExtra("action", 2);
                // Password and email changes both use request code 3 and differ only in the action
                // extra (2 or 3); onActivityResult passes their result code to handleResponse.
                startActivityForResult(intent, 3);
                break;
            }
            case 0x4: {
                Intent intent = new Intent(this, AccountManagementActivity.class);
                intent.putExtra("action", 3);
                startActivityForResult(intent, 3);
                break;
            }
            case 0x2: {
                // Logout needs a confirmation. If CallStack holds entries, a second confirmation
                // is required before logOut runs, and analytics records the event only after
                // logOut is called.
                DialogHelper.showConfirmDialog(this, R.string.menu_logout_confirm, R.string.menu_logout_confirm_ok,
                        R.string.menu_logout_confirm_ko, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Logout.
                            CallStack callStack = CallStack.getInstance();
                            if (callStack == null || callStack.isEmpty()) {
                                logOut();
                                AnalyticsTracker.sendTimedEvent("LogOut");
                            } else {
                                DialogHelper.showConfirmDialog(LauncherActivity.this,
                                        R.string.menu_logout_confirm_callstack,
                                        R.string.menu_logout_confirm_ok, R.string.menu_logout_confirm_ko,
                                        new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            logOut();
                                            AnalyticsTracker.sendTimedEvent("LogOut");
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
                break;
            }
            case 0x1: {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(
                        Uri.parse(AppGlobals.packageSettings.baseHost.replace("https://", "http://")
                                + getString(R.string.about_url)));
                startActivity(browserIntent);
                handled = super.onOptionsItemSelected(item);
                break;
            }
            default: {
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        // With settings open, back first unwinds nested settings screens one at a time and closes
        // the panel only when the back stack is empty.
        if (settingsContainer.getVisibility() == View.VISIBLE) {
            // Pop the settings back stack before closing the settings.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStackImmediate();
            } else {
                closeSettings();
            }
        } else {
            // standard back message if settings are not visible
            super.onBackPressed();
        }
    }

    // ====================================================================== //
    // EVENTS
    // ====================================================================== //

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 comes from onClickSignup. The login form is prefilled only when both
        // email and password came back, but handleResponse runs either way.
        if (requestCode == 2 && data != null) {
            // Get email and password from signup activity.
            String email = data.getStringExtra("email");
            String password = data.getStringExtra("password");

            // Fill in the login form with the new account's credentials.
            if (email != null && password != null) {
                // The login fragment is found by tag; if the tab is not a LoginFragment, the
                // credentials are dropped.
                Fragment fragment = tabAdapter.findFragment("login");
                if (fragment instanceof LoginFragment) {
                    ((LoginFragment) fragment).fillAndLogin(email, password);
                }
            }
            ResponseHelper.handleResponse(this, resultCode);
        } else if (requestCode == 1) {
            com.crash.reporting.ErrorReporter.setInt("APP_ID", -1);
            ResponseHelper.handleResponse(this, resultCode);
        } else if (requestCode == 3) {
            refreshUsername();
            ResponseHelper.handleResponse(this, resultCode);
        } else if (requestCode == 4) {
            // Request code 4 comes from onClickAppDetails: RESULT_OK refreshes the user apps list,
            // and any other code is treated as an error code.
            if (resultCode == Activity.RESULT_OK) {
                Fragment fragment = tabAdapter.findFragment("user_apps");
                if (fragment != null && fragment instanceof UserAppsFragment) {
                    ((UserAppsFragment) fragment).refreshApps();
                }
            } else {
                ResponseHelper.handleResponse(this, resultCode);
            }
        }
    }

    // ============================================================================ //
    // PRIVATE METHODS
    // ============================================================================ //

    private void applyTypeface() {
        // The action bar title and subtitle are framework views looked up by name. getIdentifier
        // returns 0 when the id is unknown and findViewById may return null, so both cases are
        // skipped.
        int appNameId = this.getResources().getIdentifier("action_bar_title", "id", "android");
        int subTitleId = this.getResources().getIdentifier("action_bar_subtitle", "id", "android");
        if (appNameId != 0) {
            TextView screenTitle = ((TextView) findViewById(appNameId));
            if (screenTitle != null) {
                screenTitle.setTypeface(regularTypeface);
            }
        }
        if (subTitleId != 0) {
            TextView titleBarSubtitle = ((TextView) findViewById(subTitleId));
            if (titleBarSubtitle != null) {
                titleBarSubtitle.setTypeface(regularTypeface);
            }
        }
        ((TextView) findViewById(R.id.username)).setTypeface(regularTypeface);
        // regularTypeface must already be loaded, so this is called only at the end of onCreate.
        titleIndicator.setTypeface(regularTypeface);
    }

    // ====================================================================== //
    // HELPERS
    // ====================================================================== //

    private void trackCurrentTab() {
        // Maps the pager position to an analytics page. Position 0 depends on login state, and
        // positions outside 0 to 2 track nothing.
        switch (pager.getCurrentItem()) {
            case 0:
                if (DataManager.isLoggedIn()) {
                    AnalyticsTracker.sendScreen("/Launcher/UserApps");
                } else {
                    AnalyticsTracker.sendScreen("/Launcher/LogIn");
                }
                break;
            case 1:
                AnalyticsTracker.sendScreen("/Launcher/DemoApps");
                break;
            case 2:
                AnalyticsTracker.sendScreen("/Launcher/Help");
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void requestNotificationPermission() throws UnsupportedOperationException {
        com.google.android.gcm.GCMRegistrar.checkDevice(this);
        com.google.android.gcm.GCMRegistrar.checkManifest(this);

        // The prompt is shown only when no notification choice is stored and no prompt is already
        // up. SetupTask receives true only for the positive button.
        if (!notificationPromptShown && !PushPreferences.hasLauncherSetting(this)) {
            notificationPromptShown = true;
            DialogHelper.showYesNoDialog(this, R.string.allow_notifications, new DialogInterface.OnClickListener() {
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    notificationPromptShown = false;
                    boolean checked = which == DialogInterface.BUTTON_POSITIVE;
                    AppUtils.executeTask(new SetupTask(getApplicationContext(), checked));
                }
            });
        }

        // A ServiceTask with the push sender id is started whenever GCMRegistrar.isRegistered
        // returns false.
        if (!com.google.android.gcm.GCMRegistrar.isRegistered(this)) {
            AppUtils.executeTask(new ServiceTask(getApplicationContext(), AppGlobals.packageSettings.gcmSenderId));
        }
    }

    private void openSettings() {
        // Does nothing when the panel is already visible. Otherwise a fresh fragment replaces the
        // contents of R.id.settings, and the menu is invalidated so onCreateOptionsMenu leaves it
        // empty.
        if (settingsContainer.getVisibility() != View.VISIBLE) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            settingsFragment = new ShakerSettingsFragment();
            transaction.replace(R.id.settings, settingsFragment, "settings");
            transaction.commit();
            settingsContainer.setVisibility(View.VISIBLE);
            ActivityCompat.invalidateOptionsMenu(this);
        }
    }

    private void closeSettings() {
        // The fragment is removed and the panel hidden only when the panel is visible; the menu is
        // invalidated so its items come back.
        if (!closingSettings) {
            closingSettings = true;
            if (settingsContainer.getVisibility() == View.VISIBLE) {
                FragmentTransaction transax = getSupportFragmentManager().beginTransaction();
                transax.remove(settingsFragment);
                transax.commit();
                settingsFragment = null;
                settingsContainer.setVisibility(View.GONE);
                ActivityCompat.invalidateOptionsMenu(this);
                closingSettings = false;
                ActivityCompat.invalidateOptionsMenu(this);
            }
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    /**
     * Get the current user if he can be displayed, and display it.
     */
    public void refreshUsername() {
        // Shows the last login email from the default preferences only when the user is logged in
        // and the stored email is not empty; otherwise the field is hidden and cleared.
        TextView usernameField = ((TextView) findViewById(R.id.username));
        if (usernameField != null) {
            String email = PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("login_previousEmail", "");
            if (DataManager.isLoggedIn() && !email.equals("")) {
                usernameField.setVisibility(View.VISIBLE);
                usernameField.setText(email);
            } else {
                usernameField.setVisibility(View.GONE);
                usernameField.setText("");
            }
        }
    }

    /**
     * Reset the tabs.
     */
    public void resetTabs() {
        // Rebuilds the logged-out layout: the login tab, then the demo tab when demo apps are
        // cached. It does not check login state itself and is used after logout, after status
        // errors and from onResume.
        refreshUsername();
        tabAdapter.clearPages();
        tabAdapter.addPage(getString(R.string.shaker_tab_login), "login", new LoginFragment());
        if (hasDemoApps()) {
            tabAdapter.addPage(getString(R.string.shaker_tab_demo_apps), "demo_apps", new AppsFragment());
        }

        titleIndicator.notifyDataSetChanged();
        pager.invalidate();

        supportInvalidateOptionsMenu();
        trackCurrentTab();
    }

    /**
     * Replace the apps tab by user's apps tab.
     */
    public void showUserApps() {
        refreshUsername();
        tabAdapter.clearPages();
        // Leaves a single user apps tab at position 0; the demo tab is not offered after login.
        tabAdapter.addPageAt(getString(R.string.shaker_tab_user_apps), "user_apps", new UserAppsFragment(), 0);

        titleIndicator.notifyDataSetChanged();
        pager.invalidate();

        supportInvalidateOptionsMenu();
        trackCurrentTab();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void logOut() {
        // The progress dialog is shown before the task starts and dismissed in onLogOutFinished on
        // the UI thread.
        final ProgressDialog progressDialog = DialogHelper.showProgressDialog(this, R.string.loading);
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... arg0) {
                return loadInBackground(arg0);
            }

            @Override
            protected void onPostExecute(Void result) {
                onLogOutFinished(result);
            }

            protected Void loadInBackground(Void... arg0) {
                try {
                    // The server logout is tried only with a network, and CacheException is
                    // ignored, so the local clearAll below always runs.
                    if (DataManager.isNetworkAvailable(LauncherActivity.this)) {
                        DataManager.logout();
                    }
                } catch (CacheException ignored) {
                }
                AppGlobals.clearAll(LauncherActivity.this);
                return null;
            }

            protected void onLogOutFinished(Void arg0) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Runs after clearAll, so refreshUsername inside resetTabs hides the username.
                // Skipped once onDestroy has cleared the pager.
                if (pager != null) {
                    resetTabs();
                }
            }
        };
        AppUtils.executeTask(task);
    }

    private void checkAppStatus() {
        // Check the application status in the background.
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... arg0) {
                return loadInBackground(arg0);
            }

            @Override
            protected void onPostExecute(Integer result) {
                showStatus(result);
            }

            protected Integer loadInBackground(Void... arg0) {
                // Forces a refresh when no pause has been recorded (-1) or the last pause was more
                // than 1,200,000 ms (20 minutes) ago. Example: paused 25 minutes ago gives
                // 1,500,000 > 1,200,000, so forceRefresh is true.
                boolean forceRefresh = AppGlobals.lastUpdate == -1 || System.currentTimeMillis() - AppGlobals.lastUpdate
                        > 1200000L;
                return ContentLoader.resolveStatus(LauncherActivity.this, forceRefresh);
            }

            protected void showStatus(final Integer status) {
                // -1 means the status is fine and account refresh proceeds; any other code shows
                // an error dialog. On click, the code is handled and tabs reset, and status 42005
                // also finishes the launcher.
                if (status == -1) {
                    try {
                        requestNotificationPermission();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                    refreshAccountState();
                } else {
                    ResponseHelper.showErrorDialog(LauncherActivity.this, status, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ResponseHelper.handleResponse(LauncherActivity.this, status);
                            resetTabs();
                            if (status == 42005) {
                                finish();
                            }
                        }
                    });
                }
            }
        };
        AppUtils.executeTask(task);
    }

    /**
     * The signup result comes back with request code 2, which onActivityResult uses to prefill the
     * login form.
     */
    public void onClickSignup(View view) {
        Intent intent = new Intent(this, AccountManagementActivity.class);
        intent.putExtra("action", 0);
        startActivityForResult(intent, 2);
    }

    public void onClickLogin(View view) {
        Fragment login = tabAdapter.findFragment("login");
        // Does nothing unless the login tab is present.
        if (login instanceof LoginFragment) {
            ((LoginFragment) login).attemptLogin();
        }
    }

    public void onClickForgotPassword(View view) {
        Intent intent = new Intent(this, AccountManagementActivity.class);
        intent.putExtra("action", 1);
        // Started without a result, so nothing is handled when it returns.
        startActivity(intent);
    }

    public void onClickAppDetails(View view) {
        Intent intent = new Intent(getApplicationContext(), AppDescriptionActivity.class);
        // The clicked view's tag must be the String app id; the result comes back under request
        // code 4.
        intent.putExtra("app_id", (String) view.getTag());
        startActivityForResult(intent, 4);
    }

    private void updateOptionsMenu(int activeTab) {
        int numberFragments = tabAdapter.getCount();
        // Only the fragment at activeTab contributes menu items. Example: activeTab 1 with two
        // tabs sets false on tab 0 and true on tab 1.
        for (int idx = 0; idx < numberFragments; ++idx) {
            tabAdapter.getItem(idx).setHasOptionsMenu(idx == activeTab);
        }
        supportInvalidateOptionsMenu();
    }
}
