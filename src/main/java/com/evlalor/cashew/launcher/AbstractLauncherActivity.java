/*
 * Base for the launcher screens. On creation it counts a session and makes sure the global app
 * state is initialized, and it finishes at once if initialization still fails. Resume, pause and
 * destroy feed the same session counter and timer in AnalyticsTracker.
 */
package com.evlalor.cashew.launcher;

import android.os.Bundle;
import android.util.Log;

import com.evlalor.cashew.InitActivity;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.tool.AnalyticsTracker;
import com.evlalor.cashew.tool.BaseActivity;

/**
 * Common behavior inherited by each of the launcher activities.
 */
public abstract class AbstractLauncherActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The count goes up before the init check, so an activity that finishes early is still
        // balanced by the decrement in onDestroy.
        AnalyticsTracker.incrementSessionCount();

        if (!AppGlobals.initialized) {
            InitActivity.initialize(getApplicationContext());
        }

        // Checked again because initialize may leave the flag false. Android still requires
        // super.onCreate before finish, and passing null discards any saved state.
        if (!AppGlobals.initialized) {
            Log.d(AbstractLauncherActivity.class.getSimpleName(), "app not initialized, activity will finish");

            super.onCreate(null);
            finish();

        } else {
            super.onCreate(savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.checkSessionTimeout(getApplicationContext());
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsTracker.refreshSessionTime();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AnalyticsTracker.decrementSessionCount();
    }
}
