/*
 * Feeds a list view with app entries for either the demo catalogue (mode 0) or the user's own apps
 * (mode 1). A background task first publishes any cached JSON and then, when online, the server's
 * answer. Each publication replaces the backing list on the UI thread, notifies the registered
 * observers and reports success or an error code to the AppListCallback. In mode 1, per-app
 * last-connection times from a cached JSON map are merged into the entries, which are sorted by
 * AppInfo's natural order as set by its static sort fields. Rows show icons already in the memory
 * cache and start a BitmapLoadTask for the others.
 */
package com.evlalor.cashew.launcher;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crash.reporting.ErrorReporter;
import com.evlalor.cablepark.R;
import com.evlalor.cashew.beacons.BeaconsService;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.data.CacheEntry;
import com.evlalor.cashew.data.CacheException;
import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.data.cache.CacheManager;
import com.evlalor.cashew.launcher.apps.AppInfo;
import com.evlalor.cashew.launcher.image.BitmapLoadTask;
import com.evlalor.cashew.launcher.image.BitmapLoadTask.ImageRequest;
import com.evlalor.cashew.tool.AppUtils;
import com.evlalor.cashew.tool.ResponseHelper;
import com.evlalor.cashew.tool.UiUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppListAdapter implements ListAdapter {

    /**
     * Backing list, replaced wholesale by applyResults; getItem and getView index straight into it
     * by position.
     */
    private ArrayList<AppInfo> apps;

    /**
     * Map from app id string to last-connection time; loadLastConnections ensures it is non-null,
     * and in mode 0 it stays an empty object.
     */
    private JSONObject lastConnections;

    private LayoutInflater inflater;

    /**
     * Observers registered by list views; they are notified by hand because the class implements
     * ListAdapter directly and so gets no observer handling of its own.
     */
    private ArrayList<DataSetObserver> observers = new ArrayList<DataSetObserver>();

    // 0: demo apps, 1: the user's apps (home)
    private int mode;

    private AppListCallback callback;

    private String packageName;

    /**
     * True until the first LoadAppsTask finishes. While true, the task publishes the cached list
     * before querying the server, and an offline load that found cached data reports no error.
     */
    private boolean fromNetwork = true;

    /**
     * The context supplies the inflater and the package name used to request demo apps; last
     * connections are loaded up front so parseApps never sees a null map.
     */
    public AppListAdapter(int mode, Context context, AppListCallback listener) {
        this.mode = mode;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        apps = new ArrayList<AppInfo>();
        packageName = context.getPackageName();
        this.callback = listener;
        loadLastConnections();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observers.remove(observer);
    }

    @Override
    public int getCount() {
        return apps == null ? 0 : apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions and hasStableIds is false, so an id points at a different app
        // after any re-sort.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppInfo app = (AppInfo) getItem(position);
        ViewHolder holder = new ViewHolder();

        // Child views are looked up only for a freshly inflated row; a recycled row reuses the
        // holder stored in its tag.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.launcher_list_row_app, parent, false);

            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.progress = (ProgressBar) convertView.findViewById(R.id.progress);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.description = (TextView) convertView.findViewById(R.id.description);
            holder.detailsButton = (ImageButton) convertView.findViewById(R.id.details_button);

            holder.title.setTypeface(LauncherActivity.regularTypeface);
            holder.description.setTypeface(LauncherActivity.regularTypeface);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.title.setText(app.title);
        // An empty tagline hides the description view so the title stands alone; the tagline must
        // be non-null here.
        if (!app.tagline.equals("")) {
            holder.description.setText(app.tagline);
            holder.description.setVisibility(View.VISIBLE);
        } else {
            holder.description.setVisibility(View.GONE);
        }
        if (UiUtils.isTruthy(app.icon)) {
            // The memory-cache key is built from the app id and the icon URL, matching the appId
            // and url given to the load request below.
            Bitmap bitmap = CacheManager.getBitmapFromMemory(
                    CacheManager.getFilePath(Integer.toString(app.appId), app.icon));
            if (bitmap != null) {
                holder.icon.setImageBitmap(bitmap);
                holder.icon.setVisibility(View.VISIBLE);
                holder.progress.setVisibility(View.GONE);
            } else {
                // On a cache miss the progress bar takes the icon's place until the load task
                // fills in the image view it is handed.
                holder.icon.setVisibility(View.GONE);
                holder.progress.setVisibility(View.VISIBLE);
                if (UiUtils.isTruthy(app.icon)) {
                    ImageRequest request = new ImageRequest();
                    request.appId = Integer.toString(app.appId);
                    request.url = app.icon;
                    request.progressBar = holder.progress;
                    request.imageView = holder.icon;

                    // Tag the image view with the icon URL it is waiting for
                    request.imageView.setTag(app.icon);

                    AppUtils.executeTask(new BitmapLoadTask(), request);
                }
            }
        } else {
            holder.icon.setVisibility(View.GONE);
            holder.progress.setVisibility(View.GONE);
        }

        // Determine whether the app has the Details functionality
        holder.detailsButton.setTag(String.valueOf(app.appId));
        // A focusable child inside a list row stops the row itself from receiving item clicks, so
        // the button is kept out of focus.
        holder.detailsButton.setFocusable(false);
        holder.detailsButton.setFocusableInTouchMode(false);
        // The button shows when no app config is cached yet, or when the cached config enables app
        // descriptions.
        boolean detailsVisible = AppGlobals.cachedAppConfig == null ||
                AppGlobals.cachedAppConfig.isAppDescEnabled();
        holder.detailsButton.setVisibility(detailsVisible ? View.VISIBLE : View.GONE);

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so there is one view type and it is always 0.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return apps.size() == 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * Only mode 1 reads the cached map. A missing cache entry yields null and becomes an empty
     * object, so callers can use has and get without null checks.
     */
    public void loadLastConnections() {
        if (mode == 1) {
            lastConnections =
                    CacheManager.getJson(CacheManager.getUserAppsLastConnectionsPath());
        }
        if (lastConnections == null) {
            lastConnections = new JSONObject();
        }
    }

    /**
     * Re-reads the cached timestamps without touching the network, copies them onto matching apps
     * by id, then re-sorts and notifies. A JSONException skips the remaining apps and the sort,
     * and is only logged.
     */
    public void refresh() {
        try {
            loadLastConnections();
            for (AppInfo app : apps) {
                String key = Integer.toString(app.appId);
                if (lastConnections.has(key)) {
                    app.setLastConnection(lastConnections.getLong(key));
                }
            }
            Collections.sort(apps);
            notifyChanged();
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorReporter.logException(e);
        }
    }

    public void clear() {
        apps.clear();
        notifyChanged();
    }

    /**
     * The sort settings are static on AppInfo, so they change the ordering of every AppInfo
     * comparison in the process, not just this adapter's list.
     */
    public void setSortOrder(int sortBy, int order) {
        AppInfo.sortMode = sortBy;
        AppInfo.sortOrder = order;
        Collections.sort(apps);
        notifyChanged();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void reload() {
        callback.onLoadStarted();
        AppUtils.executeTask(new LoadAppsTask());
    }

    private void notifyInvalidated() {
        for (DataSetObserver observer : observers) {
            observer.onInvalidated();
        }
    }

    private void notifyChanged() {
        for (DataSetObserver observer : observers) {
            observer.onChanged();
        }
    }

    private class ViewHolder {

        ImageView icon;
        ProgressBar progress;
        TextView title;
        TextView description;
        ImageButton detailsButton;
    }

    /**
     * Results travel through publishProgress rather than the return value, so one run can deliver
     * both a cached list and a network list. A null publication means no new list; errorCode then
     * decides between onError and onLoadFinished.
     */
    class LoadAppsTask extends AsyncTask<Void, ArrayList<AppInfo>, Void> {

        /**
         * -1 means no error and leads to onLoadFinished; any other value is passed to onError.
         */
        private int errorCode;

        protected Void loadInBackground(Void... params) {
            try {
                JSONObject jsonObject = null;
                boolean isCache = false;   // True if the apps were loaded from cache

                Context context = inflater.getContext();

                // On the first load, show the cached apps while the server is queried
                if (fromNetwork) {
                    if (mode == 0) {
                        jsonObject = CacheManager.getJson(CacheManager.getDemoAppsPath());
                    } else {
                        jsonObject = CacheManager.getJson(CacheManager.getUserAppsPath());
                    }

                    if (jsonObject != null) {
                        publishProgress(parseApps(jsonObject));
                    }
                }

                // jsonObject is non-null only when the first load found cached data; later loads
                // skip the cache and leave it null.
                if (jsonObject != null) {
                    isCache = true;
                }

                if (DataManager.isOnline(context)) {
                    CacheEntry entry;

                    if (mode == 0) {
                        entry = DataManager.getDemoApps(packageName);
                    } else {
                        entry = DataManager.getUserApps(DataManager.getUserKey());
                    }

                    // A 304 keeps the list already shown; the null publication with errorCode -1
                    // just ends the load through onLoadFinished.
                    if (entry.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                        // Not modified since the last request
                        if (fromNetwork && !isCache) {
                            // Runs only on a first load that found nothing cached.
                            entry.clear();
                        }
                        errorCode = -1;
                        publishProgress((ArrayList<AppInfo>[]) null);
                    } else {
                        // getErrorCode returns -1 for a usable response, and only then is the body
                        // read.
                        int result = ResponseHelper.getErrorCode(entry);

                        JSONObject body =
                            (result == -1) ? entry.body : null;
                        if (body == null) {
                            errorCode = result;
                            publishProgress((ArrayList<AppInfo>[]) null);
                        } else {
                            // Cache the response for the next time
                            if (mode == 0) {
                                CacheManager.putJson(CacheManager.getDemoAppsPath(), body);
                            } else {
                                CacheManager.putJson(CacheManager.getUserAppsPath(), body);
                            }

                            // Parsing happens after the raw body is cached; if parsing fails it
                            // returns null and applyResults treats that as a failed load.
                            ArrayList<AppInfo> results = parseApps(body);

                            // Hand the parsed list over to the UI thread
                            publishProgress(results);
                        }
                    }
                } else {
                    // Offline, a later load always reports 42002, and so does a first load with
                    // nothing cached. A first load that already showed cached apps stays silent;
                    // for example, an offline first start with cached demo apps shows them with no
                    // error.
                    if (!fromNetwork || (jsonObject == null && fromNetwork)) {
                        errorCode = 42002;
                        publishProgress((ArrayList<AppInfo>[]) null);
                    }
                }
            } catch (CacheException e) {
                // Cache failures publish 42003 when the exception is recoverable, otherwise 42001.
                if (e.getRecoverable()) {
                    errorCode = 42003;
                } else {
                    errorCode = 42001;
                }
                publishProgress((ArrayList<AppInfo>[]) null);
            }
            return null;
        }

        /**
         * Reads resultSet.apps, builds one AppInfo per element and collects their ids for the
         * beacon manager. Any JSONException discards the whole list and returns null, so a single
         * bad entry hides all apps.
         */
        public ArrayList<AppInfo> parseApps(JSONObject result) {
            ArrayList<AppInfo> results = null;
            List<String> appIds;

            try {
                appIds = new ArrayList<String>();
                results = new ArrayList<AppInfo>();

                // Parse the apps list
                JSONArray apps = result.getJSONObject("resultSet").getJSONArray("apps");
                int count = apps.length();
                for (int i = 0; i < count; i++) {
                    JSONObject data = apps.getJSONObject(i);

                    // Add the last connection time if in home app mode
                    String appId = data.getString("app_id");
                    // Last connections matter only for the user's apps, whose sort can depend on
                    // them.
                    if (mode == 1) {
                        if (lastConnections.has(appId)) {
                            data.put("lastConnection", lastConnections.getString(appId));
                        }
                    }

                    AppInfo info = new AppInfo(data);
                    results.add(info);
                    appIds.add(appId);
                }

                // Pass the loaded app ids to the beacon manager
                if (BeaconsService.beaconManager != null) {
                    BeaconsService.beaconManager.removeZonesByApps(appIds);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ErrorReporter.logException(e);
                return null;
            }

            return results;
        }

        /**
         * Runs on the UI thread for each publication. A null array or null list reports the
         * outcome without touching the current list; otherwise the list is replaced.
         */
        protected void applyResults(ArrayList<AppInfo>... results) {
            if (results == null || results[0] == null) {
                if (errorCode != -1) {
                    callback.onError(errorCode);
                } else {
                    callback.onLoadFinished();
                }
                return;
            }

            // Observers are told the data is invalid before it is cleared, then told it has
            // changed once the new list is in place.
            notifyInvalidated();
            apps.clear();
            apps.addAll(results[0]);
            // Sort the apps list
            if (mode == 1) {
                // Only the user's apps are sorted; demo apps keep the order the server sent.
                Collections.sort(apps);
            }
            // Notify observers of change
            notifyChanged();

            callback.onLoadFinished();
        }

        protected void onLoadFinished(Void result) {
            // Once the first run ends, later reloads skip the cached-data phase and go straight to
            // the network.
            fromNetwork = false;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            return loadInBackground(arg0);
        }

        @Override
        protected void onProgressUpdate(ArrayList<AppInfo>... args) {
            applyResults(args);
        }

        @Override
        protected void onPostExecute(Void result) {
            onLoadFinished(result);
        }
    }

    /**
     * onLoadStarted is called from reload; onError and onLoadFinished are called on the UI thread
     * from the task's progress updates.
     */
    public interface AppListCallback {

        public void onLoadStarted();
        public void onError(int errorResId);
        public void onLoadFinished();
    }
}
