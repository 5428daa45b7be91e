/*
 * Bundles the dialog, context, item key and update flag that one DownloadTask reads.
 */
package com.evlalor.cashew.item.download;

import android.app.ProgressDialog;
import android.content.Context;

public class DownloadRequest {
    public ProgressDialog dialog;
    public boolean updating;
    public Context context;
    public String key;
}
