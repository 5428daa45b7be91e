package com.evlalor.cashew.tool;

import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.notifications.NotificationHelper;

/**
 * Points AppGlobals.foregroundActivity at this activity only while it is in the foreground.
 * Subclasses must call super so the reference is set and cleared.
 */
public class BaseActivity extends android.support.v7.app.AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        AppGlobals.foregroundActivity = this;
        // Runs after the reference is set, so a queued notification dialog can use the resumed
        // activity.
        NotificationHelper.showNextNotificationDialog();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppGlobals.foregroundActivity = null;
    }

}
