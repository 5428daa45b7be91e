package com.evlalor.cashew.forms.download;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Parameters for one FormFileDownloadTask; the task may replace progressDialog while running.
 */
public class DownloadRequest {

    /* request url */
    public String url;
    /* local file name where the downloaded file should be saved */
    public String fileName;
    /* true to show toasts instead of opening the downloaded file */
    public boolean showToasts;
    /* activity used for toasts, dialogs and opening the file */
    public Activity activity;
    /* progress dialog */
    public ProgressDialog progressDialog;
}
