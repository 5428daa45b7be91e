package com.evlalor.cashew.launcher;

import android.app.ProgressDialog;

/**
 * Holds the dialog and texts of an app launch; title and message start null.
 */
final class AppLaunchState {

    /** The progress dialog */
    public ProgressDialog dialog;

    public String title;

    public String message;

    public AppLaunchState() {
        title = null;
        message = null;
    }
}
