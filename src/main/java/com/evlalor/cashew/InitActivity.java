/*
 * Runs app startup: it fills the process-wide AppGlobals and opens local storage, measures the
 * screen once per install, and then forwards to the main screen. onCreate goes straight to
 * launchApp when globals are already initialized or all five measurement keys are stored.
 * Otherwise it measures the current orientation, forces the other one, and measures again from
 * onConfigurationChanged; once every value is known it saves them and calls launchApp. launchApp
 * runs the static initialize on a background task, then on the UI thread either shows an error
 * dialog or starts CashewActivity or LauncherActivity, depending on the package type.
 */
package com.evlalor.cashew;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewTreeObserver;

import com.crash.reporting.ErrorReporter;
import com.couchbase.lite.CouchbaseLiteException;
import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.beacons.BeaconsService;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.data.cache.CacheManager;
import com.evlalor.cashew.data.cache.CouchbaseManager;
import com.evlalor.cashew.forms.callstack.CallStack;
import com.evlalor.cashew.forms.callstack.CallStackService;
import com.evlalor.cashew.launcher.LauncherActivity;
import com.evlalor.cashew.push.PushPreferences;
import com.evlalor.cashew.tool.AnalyticsTracker;
import com.evlalor.cashew.tool.AppUtils;
import com.evlalor.cashew.tool.DeviceManager;
import com.evlalor.cashew.tool.DialogHelper;
import com.evlalor.cashew.tool.UiUtils;

import java.io.IOException;

public class InitActivity extends Activity {

    private final String logTag = "LaunchActivity";

    /**
     * Each measurement starts at -1, meaning "not measured yet"; hasAllMeasurements compares all
     * five against -1, and statusBarTop is filled only by the layout listener.
     */
    private int portraitWidth = -1;
    private int landscapeWidth = -1;
    private int portraitActionBarHeight = -1;
    private int landscapeActionBarHeight = -1;
    private int statusBarTop = -1;


    /**
     * Safe to call off the main thread, and launchApp does so. AppGlobals.initialized ends up true
     * only if the cache is ready, AppGlobals.init leaves packageSettings non-null and Couchbase
     * opens; any other outcome returns with the flag still false, which launchApp reports as a
     * start error.
     */
    public static void initialize(Context applicationContext) {
        AppGlobals.packageName = applicationContext.getPackageName();

        // restore screen dimensions from shared prefs
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        // The fallbacks 640, 960 and -1 apply until InitActivity has measured the screen and saved
        // the real values.
        AppGlobals.screenWidth = prefs.getInt("screen_width",  640);
        AppGlobals.screenHeight = prefs.getInt("screen_height", 960);
        AppGlobals.statusBarHeight = prefs.getInt("statusbar_height", -1);

        AppGlobals.density = applicationContext.getResources().getDisplayMetrics().density;
        AppGlobals.isTablet = UiUtils.isTablet(applicationContext);
        AppGlobals.appName = applicationContext.getString(com.evlalor.cablepark.R.string.app_name);

        try {
            AppGlobals.appVersion = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            ErrorReporter.logException(e);
            // A missing package entry still yields a usable version string, so later code never
            // sees null here.
            AppGlobals.appVersion = "Unknown";
        }

        // init cache manager
        CacheManager.init(applicationContext);

        // check cache manager
        if (CacheManager.isReady()) {
            // init globals
            AppGlobals.init(applicationContext);

            if (AppGlobals.packageSettings != null) {
                // Crash reporting is started only for non-debug builds, and is tagged with the
                // device id and the package ids.
                if (!AppGlobals.packageSettings.isDebug) {
                    // use error reporter
                    ErrorReporter.start(applicationContext);
                    ErrorReporter.setString("DEVICE_ID", DeviceManager.getDeviceId(applicationContext));

                    // A standalone package reports its id as APP_ID; a launcher package reports it
                    // as LAUNCHER_ID and sets APP_ID to -1, since no single app is chosen yet.
                    if (AppGlobals.packageSettings.type == AppGlobals.PackageType.Standalone) {
                        ErrorReporter.setInt("APP_ID", Integer.valueOf(AppGlobals.packageSettings.appId).intValue());
                    } else {
                        ErrorReporter.setInt("LAUNCHER_ID", Integer.valueOf(AppGlobals.packageSettings.appId).intValue());
                        ErrorReporter.setInt("APP_ID", -1);
                    }
                }

                AnalyticsTracker.start(applicationContext);

                try {
                    // init couchbase
                    CouchbaseManager.open(applicationContext);
                } catch (CouchbaseLiteException e) {
                    e.printStackTrace();
                    ErrorReporter.logException(e);
                    // Returning here skips setting initialized, so launchApp's onPostExecute shows
                    // the error dialog instead of launching.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    ErrorReporter.logException(e);
                    return;
                }

                PushPreferences.initialize(applicationContext);

                // Set only after Couchbase and push preferences are ready, because launchApp and
                // onCreate treat this flag as "everything is usable".
                AppGlobals.initialized = true;

                // start call stack
                CallStack stack = CallStack.getInstance();
                // The call stack service is started only when queued entries remain from an
                // earlier run; an empty or missing stack needs no service.
                if (stack != null && !stack.isEmpty()) {
                    applicationContext.startService(new Intent(applicationContext, CallStackService.class));
                }
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Check if we should even launch.
        if (!isTaskRoot()) {
            // A launcher intent (MAIN action with the LAUNCHER category) that lands on a task
            // where this activity is not the root only finishes, so the running task is not
            // started a second time.
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
                intentAction != null && intentAction.equals(Intent.ACTION_MAIN))
            {
                // call super but don't launch the app
                super.onCreate(savedInstanceState);
                Log.w(logTag, "InitActivity is not the root.  Finishing InitActivity instead of launching.");
                finish();
                return;
            }
        }

        // When the process already ran initialize, measuring and loading are skipped and the next
        // screen opens at once.
        if (AppGlobals.initialized) {
            super.onCreate(savedInstanceState);
            launchApp();
        } else {
            super.onCreate(savedInstanceState);
            setContentView(com.evlalor.cablepark.R.layout.init);

            // fetch layouts dimensions (screen width / screen height / abc default height for current orientation)
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Measuring runs if any one of the five keys is missing, so a partly written
            // preferences file is measured again from scratch.
            if (!prefs.contains("screen_width") || !prefs.contains("screen_height") || !prefs.contains("actionbar_height_portrait") || !prefs.contains("actionbar_height_landscape") || !prefs.contains("statusbar_height")) {
                // The listener is registered before the first measurement so that statusBarTop can
                // be filled on the first layout pass; usually it is still -1 at this point, so
                // measureScreen asks for the other orientation.
                registerLayoutListener();

                measureScreen();
            } else {
                launchApp();
            }
        }
    }


    /**
     * Initialization runs in doInBackground because AppGlobals.init only fetches package settings
     * from the server when it is off the main thread; UI work waits for onPostExecute.
     */
    private void launchApp() {
        AppUtils.executeTask(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (!AppGlobals.initialized) {
                    // init app globals

                    InitActivity.initialize(getApplicationContext());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // start_error is shown when the network is up (so something else failed), and
                // start_internet_required when it is down; closing the dialog finishes the
                // activity.
                if (!AppGlobals.initialized) {
                    int resId = DataManager.isNetworkAvailable(InitActivity.this) ? com.evlalor.cablepark.R.string.start_error : com.evlalor.cablepark.R.string.start_internet_required;
                    DialogHelper.showErrorDialog(InitActivity.this, resId, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                } else {
                    // start the beacons service
                    BeaconsService.start(getApplicationContext());

                    // Launch the right UI component
                    Intent launcherIntent;
                    // packageSettings is non-null here because initialize sets initialized only
                    // inside its packageSettings != null branch.
                    if (AppGlobals.packageSettings.type == AppGlobals.PackageType.Standalone) {
                        launcherIntent = new Intent(InitActivity.this, CashewActivity.class);
                    } else {
                        launcherIntent = new Intent(InitActivity.this, LauncherActivity.class);
                    }
                    launcherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // keep bundle if exists
                    Bundle bundle = getIntent().getExtras();
                    // The extras of the launching intent are copied to the next screen, so
                    // whatever this activity was started with reaches the real UI.
                    if (bundle != null) {
                        launcherIntent.putExtras(bundle);
                    }

                    startActivity(launcherIntent);

                    // Finishing removes this screen from the back stack, so Back from the main UI
                    // does not return here.
                    finish();
                }
            }
        });
    }


    private void registerLayoutListener() {
        // The guard stops a second listener after the value is known. The registered listener
        // stays attached and rewrites statusBarTop on every layout pass with the top of the
        // visible frame, which is the area the status bar takes up.
        if (statusBarTop == -1) {
            findViewById(com.evlalor.cablepark.R.id.init).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Rect r = new Rect();
                    getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                    statusBarTop = r.top;
                }
            });
        }
    }


    /**
     * Records the width and action bar height for whichever orientation is current. For example, a
     * first call in portrait fills the two portrait fields and requests landscape; the
     * configuration change then calls this again, filling the landscape fields.
     */
    private void measureScreen() {
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        if (landscape) {
            landscapeWidth = metrics.widthPixels;
            landscapeActionBarHeight = getResources().getDimensionPixelSize(com.evlalor.cablepark.R.dimen.abc_action_bar_default_height);
        } else {
            portraitWidth = metrics.widthPixels;
            portraitActionBarHeight = getResources().getDimensionPixelSize(com.evlalor.cablepark.R.dimen.abc_action_bar_default_height);
        }
        // statusBarTop is also required here, so if the layout listener has not run by the second
        // measurement, the orientation flips again and the check repeats on the next change.
        if (hasAllMeasurements()) {
            saveMeasurements();
            launchApp();
        } else {
            // switch orientation to measure the other one
            setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Each orientation change, including the ones requested by measureScreen, feeds one more
        // measurement.
        super.onConfigurationChanged(newConfig);

        // measure screen on orientation change
        measureScreen();
    }

    private boolean hasAllMeasurements() {
        return landscapeWidth != -1 && portraitWidth != -1 && landscapeActionBarHeight != -1 && portraitActionBarHeight != -1 && statusBarTop != -1;
    }

    /**
     * Writes the five keys that onCreate checks, so later starts skip measuring; apply writes to
     * disk asynchronously.
     */
    private void saveMeasurements() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("screen_width", portraitWidth);
        editor.putInt("screen_height", landscapeWidth);
        editor.putInt("actionbar_height_portrait", portraitActionBarHeight);
        editor.putInt("actionbar_height_landscape", landscapeActionBarHeight);
        editor.putInt("statusbar_height", statusBarTop);
        editor.apply();
    }
}
