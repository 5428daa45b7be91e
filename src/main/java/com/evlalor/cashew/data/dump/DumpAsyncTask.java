/*
 * Runs on its own thread and walks each requested app id in turn, copying that app's hierarchy,
 * configuration, media, PDFs, form configurations, form items, paged form instances and view
 * indexes into local caches so the app can be used offline. A partial wake lock and, when Wi-Fi is
 * on, a Wi-Fi lock are taken first. Progress is counted as completed steps over a running total
 * and pushed to a notification after each step. Any failure, or an interruption, ends the whole
 * run and posts one ResultNotifier to the Handler, which sets the final notification and calls the
 * listener. The static running and instance fields expose the active task to other code.
 */
package com.evlalor.cashew.data.dump;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.crash.reporting.ErrorReporter;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.View;
import com.evlalor.cablepark.R;
import com.evlalor.cashew.config.AppConfig;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.data.CacheEntry;
import com.evlalor.cashew.data.CacheException;
import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.data.cache.CacheManager;
import com.evlalor.cashew.data.cache.CouchbaseManager;
import com.evlalor.cashew.data.cache.DocumentKeys;
import com.evlalor.cashew.data.dump.RetryUtils.ResponseRequest;
import com.evlalor.cashew.data.dump.RetryUtils.StatusRequest;
import com.evlalor.cashew.forms.FormManager;
import com.evlalor.cashew.notifications.NotificationHelper;
import com.evlalor.cashew.tool.JsonMapHelper;
import com.evlalor.cashew.tool.PerformanceTimer;
import com.evlalor.cashew.tool.ResponseHelper;
import com.evlalor.cashew.tool.UiUtils;
import com.evlalor.cashew.tool.UrlUtils;

import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This task downloads all the resources of an application (the entire document database, media) and so allows a full use in offline mode.
 */
public class DumpAsyncTask extends Thread {
    /**
     * Set to true when run starts and back to false by ResultNotifier or releaseResources, so it
     * tracks the task from start until its result has been delivered.
     */
    public static boolean running = false;

    /**
     * The current {@code DumpAsyncTask} that is running. <code>null</code> if no task is running.
     */
    public static DumpAsyncTask instance = null;

    /**
     * Holds the app ids and the listener. releaseResources sets it to null, after which setStatus
     * and hasCachedApp do nothing.
     */
    public SyncJob params = null;

    private Context context;
    /**
     * A no-argument Handler binds to the Looper of the thread calling the constructor, so the task
     * must be built on a thread that has a Looper, and listener callbacks run on that thread
     * rather than this one.
     */
    private Handler handler;
    private NotificationCompat.Builder notificationBuilder;

    private PowerManager.WakeLock wakeLock = null;
    private WifiManager.WifiLock wifiLock = null;

    /**
     * Both counters are reset for each app, so the notification percentage restarts at 0 for every
     * app.
     */
    private int completedSteps = 0;
    private int totalSteps = 0;
    /**
     * Ensures listener.onStart is posted only once per task, on the first notification update, and
     * never again for later apps.
     */
    private boolean callbackSent = false;

    /**
     * Id of the app being processed. The request callbacks, the cache paths and the notification
     * all read it.
     */
    private String appName = null;

    public DumpAsyncTask(SyncJob params) {
        this.params = params;
        this.context = this.params.context;
        this.handler = new Handler();
    }

    @Override
    @SuppressLint("Wakelock")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public void run() {
        Log.d("DumpAsyncTask", "dump started");
        running = true;
        instance = this;

        // Enable the wake lock to stay awake during download, even if the device goes to sleep
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Partial wake lock keeps the CPU running while the screen is off. In this class it is
        // released only in releaseResources.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DumpAsyncTask");
        wakeLock.acquire();

        // Enable the Wifi lock to keep Wifi on
        // Note that we use the highperf lock where available.
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The Wi-Fi lock is taken only if Wi-Fi is already on or turning on, so a download over
        // mobile data holds only the wake lock.
        if ((wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED) || (wm.getWifiState() == WifiManager.WIFI_STATE_ENABLING)) {
            // WIFI_MODE_FULL_HIGH_PERF exists from API 12 (HONEYCOMB_MR1); older devices get
            // WIFI_MODE_FULL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "DumpASyncTaskWifiLock");
            } else {
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "DumpASyncTaskWifiLock");
            }
            wifiLock.acquire();
        }

        // The notification is tagged with the app id only when exactly one app is being dumped; a
        // multi-app run uses a null tag.
        String notificationTag = params.appIds.size() == 1 ? params.appIds.get(0) : null;
        notificationBuilder = NotificationHelper.createNotificationBuilder(context, notificationTag);
        CouchbaseManager cm = CouchbaseManager.getInstance();

        // Indexed loop: app ids may be added while the dump is running
        for (int appIndex = 0; appIndex < params.appIds.size(); appIndex++) {
            final String appId = params.appIds.get(appIndex);
            // Assigned before the first request because the anonymous request classes below read
            // the field, not the local appId.
            appName = appId;
            updateNotification(0);
            try {
                // One step is reserved for hierarchy and config handling. advanceProgress after
                // removeUnusedViews completes it.
                totalSteps = 1;
                completedSteps = 0;
                final String authToken = DataManager.getAuthToken();

                // Download the global hierarchy details and allforms conf
                CacheEntry response = RetryUtils.retryRequest(new ResponseRequest() {
                    @Override
                    public CacheEntry request() throws CacheException {
                        // Every request callback checks isInterrupted first and returns null
                        // instead of calling the server once the thread is interrupted.
                        return isInterrupted() ? null : DataManager.fetchAppHierarchy(appName, authToken);
                    }
                });
                int errorCode = ResponseHelper.getErrorCode(response);
                // A 304 on the hierarchy skips every remaining step for this app, and the loop
                // moves straight on to the next app id.
                if ((response != null) && (response.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED)) {

                } else if (errorCode != -1) {
                    postResult(42001);
                    return;

                } else {
                    // Called before the body is parsed. The matching restore is reached only when
                    // every step for this app succeeds, because any early return skips it.
                    response.save();

                    JSONArray allFormsIds, syncFormIds, itemIds;
                    JSONObject body = response.body;
                    // Apps without a forms section get empty arrays, so the form, item and sync
                    // loops below simply run zero times.
                    if (body.getJSONObject("resultSet").has("forms")) {
                        allFormsIds = body.getJSONObject("resultSet").getJSONObject("forms").getJSONArray("form_ids");
                        syncFormIds = body.getJSONObject("resultSet").getJSONObject("forms").getJSONArray("sync_form_ids");
                        itemIds = body.getJSONObject("resultSet").getJSONObject("forms").getJSONArray("item_ids");
                    } else {
                        allFormsIds = new JSONArray();
                        syncFormIds = new JSONArray();
                        itemIds = new JSONArray();
                    }

                    // One step is added per details collection ("total"), per form id, per sync
                    // form, per item and per existing view. For example, total 4, 3 forms, 1 sync
                    // form, 2 items and 5 views give 1 + 4 + 3 + 1 + 2 + 5 = 16.
                    totalSteps += body.getJSONObject("resultSet").getInt("total") +
                            allFormsIds.length() + syncFormIds.length() + itemIds.length() + cm.getAllViews().size();

                    // Download the tabs configuration
                    AppConfig appConfig = null;
                    // The config is fetched only when no config is loaded or the loaded one
                    // belongs to another app. Otherwise appConfig stays null, and the media block
                    // below relies on the same condition to skip it.
                    if (!AppGlobals.isConfigLoaded() || !AppGlobals.appConfig.getAppKey().equals(appId)) {
                        CacheEntry response1 = RetryUtils.retryRequest(new ResponseRequest() {
                            @Override
                            public CacheEntry request() throws CacheException {
                                return isInterrupted() ? null : DataManager.fetchAppConf(appName, false);
                            }
                        });
                        int dumpErrorCode = ResponseHelper.getErrorCode(response1);
                        if ((response1 != null) && (response1.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED)) {
                            // On 304 the config previously saved under the same path is read back
                            // from the cache instead of the response body.
                            JSONObject json = CacheManager.getJson(CacheManager.getAppConfPath(appId));
                            appConfig = new AppConfig(json);
                        } else if (dumpErrorCode != -1) {
                            postResult(42001);
                            return;
                        } else {
                            appConfig = new AppConfig(response1.body);
                            CacheManager.putJson(CacheManager.getAppConfPath(appId), response1.body);
                        }
                        // One step per tab, plus one for the pins and app icon block that follows
                        // the tab loop.
                        totalSteps += appConfig.getTabNames().length + 1;
                    }

                    // Check and update the generic forms views indexes
                    try {
                        // Failure to clean up the views aborts the whole run, not just this app.
                        cm.removeUnusedViews();
                    } catch (CouchbaseLiteException e) {
                        e.printStackTrace();
                        ErrorReporter.logException(e);
                        postResult(42001);
                        return;
                    }

                    // Completes the single step reserved at the start.
                    advanceProgress();

                    // If the app is already available (fully downloaded) skip this part
                    if (!AppGlobals.isConfigLoaded() || !AppGlobals.appConfig.getAppKey().equals(appId)) {
                        // Download all media files identified in the application
                        for (String tabName : appConfig.getTabNames()) {
                            // For each tab, two images are cropped as nav bars and three are
                            // cached as is. Any failure aborts the run. Empty or missing keys are
                            // skipped because cacheImage treats "" as nothing to do.
                            JSONObject tableView = appConfig.getTab(tabName).getJSONObject("kTableView");
                            JSONObject navBar = appConfig.getNavBar(tabName);

                            if (!cacheImage(tableView.optString("kTableViewImage"), true)) {
                                postResult(42001);
                                return;
                            }
                            if (!cacheImage(tableView.optString("kTableViewImageLandscape"), true)) {
                                postResult(42001);
                                return;
                            }
                            if (!cacheUrl(tableView.optString("kTableViewAccessoryImage"))) {
                                postResult(42001);
                                return;
                            }
                            if (!cacheUrl(navBar.optString("kNavBarImage"))) {
                                postResult(42001);
                                return;
                            }
                            if (!cacheUrl(navBar.optString("kNavBarImageLandscape"))) {
                                postResult(42001);
                                return;
                            }

                            advanceProgress();
                        }

                        JSONObject pins = appConfig.getPins();
                        // Pins are optional, but when present their url must download or the run
                        // stops.
                        if ((pins != null) && (!cacheUrl(pins.getString("url")))) {
                            postResult(42001);
                            return;
                        }
                        if (!cacheUrl(appConfig.getAppJson().getString("app_icon"))) {
                            postResult(42001);
                            return;
                        }

                        advanceProgress();
                    }

                    // Download all the details views
                    JSONObject detailsViewConf = body.getJSONObject("resultSet").getJSONObject("results");
                    Iterator<String> it = detailsViewConf.keys();
                    while (it.hasNext()) {
                        // Get the collection ID. We assume that the API will keep returning it at this position in the URL.
                        // TODO Is there a better/cleaner way to get it ?
                        String urlKey = it.next();
                        String[] elements = urlKey.split("/");
                        // Takes the fourth path segment of the key. For "/v1/collections/42",
                        // split gives ["", "v1", "collections", "42"], so the id is "42". A key
                        // with fewer segments throws, and the generic catch ends the run.
                        String collectionId = elements[3];

                        JSONObject collectionConf = detailsViewConf.getJSONObject(urlKey);
                        // Write the collection JSON to the cache
                        CacheManager.putJson(CacheManager.getJsonPath(appName, "tt://details/" + collectionId), collectionConf);

                        // Find and cache all the images referenced in the collection
                        JSONArray dataItems = collectionConf.getJSONObject("resultSet").getJSONArray("results");
                        for (int i = 0; i < dataItems.length(); i++) {
                            JSONObject item = dataItems.getJSONObject(i);
                            if (item.has("image")) {
                                if (!cacheUrl(item.getString("image"))) {
                                    postResult(42001);
                                    return;
                                }
                            }
                            if (item.has("smallImage")) {
                                if (!cacheUrl(item.getString("smallImage"))) {
                                    postResult(42001);
                                    return;
                                }
                            }

                            String url = item.optString("URL", null);
                            if ((url != null) && (url.startsWith("tt://pdf/"))) {
                                if (!cachePdf(UrlUtils.getDecodedSegment(url))) {
                                    postResult(42001);
                                    return;
                                }
                            }
                        }

                        advanceProgress();
                    }

                    // This local copy shadows the appName field. The anonymous requests below
                    // capture it instead of the field; its value is the same as appId.
                    final String appName = appId;
                    PerformanceTimer perfSyncFormsConf = new PerformanceTimer("DumpAsyncTask", "sync forms conf (" + allFormsIds.length() + ")");
                    // Forms are processed from the last id to the first.
                    for (int i = allFormsIds.length() - 1; i >= 0; i--) {
                        final String formId = allFormsIds.getString(i);
                        String docId = DocumentKeys.formKey(formId);

                        // Download the form configurations
                        CacheEntry response2 = RetryUtils.retryRequest(new ResponseRequest() {
                            @Override
                            public CacheEntry request() throws CacheException {
                                return isInterrupted() ? null : DataManager.fetchFormConf(appName, formId);
                            }
                        });
                        int errorCode2 = ResponseHelper.getErrorCode(response2);
                        Map<String, Object> formConf;
                        if ((response2 != null) && (response2.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED)) {
                            // Don't put the json in CouchbaseManager used as cache system, re-use directly the existing version.
                            formConf = cm.getDocument(docId);
                        } else if (errorCode2 != -1) {
                            perfSyncFormsConf.finish(PerformanceTimer.Result.FAILED);
                            postResult(42001);
                            return;
                        } else {
                            // Here the configuration is read from the response headers map under
                            // "resultSet", not from the JSON body. The cast is unchecked.
                            formConf = (Map<String, Object>) response2.headers.get("resultSet");
                            try {
                                cm.saveDocument(docId, formConf);

                            } catch (CouchbaseLiteException e) {
                                e.printStackTrace();
                                ErrorReporter.logException(e);
                                // On a save failure the response is cleared before the run is
                                // aborted.
                                response2.clear();
                                perfSyncFormsConf.finish(PerformanceTimer.Result.FAILED);
                                postResult(42001);
                                return;
                            }
                        }

                        // Create all the forms views if they don't exist yet
                        List<FormManager.FieldLink> links = FormManager.getSourceLinks(formConf);
                        // Each source link needs a field view. Views that do not exist yet add a
                        // step to the total, while createFieldView is called for every link either
                        // way. An interruption here aborts the run.
                        for (FormManager.FieldLink link : links) {
                            if (isInterrupted()) {
                                postResult(42001);
                                return;
                            }

                            if (!cm.hasFieldView(link.sourceFormId, link.sourceMatchFieldId)) {
                                totalSteps++;
                            }

                            PerformanceTimer perfRegisterFormByFieldValueView = new PerformanceTimer("DumpAsyncTask", "registerFormByFieldValueView", String.format("formId: %d / fieldId: %d", link.sourceFormId, link.sourceMatchFieldId));
                            cm.createFieldView(link.sourceFormId, link.sourceMatchFieldId);
                            perfRegisterFormByFieldValueView.finish(PerformanceTimer.Result.OK);
                        }

                        advanceProgress();
                    }
                    perfSyncFormsConf.finish(PerformanceTimer.Result.OK);

                    // Download all the form items
                    PerformanceTimer perfSyncFormItemsConf = new PerformanceTimer("DumpAsyncTask", "sync form items conf (" + itemIds.length() + ")");
                    for (int i = itemIds.length() - 1; i >= 0; i--) {
                        final String itemId = itemIds.getString(i);
                        CacheEntry response2 = RetryUtils.retryRequest(new ResponseRequest() {
                            @Override
                            public CacheEntry request() throws CacheException {
                                return isInterrupted() ? null : DataManager.fetchFormItem(appName, itemId);
                            }
                        });
                        int errorCode2 = ResponseHelper.getErrorCode(response2);
                        // A null or 304 response writes nothing but still counts as a step. A
                        // server error ends the run with that server code instead of 42001.
                        if ((response2 != null) && (response2.statusCode != HttpURLConnection.HTTP_NOT_MODIFIED)) {
                            if (errorCode2 != -1) {
                                perfSyncFormItemsConf.finish(PerformanceTimer.Result.FAILED);
                                postResult(errorCode2);
                                return;
                            }
                            CacheManager.putJson(CacheManager.getFormItemConfPath(appName, itemId), response2.body);
                        }

                        advanceProgress();
                    }
                    perfSyncFormItemsConf.finish(PerformanceTimer.Result.OK);

                    // Download all the public data
                    for (int i = syncFormIds.length() - 1; i >= 0; i--) {
                        String syncFormId = syncFormIds.getString(i);
                        Map<String, Object> formConf = cm.getDocument(DocumentKeys.formKey(syncFormId));
                        // The auth token is sent only for forms that FormManager marks as owner
                        // viewable; other forms are fetched without one.
                        String authToken2 = FormManager.isOwnerViewable(formConf) ? DataManager.getAuthToken() : null;

                        boolean shouldContinue = true;
                        int syncOffset = 0;
                        // Page size. Paging stops when a page returns fewer than 500 instances.
                        // For example, 1200 instances are read at offsets 0, 500 and 1000, and the
                        // last page of 200 ends the loop. Exactly 1000 needs a third, empty page.
                        final int count = 500;
                        while (shouldContinue) {
                            if (isInterrupted()) {
                                postResult(42001);
                                return;
                            }

                            PerformanceTimer perfSync500FormInstances = new PerformanceTimer("DumpAsyncTask", "sync 500 form instances", "form " + syncFormId);

                            // Final copies are required because the anonymous request class cannot
                            // capture the non-final loop variables.
                            final String syncFormId1 = syncFormId;
                            final int _syncOffset = syncOffset;
                            final String _syncAuthToken = authToken2;
                            CacheEntry response2 = RetryUtils.retryRequest(new ResponseRequest() {
                                @Override
                                public CacheEntry request() throws CacheException {
                                    return !isInterrupted()
                                            ? DataManager.fetchFormInstances(appName, syncFormId1, null, null, _syncOffset, count, _syncAuthToken)
                                            : null;
                                }
                            });
                            int errorCode2 = ResponseHelper.getErrorCode(response2);
                            if ((response2 != null) && (response2.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED)) {
                                // A 304 on any page ends paging for this form without error.
                                shouldContinue = false;
                                perfSync500FormInstances.finishWithNote(PerformanceTimer.Result.OK, "not modified");
                            } else if (errorCode2 != -1) {
                                perfSync500FormInstances.finish(PerformanceTimer.Result.FAILED);
                                postResult(errorCode2);
                                return;
                            } else {
                                List<Map<String, Object>> instances = JsonMapHelper.getMapList("resultSet/instances", response2.headers);
                                try {
                                    cm.saveFormInstances(syncFormId, instances);

                                } catch (CouchbaseLiteException e) {
                                    e.printStackTrace();
                                    ErrorReporter.logException(e);
                                    response2.clear();
                                    perfSync500FormInstances.finish(PerformanceTimer.Result.FAILED);
                                    postResult(42001);
                                    return;
                                }

                                perfSync500FormInstances.finishWithNote(PerformanceTimer.Result.OK, "added " + instances.size() + " instances");

                                // The offset moves only while pages are full, so a short page both
                                // stops the loop and leaves the offset unchanged.
                                shouldContinue = instances.size() == count;
                                if (shouldContinue) {
                                    syncOffset += count;
                                }
                            }
                        }

                        advanceProgress();
                    }

                    // Update all the views indexes
                    for (View view : cm.getAllViews()) {
                        if (isInterrupted()) {
                            postResult(42001);
                            return;
                        }

                        PerformanceTimer perfUpdateViewIndex = new PerformanceTimer("DumpAsyncTask", "update view index", view.getName());

                        try {
                            // Views without a map function cannot be indexed. They are recorded as
                            // failed in the timer but still count as a step.
                            if (view.getMap() != null) {
                                view.updateIndex();
                                perfUpdateViewIndex.finish(PerformanceTimer.Result.OK);
                            } else {
                                perfUpdateViewIndex.finishWithNote(PerformanceTimer.Result.FAILED, "no map object");
                            }
                        } catch (CouchbaseLiteException e) {
                            e.printStackTrace();
                            ErrorReporter.logException(e);
                            perfUpdateViewIndex.finish(PerformanceTimer.Result.FAILED);
                        }

                        advanceProgress();
                    }
                    response.restore();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ErrorReporter.logException(e);
                postResult(42001);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                ErrorReporter.logException(e);
                postResult(42001);
                return;
            }
        }
        // Reached only after every app id, including ids added during the run, was handled without
        // an early return; -1 is the success code ResultNotifier checks.
        postResult(-1);
    }

    /**
     * Update the notification with the provided progression.
     */
    protected void updateNotification(Integer progress) {
        // Inform the user of the progressbar
        String message;
        // For several apps the message shows a 1-based position. For example, ids [a, b, c] with
        // appName b give indexOf 1, shown as 2 of 3.
        if (params.appIds.size() == 1) {
            message = context.getString(R.string.offline_dump_notification);
        } else {
            int currentAppIndex = params.appIds.indexOf(appName) + 1; // Be careful, user-readable indexes should start from 1
            message = context.getString(R.string.offline_dump_notification_multiapp, currentAppIndex, params.appIds.size());
        }

        // Progress is shown against a maximum of 100. The same notification id is used by
        // ResultNotifier, so the final message replaces this progress bar.
        NotificationHelper.updateProgressNotification(context, notificationBuilder, 767466, message, 100, progress);

        if (!callbackSent && (params.listener != null)) {
            callbackSent = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The check is repeated on the Handler thread because params may have been set
                    // to null by releaseResources before the Runnable runs.
                    if ((DumpAsyncTask.this.params != null) && (DumpAsyncTask.this.params.listener != null)) {
                        DumpAsyncTask.this.params.listener.onStart();
                    }
                }
            });
        }
    }

    /**
     * Set end result. When dump task ends, result will be posted to the provided handler's message queue.
     */
    protected void postResult(Integer errorCode) {
        // Posts exactly one ResultNotifier per call. The cancelled flag is read now, on the worker
        // thread, and stored in the notifier.
        if (isInterrupted()) {
            Log.d("DumpAsyncTask", "Task cancelled (app: " + (appName == null ? "?" : appName));
        }
        handler.post(new ResultNotifier(params, isInterrupted(), errorCode));
    }

    @Override
    protected void finalize() throws Throwable {
        // ResultNotifier has normally released everything already; this covers a task that never
        // posted a result.
        releaseResources();
        super.finalize();
    }

    private void releaseResources() {
        // Clears the static registration only if it still points to this task, so a newer task
        // that replaced it stays registered.
        if (instance == this) {
            instance = null;
            running = false;
        }

        if (params != null) params.context = null;
        params = null;
        context = null;
        appName = null;

        // Locks are released only if still held, which avoids releasing a lock twice.
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        }
        if (wifiLock != null) {
            if (wifiLock.isHeld()) {
                wifiLock.release();
            }
            wifiLock = null;
        }
    }

    /**
     * Add an app id to sync and refresh the notification.
     *
     * @param ids Id of the app to cache.
     */
    public void setStatus(String ids) {
        if (params == null) return;
        params.addAppId(ids);
        // Before run sets the totals, 0 / 0f is NaN and Math.round(NaN) gives 0, so the bar shows
        // 0% rather than throwing.
        updateNotification(Math.round(completedSteps / (float)totalSteps * 100));
    }

    public boolean hasCachedApp(String ids) {
        // Returns false once the task has released its params.
        return params == null ? false : params.containsAppId(ids);
    }

    private boolean cacheImage(final String url, final boolean cropNavBar) {
        // The path is computed before the null check. Nothing is downloaded for a null or empty
        // url or a file already on disk, and those cases return true.
        final String filePath = CacheManager.getFilePath(appName, url);
        if ((url != null) && !url.equals("") && !CacheManager.isOnDisk(filePath)) {
            // Should fail if the image cannot be download
            if (RetryUtils.retryDownload(new StatusRequest() {
                    @Override
                    public DataManager.DownloadResult download() throws CacheException {
                        DataManager.DownloadResult result;

                        if (isInterrupted()) {
                            result = DataManager.DownloadResult.Failed;

                        } else {
                            // On success the file is optionally replaced by its nav-bar crop. It
                            // is read back, cropped and written to the same path.
                            result = DataManager.downloadFile(url, filePath, null, appName, false);

                            if (result == DataManager.DownloadResult.Succeed) {
                                if (cropNavBar) {
                                    Bitmap source = CacheManager.getBitmap(filePath);
                                    Bitmap destination = UiUtils.cropNavBar(source);
                                    CacheManager.putBitmap(filePath, destination);
                                }
                            }
                        }

                        return result;
                    }
                }) == DataManager.DownloadResult.Failed) {
                Log.w("DumpAsyncTask", "Cannot cache image: " + url);
                return false;
            }
        }

        return true;
    }

    /**
     * Same as cacheImage without cropping, so it also skips files already on disk.
     */
    private boolean cacheUrl(String url) {
        return cacheImage(url, false);
    }

    private boolean cachePdf(final String url) {
        // Unlike cacheImage, there is no on-disk check here, so every non-empty PDF url is
        // downloaded again on each run.
        if ((url != null) && !url.equals("")) {
            final String filePath = CacheManager.getPdfPath(appName, url);
            DataManager.DownloadResult result = RetryUtils.retryDownload(new StatusRequest() {
                    @Override
                    public DataManager.DownloadResult download() throws CacheException {
                        return isInterrupted() ? DataManager.DownloadResult.Failed : DataManager.downloadFile(url, filePath, null, appName, false);
                    }
                });
            if (result == DataManager.DownloadResult.Failed) {
                Log.w("DumpAsyncTask", "Cannot cache pdf: " + url);
            }
            return result != DataManager.DownloadResult.Failed;
        } else {
            return true;
        }
    }

    private void advanceProgress() {
        completedSteps++;
        // Percentage of the current app's steps. For example, 3 of 12 gives 3 / 12f * 100 = 25.
        // Steps added later, such as new field views, make the bar move back.
        updateNotification(Math.round(completedSteps / (float)totalSteps * 100));
    }

    /**
     * Runs on the Handler thread and turns the posted result into a final notification and a
     * single listener callback.
     */
    private class ResultNotifier implements Runnable {
        private SyncJob params;
        private boolean cancelled;
        private int resultCode;

        public ResultNotifier(SyncJob params, boolean cancelled, int resultCode) {
            this.params = params;
            this.cancelled = cancelled;
            this.resultCode = resultCode;
        }

        @Override
        public void run() {
            // Reads the context from the params captured at post time, so it fails if
            // releaseResources has already cleared that context.
            final Context context = params.context;
            final SyncJob params = this.params;

            String msg;
            // A -1 result is always reported as success, even if the thread was interrupted. The
            // cancelled message is used only for non-success results.
            if (resultCode == -1) {
                msg = context.getString(R.string.offline_dump_notification_end);
            } else {
                if (cancelled) {
                    msg = context.getString(R.string.offline_dump_notification_cancelled);
                } else {
                    msg = context.getString(R.string.offline_dump_notification_error);
                }
            }
            // A maximum of 0 with progress -1 replaces the bar with the final message under the
            // same notification id.
            NotificationHelper.updateProgressNotification(context, notificationBuilder, 767466, msg, 0, -1);

            // Cleared here, not in run, so running stays true until the result has been delivered.
            running = false;

            if (params.listener != null) {
                if (resultCode == -1) {
                    params.listener.onSuccess();
                } else if (cancelled) {
                    params.listener.onCancel();
                } else {
                    params.listener.onError();
                }
            }
            releaseResources();
        }
    }
}
