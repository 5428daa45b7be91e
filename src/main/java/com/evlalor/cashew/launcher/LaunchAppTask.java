/*
 * Runs an app launch off the UI thread. It stamps the current time for the app id in the cached
 * last-connections JSON, loads shared resources and the app's content, and returns an error code
 * where -1 means success. Back on the UI thread it does nothing if the task was cancelled;
 * otherwise it dismisses the progress dialog and either starts CashewActivity or shows an error
 * dialog.
 */
package com.evlalor.cashew.launcher;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.crash.reporting.ErrorReporter;
import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.activity.ContentLoader;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.data.cache.CacheManager;
import com.evlalor.cashew.tool.AnalyticsTracker;
import com.evlalor.cashew.tool.DialogHelper;
import com.evlalor.cashew.tool.ResponseHelper;

import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class LaunchAppTask extends AsyncTask<LaunchAppTask.LaunchParams, Object, Integer> {

    /**
     * Stored by the background step so onLaunchResult and getParams can reach the same activity,
     * app id and dialog.
     */
    private LaunchParams params;

    public LaunchParams getParams() {
        return params;
    }

    protected Integer launchInBackground(LaunchParams... args) {
        params = args[0];

        try {
            String lastConnectionPath =
                    CacheManager.getUserAppsLastConnectionsPath();
            // This is the cache path AppListAdapter reads in mode 1. A missing file starts a fresh
            // map, and a JSON error is only logged, so the launch goes on without the timestamp.
            JSONObject lastConnections = CacheManager.getJson(lastConnectionPath);
            if (lastConnections == null) {
                lastConnections = new JSONObject();
            }
            lastConnections.put(params.appId,
                    GregorianCalendar.getInstance().getTimeInMillis());
            CacheManager.putJson(lastConnectionPath, lastConnections);
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorReporter.logException(e);
        }

        ContentLoader.loadResources(params.activity);
        return ContentLoader.loadApp(params.activity, params.appId, false, true);
    }

    protected void onLaunchResult(final Integer errorCode) {
        // A cancelled launch may already have had its activity reference released by the caller,
        // so nothing here runs after a cancel.
        if (!isCancelled()) {
            if (DialogHelper.isDialogUsable(params.progressDialog)) {
                params.progressDialog.dismiss();
            }
            if (errorCode == -1) {
                Intent intent = new Intent(params.activity.getApplicationContext(),
                        CashewActivity.class);
                // The app screen is started with request code 1 on the activity from the launch
                // parameters.
                params.activity.startActivityForResult(intent, 1);
                // The app key is parsed as an int here and the app id just below, so both must be
                // numeric strings.
                ErrorReporter.setInt("APP_ID", Integer.valueOf(AppGlobals.appConfig.getAppKey()));
                // Send analytics tracking info
                AnalyticsTracker.sendLauncherEvent("LaunchApp",
                        AppGlobals.appConfig.getAppJson().optString("title"),
                        Integer.parseInt(params.appId));
            } else {
                // The dialog's button passes the same error code and app id on to
                // handleResponseWithUrl.
                ResponseHelper.showErrorDialog(params.activity, errorCode,
                        new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ResponseHelper.handleResponseWithUrl(
                                params.activity, errorCode, params.appId);
                    }
                });
            }
        }
    }

    @Override
    protected Integer doInBackground(LaunchParams... args) {
        return launchInBackground(args);
    }

    @Override
    protected void onPostExecute(Integer result) {
        onLaunchResult(result);
    }

    static final class LaunchParams {

        public Activity activity;
        public String appId;
        public ProgressDialog progressDialog;
    }
}
