package com.evlalor.cashew.launcher;

import android.app.ProgressDialog;

/**
 * Holds the progress dialog and the credentials of a login; email and password start null.
 */
final class AppLaunchState {

    /** The progress dialog */
    public ProgressDialog dialog;

    public String email;

    public String password;

    public AppLaunchState() {
        email = null;
        password = null;
    }
}
