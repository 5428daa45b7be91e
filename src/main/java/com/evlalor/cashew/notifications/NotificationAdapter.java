/*
 * Backs an Android list with notifications read from NotificationsModel, in one of two display
 * modes. loadNotifications reads the model in a background task and filters it by the global app
 * key unless the mode is LAUNCHER. It then swaps the in-memory list on the UI thread and signals
 * every registered DataSetObserver. getView inflates or recycles a row, styles it once at
 * inflation, binds its text and starts an AppIconTask on each bind. refresh and removeItems drop
 * rows from the in-memory list at once and delete the same ids from the persisted model in a
 * background task.
 */
package com.evlalor.cashew.notifications;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.item.CellStyles;
import com.evlalor.cashew.launcher.LauncherActivity;
import com.evlalor.cashew.tool.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

public class NotificationAdapter implements ListAdapter {
    /**
     * The list is mutated in place by loading, refresh and removeItems and is never reassigned, so
     * getCount, getItem and getView always read the current contents.
     */
    private List<NotificationData> notifications = new ArrayList<NotificationData>();
    /**
     * Registered by the hosting list view; only loadNotifications and notifyDataChanged call these
     * observers.
     */
    private List<DataSetObserver> observers = new ArrayList<DataSetObserver>();
    private DisplayMode mode;
    /**
     * Used only to pick styles in applyTextStyle; loading filters by
     * AppGlobals.appConfig.getAppKey() instead.
     */
    private String appId;


    public NotificationAdapter(DisplayMode mode, String appId) {
        this.mode = mode;
        this.appId = appId;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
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
        return notifications.size();
    }

    @Override
    public Object getItem(int position) {
        return notifications.get(position);
    }

    @Override
    public long getItemId(int position) {
        // hasStableIds returns true, so the list view treats this notification id as the row's
        // identity across reloads.
        return notifications.get(position).id;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Context context = parent.getContext();

        ViewHolder viewHolder = null;
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.notification, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.appName = (TextView) convertView.findViewById(R.id.app_name);
            viewHolder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
            viewHolder.message = (TextView) convertView.findViewById(R.id.message);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
            viewHolder.iconContainer = (ViewGroup) convertView.findViewById(R.id.icon_container);
            viewHolder.progress = (ProgressBar) convertView.findViewById(R.id.progress);

            // The holder is stored on the row so that recycled rows skip findViewById. Styling is
            // applied only at inflation because it depends only on mode and appId, so recycled
            // rows keep it.
            convertView.setTag(viewHolder);

            // Apply style
            applyTextStyle(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        NotificationData n = notifications.get(position);

        viewHolder.appName.setText(n.appName);
        viewHolder.timestamp.setText(AppUtils.formatRelativeTime(context, n.date));
        viewHolder.message.setText(n.message);

        // In case of recycled items, clear current icon
        if (viewHolder.icon.getTag() != null && !viewHolder.icon.getTag().equals(n.id)) {
            // Otherwise a recycled row would show the previous notification's bitmap until the new
            // task sets one. For example, a row last tagged 7 and now bound to id 9 is blanked,
            // while rebinding id 7 keeps its bitmap.
            viewHolder.icon.setImageBitmap(null);
        }

        // set the tag to detect reused views
        viewHolder.icon.setTag(n.id);


        // fetch the icon asynchronously
        AppUtils.executeTask(new AppIconTask(context, n, viewHolder.progress, viewHolder.icon));

        // Resize height to wrap content
        ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
        // Forced on every bind, so a recycled view never keeps a fixed height from its earlier
        // params.
        layoutParams.height = AbsListView.LayoutParams.WRAP_CONTENT;
        convertView.setLayoutParams(layoutParams);

        return convertView;
    }


    @Override
    public int getItemViewType(int position) {

        return 0;
    }

    @Override
    public int getViewTypeCount() {

        return 1;
    }

    @Override
    public boolean isEmpty() {

        return notifications.isEmpty();
    }

    private void applyTextStyle(ViewHolder viewHolder) {

        // CellStyles apply only outside LAUNCHER mode and only with a non-blank appId. Otherwise
        // the defaults use the launcher's regular typeface at 18sp for the name and 14sp for the
        // message and timestamp.
        if (mode != DisplayMode.LAUNCHER && !AppUtils.isAnyBlank(appId)) { // App-specific cell style

            try {
                CellStyles.applyTitleStyle(viewHolder.appName, appId, true, true);
                CellStyles.applyDetailsStyle(viewHolder.message, appId, true, true);
                CellStyles.applyTimestampStyle(viewHolder.timestamp, appId);
                CellStyles.applyGroupBorder(viewHolder.iconContainer, appId, true);

            } catch (JSONException e) {
                // The catch ends styling at the failing call, so styles applied before it stay and
                // the remaining views keep their layout defaults.
                e.printStackTrace();
            }

        } else {
            // Cell style by default
            viewHolder.appName.setTypeface(LauncherActivity.regularTypeface);
            viewHolder.appName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            viewHolder.message.setTypeface(LauncherActivity.regularTypeface);
            viewHolder.message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            viewHolder.timestamp.setTypeface(LauncherActivity.regularTypeface);
            viewHolder.timestamp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }


    }

    /**
     * The listener gets onLoadStarted before the background read and onLoadFinished after the list
     * is swapped. hasItems is false when the model could not be read or yielded no rows.
     */
    public void loadNotifications(final LoadListener listener) {

        AppUtils.executeTask(new AsyncTask<Void, Void, List<NotificationData>>() {
            @Override
            protected void onPreExecute() {
                listener.onLoadStarted();
            }


            @Override
            protected List<NotificationData> doInBackground(Void... voids) {

                // Runs off the UI thread. A null model gives a null result, which onPostExecute
                // turns into an empty list.
                NotificationsModel model = NotificationsModel.deserialize();
                List<NotificationData> result = null;
                if (model != null) {
                    if (mode == DisplayMode.LAUNCHER) {
                        result = model.getNotifications();
                    } else {
                        result = model.getNotificationsByApp(AppGlobals.appConfig.getAppKey());
                    }

                }
                return result;
            }

            @Override
            protected void onPostExecute(List<NotificationData> result) {

                // Invalidate subscribed listeners
                for (DataSetObserver subscriber : observers) {
                    // Observers hear onInvalidated before the list is cleared, then onChanged once
                    // the new rows are in place.
                    subscriber.onInvalidated();
                }

                notifications.clear();
                if (result != null) {
                    notifications.addAll(result);
                }

                // Notify subscribers
                for (DataSetObserver subscriber : observers) {
                    subscriber.onChanged();
                }
                listener.onLoadFinished(result != null && !result.isEmpty());
            }

        });

    }

    /**
     * Empties the in-memory list and deletes every dropped notification from the model. No
     * observer is notified here, so callers use notifyDataChanged to redraw.
     */
    public void refresh() {
        // A copy is needed because clear() would otherwise empty the very list handed to the
        // background delete.
        List<NotificationData> toDelete = new ArrayList<NotificationData>();
        toDelete.addAll(notifications);
        notifications.clear();

        deleteFromModel(toDelete);

    }

    public void removeItems(int[] checkedItemPositions) {

        List<NotificationData> toDelete = new ArrayList<NotificationData>();
        // Sorts the caller's array in place, then removes from the highest position down so that
        // lower indices stay valid. For {3, 1}, index 3 goes first and then 1; removing 1 first
        // would shift the old index 3 to 2.
        Arrays.sort(checkedItemPositions);
        for (int i = checkedItemPositions.length - 1; i >= 0; i--) {
            toDelete.add(notifications.remove(checkedItemPositions[i]));
        }

        deleteFromModel(toDelete);
    }

    /**
     * Reads the model fresh, removes each id and writes the model back. If deserialize returns
     * null, nothing is deleted or saved.
     */
    private void deleteFromModel(final List<NotificationData> toDelete) {
        AppUtils.executeTask(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {

                NotificationsModel model = NotificationsModel.deserialize();
                if (model != null) {
                    for (NotificationData data : toDelete) {
                        model.removeNotification(data.id);
                    }
                    model.serialize();
                }
                return null;
            }


        });
    }

    /**
     * Besides loading, this is the only place that fires onChanged, so callers need it after
     * refresh or removeItems.
     */
    public void notifyDataChanged() {

        // Notify subscribers
        for (DataSetObserver subscriber : observers) {
            subscriber.onChanged();
        }
    }

    /**
     * LAUNCHER loads every app's notifications with default styling. STANDALONE loads only the
     * global app key's notifications and can use app-specific styles.
     */
    public static enum DisplayMode {LAUNCHER, STANDALONE}


    private static class ViewHolder {

        public TextView timestamp;
        public TextView appName;
        public TextView message;
        public ImageView icon;
        public ProgressBar progress;
        public ViewGroup iconContainer;
    }

    /**
     * Both callbacks run on the UI thread, from onPreExecute and onPostExecute.
     */
    public static interface LoadListener {

        public void onLoadStarted();

        public void onLoadFinished(boolean hasItems);
    }


}
