/*
 * Turns server responses held as CacheEntry objects into numeric error codes, maps those codes to
 * user messages, and carries out the recovery some codes require. getErrorCode reads the code from
 * the body's resultSet or, when there is no body, from a resultSet header; getEffectiveErrorCode
 * settles -1 into success or the generic 42001. handleResponseWithUrl acts on session, update and
 * access codes by clearing caches and globals and by closing or resetting the activity.
 * getErrorMessage, showErrorDialog and showErrorToast turn a code into text for the user.
 */
package com.evlalor.cashew.tool;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.data.CacheEntry;
import com.evlalor.cashew.data.cache.CacheManager;
import com.evlalor.cashew.launcher.LauncherActivity;

import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONObject;

public class ResponseHelper {

    public static int getErrorCode(CacheEntry response) {
        // Generic error when no result set can be read
        int errorCode = 42001;
        if (response != null) {
            // Not modified
            if (response.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                errorCode = -1;
            } else if (response.body != null) {
                JSONObject resultSet = response.body.optJSONObject("resultSet");
                if (resultSet != null) {
                    // A resultSet without errorCode gives -1, meaning no explicit code; a body
                    // without resultSet keeps 42001.
                    errorCode = resultSet.has("errorCode") ? resultSet.optInt("errorCode") : -1;
                }
            } else if (response.headers != null) {
                if (response.headers.containsKey("resultSet")) {
                    Map<String, Object> defaultErrorMap = (Map<String, Object>) response.headers.get("resultSet");
                    errorCode = defaultErrorMap.containsKey("errorCode") ? (Integer) defaultErrorMap.get("errorCode") : -1;
                }
            }
        }
        return errorCode;
    }

    /**
     * Turns -1 into 42001 unless resultSet reports success "YES" or return "OK". A 304 or a
     * header-only response has no resultSet to read, so it gets 42001.
     */
    public static int getEffectiveErrorCode(CacheEntry response) {
        int errorCode = ResponseHelper.getErrorCode(response);
        // Example: a resultSet {return: OK} with no errorCode keeps -1, while {success: NO}
        // becomes 42001.
        if (errorCode == -1) {
            // No precise error code returned, yet there's an error within the resultSet payload
            JSONObject resultSet = (response.body != null) ? response.body.optJSONObject("resultSet") : null;
            if (resultSet == null || !(resultSet.optString("success").equals("YES") || resultSet.optString("return").equals("OK"))) {
                errorCode = 42001;
            }
        }
        return errorCode;
    }

    public static void handleResponse(Activity activity, int errorCode) {
        handleResponseWithUrl(activity, errorCode, null);
    }

    public static void handleResponseWithUrl(final Activity activity, int errorCode, String cachePrefix) {
        // Codes without a case here need no action and return at once; code 2 only finishes the
        // activity.
        switch (errorCode) {
            case 2:
                activity.finish();
                break;
            case 32:
                // With a missing or dead activity no dialog is shown, and the null dialog fails
                // isDialogUsable later, so nothing is dismissed.
                final ProgressDialog progressDialog =
                        ((activity != null) && AppUtils.isActivityAlive(activity)) ? DialogHelper.showProgressDialog(activity,
                                R.string.loading) : null;
                AppUtils.executeTask(new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... args) {
                        // A null prefix clears the whole user cache.
                        CacheManager.clearUserCache(null);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // The dialog has no owner activity, so the activity it was shown on is checked too.
                        if (DialogHelper.isDialogUsable(progressDialog) && !activity.isDestroyed()) {
                            progressDialog.dismiss();
                        }
                    }
                });
                // Falls through to also reset the session
            case 31:
            case 33:
                // Global state is cleared right away, while the code-32 cache clear may still be
                // running in the background. The launcher resets its tabs and stays open; other
                // activities return the code as their result and finish.
                AppGlobals.clearAll(activity);
                if (activity instanceof LauncherActivity) {
                    ((LauncherActivity) activity).resetTabs();
                } else {
                    activity.setResult(errorCode);
                    activity.finish();
                }
                break;
            case 52:
            case 51:
                // Without a cachePrefix the loaded config's app is cleared. If both are null, no
                // cache is cleared, but the activity still finishes.
                String url = cachePrefix;
                // Example: for code 51 with no cachePrefix and a loaded config, the app key
                // becomes the prefix, so only that app's user cache is cleared.
                if (url == null && AppGlobals.isConfigLoaded()) {
                    url = AppGlobals.appConfig.getAppKey();
                }
                if (url != null) {
                    final String targetUrl = url;
                    final ProgressDialog progressDialogApp = DialogHelper.showProgressDialog(activity, R.string.loading);
                    AppUtils.executeTask(new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... args) {
                            CacheManager.clearUserCache(targetUrl);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            // The dialog has no owner activity, so the activity it was shown on is checked too.
                            if (DialogHelper.isDialogUsable(progressDialogApp) && !activity.isDestroyed()) {
                                progressDialogApp.dismiss();
                            }
                        }
                    });
                }
                // The launcher stays open; any other activity returns the code as its result and
                // finishes, even while the cache may still be clearing.
                if (!(activity instanceof LauncherActivity)) {
                    activity.setResult(errorCode);
                    activity.finish();
                }
                break;
        }
    }

    public static String getErrorMessage(Context context, int errorCode) {
        int resMsgId = -1;
        // Codes without a case, 42001 among them, get the generic error text, so every code yields
        // a message.
        switch (errorCode) {
            case 2:
                resMsgId = R.string.start_update_required;
                break;
            case 5:
                resMsgId = R.string.error_processing_request;
                break;
            case 6:
                resMsgId = R.string.error_missing_parameter;
                break;
            case 7:
                resMsgId = R.string.error_resource_not_found;
                break;
            case 10:
                resMsgId = R.string.error_invalid_package_code;
                break;
            case 31:
                resMsgId = R.string.oauth_token_error;
                break;
            case 32:
                resMsgId = R.string.oauth_token_error;
                break;
            case 33:
                resMsgId = R.string.oauth_token_error;
                break;
            case 21:
                resMsgId = R.string.login_failed;
                break;
            case 22:
                resMsgId = R.string.login_error_activation_required;
                break;
            case 51:
            case 52:
                resMsgId = R.string.app_access_denied;
                break;
            case 42002:
                resMsgId = R.string.error_no_connection;
                break;
            case 42003:
                resMsgId = R.string.error_network;
                break;
            case 42004:
            case 42005:
                // Codes 42004 and 42005 ask for a connection in wording chosen by package type:
                // standalone packages get one text, all others another.
                if (AppGlobals.packageSettings.type == AppGlobals.PackageType.Standalone) {
                    resMsgId = R.string.start_internet_required;
                } else {
                    resMsgId = R.string.shaker_connection_required_first_access;
                }
                break;
            case 11:
                resMsgId = R.string.signup_error_email_missing;
                break;
            case 12:
                resMsgId = R.string.signup_error_email_incorrect;
                break;
            case 13:
                resMsgId = R.string.signup_error_email_used;
                break;
            case 14:
                resMsgId = R.string.signup_error_pasword_length;
                break;
            case 15:
                resMsgId = R.string.password_update_error_old;
                break;
            case 41:
                resMsgId = R.string.forgot_password_error_no_email;
                break;
            default:
                resMsgId = R.string.error_generic;
                break;
        }
        return resMsgId != -1 ? context.getString(resMsgId) : null;
    }

    public static void showErrorDialog(Context context, int errorCode, final DialogInterface.OnClickListener listener) {
        // Despite its name, messageId holds the message text, which goes straight to the error
        // dialog.
        String messageId = getErrorMessage(context, errorCode);
        DialogHelper.showErrorMessage(context, messageId, listener);
    }

    public static void showErrorToast(Context context, int errorCode) {
        String messageId = getErrorMessage(context, errorCode);
        // Shown with Toast.LENGTH_LONG; no dialog or listener is involved.
        Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
    }

}
