/*
 * Turns a form's saved instances into an Android list with one summary header row, followed by one
 * row per instance. Loading runs in FormLoadTask on a background thread. It first makes sure the
 * form definition is loaded through the FormListDataStore, then may read local instances and may
 * sync remote ones. Each ListResult it publishes reaches the UI thread, where it replaces the
 * shared data field and notifies the registered observers and the LoadCallback. setJson stores a
 * JSON filter and, once data exists, refilters the instances already held by running
 * ListBuildTask. A listener must be set before load or setJson runs, because both call it without
 * a null check.
 */
package com.evlalor.cashew.forms.list;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crash.reporting.ErrorReporter;
import com.evlalor.cablepark.R;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.error.CodedException;
import com.evlalor.cashew.forms.FormManager;
import com.evlalor.cashew.forms.ImageLoadTask;
import com.evlalor.cashew.forms.callstack.Call;
import com.evlalor.cashew.forms.list.store.FormListDataStore;
import com.evlalor.cashew.forms.list.store.ListCounts;
import com.evlalor.cashew.forms.list.store.ListResult;
import com.evlalor.cashew.item.CellStyles;
import com.evlalor.cashew.tool.AppUtils;
import com.evlalor.cashew.tool.JsonMapHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class FormListAdapter implements ListAdapter {

    /**
     * Created in the constructor and never reassigned here, although several methods still guard
     * against null.
     */
    private FormListDataStore loader = null;
    /**
     * The result the list shows. It is null until the first successful load and is replaced whole,
     * on the UI thread, by each task.
     */
    private ListResult data = null;
    /**
     * Filter passed to the store and to filterInstances. hasData reports only whether this has
     * been set, not whether any instances exist.
     */
    private JSONArray json = null;
    private List<DataSetObserver> observers = new ArrayList<DataSetObserver>();
    private LoadCallback listener = null;

    private boolean hasCallstack = false;
    /**
     * True while a FormLoadTask is queued or running. load refuses new calls while it is set, so
     * at most one load runs at a time.
     */
    private boolean loading = false;
    private boolean stale = false;
    private String tabKey;
    private String formName;
    private String formVersion;
    private String parentXPath;
    private String filter;

    public FormListAdapter(String tabKey, String xformUrl, String parentFormInstanceXPath, String jsonFilterStr) {
        this.tabKey = tabKey;
        String[] seg = xformUrl.split("/");
        formName = seg[3];
        formVersion = seg[4];
        parentXPath = parentFormInstanceXPath;
        filter = jsonFilterStr;

        // The global config is dereferenced here, so it must be set before an adapter is created.
        String url = AppGlobals.appConfig.getAppKey();

        this.loader = new FormListDataStore(url, formName, formVersion, parentXPath, filter);
    }

    /**
     * Events from the tasks, delivered on the UI thread. onLoadStart comes before a task is queued
     * and onDataChanged after each data swap. onError or onLoadWithoutNetwork follows a null
     * result. onLoadEnd is sent only by FormLoadTask, when it finishes or is cancelled.
     */
    public static interface LoadCallback {
        public void onLoadStart();
        public void onError(int code);
        public void onDataChanged();
        public void onLoadWithoutNetwork();
        public void onLoadEnd();
    }

    public void setListener(LoadCallback listener) {
        this.listener = listener;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setJson(JSONArray json) {
        // The filter is stored first so a later load uses it even when no rebuild happens here.
        // Without existing data there is nothing to refilter.
        this.json = json;
        if (this.data == null) {
            return;
        }

        listener.onLoadStart();
        FormListAdapter.ListBuildTask task = new FormListAdapter.ListBuildTask();
        AppUtils.executeTask(task);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void load(Context activity, boolean existingOkay, boolean stale) {
        // A load starts only when at least one flag is set and no load is running; with both false
        // nothing happens and no callback fires. existingOkay becomes the task's refresh flag
        // (read local instances) and stale its fetchRemote flag. loading is set here, before the
        // task runs, so a second call made in between is refused.
        if ((existingOkay || stale) && !this.loading) {
            this.loading = true;
            listener.onLoadStart();
            FormListAdapter.FormLoadTask task = new FormListAdapter.FormLoadTask(activity, existingOkay, stale);
            AppUtils.executeTask(task);
        }
    }

    /**
     * Read-only means the loaded config declares filters. Before the config is available this
     * reports false.
     */
    public boolean isReadOnly() {
        if (this.loader == null ||
            this.loader.getFormListConfig() == null) {

            return false;
        } else {
            return this.loader.getFormListConfig().hasFilters;
        }
    }

    public boolean hasData() {
        return this.json != null;
    }

    public boolean isLoading() {
        return this.loading;
    }

    public boolean hasCallstack() {
        return this.hasCallstack;
    }

    public FormListDataStore getLoader() {
        return this.loader;
    }

    public FormListConfig getForm() {
        if (this.loader == null) {
            return null;
        }

        return this.loader.getFormListConfig();
    }

    private void applyFieldStyles(final FormListAdapter.ItemViewHolder holder) throws JSONException {
        CellStyles.applyTitleStyle(holder.field1, tabKey, true, true);
        CellStyles.applyDetailsStyle(holder.field2, tabKey, true, true);
        CellStyles.applyDetailsStyle(holder.field3, tabKey, true, true);
        CellStyles.applyCaptionStyle(holder.timestamp, tabKey);
        CellStyles.applyCaptionStyle(holder.owner, tabKey);
    }

    @Override
    public int getCount() {
        // One extra row holds the header, so 12 instances give 13 rows. With no data, or a total
        // of zero, the list has no rows at all, not even the header. getItem assumes totalCount
        // does not exceed the size of filteredInstances.
        return (this.data == null || this.data.totalCount == 0) ? 0 : this.data.totalCount + 1;
    }

    @Override
    public Object getItem(int position) {
        // Position 0 is the ListCounts header and position n is filtered instance n-1. Both
        // branches need data to be non-null.
        if (position == 0) {
            return this.data.getCounts();
        }
        return this.data.filteredInstances.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        // The header gets -1 and a null instance gets -2; otherwise the instance's "id" is used,
        // or -1 when it has none. hasStableIds returns true, so the list view may rely on these
        // ids following the same instance across data swaps.
        if (position == 0) {
            return -1;
        }
        Map<String, Object> instance = (Map<String, Object>)this.getItem(position);
        if (instance == null) {
            return -2;
        }

        return (long)JsonMapHelper.getIntOrDefault("id", instance, -1);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public View getView(int position, View view, ViewGroup parent) {
        // Item rows reuse the supplied view when there is one. getItemViewType keeps header and
        // item rows apart, so a recycled view here came from an item row and carries an
        // ItemViewHolder tag.
        if (position == 0) {
            return getHeaderView(view, parent);
        }

        final Map<String, Object> instance = (Map<String, Object>)this.getItem(position);
        final String instanceUuid = (String)instance.get("uuid");
        final FormListConfig config = this.loader.getFormListConfig();

        LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FormListAdapter.ItemViewHolder holder;
        // Styles are applied once, when a row is first inflated; recycled rows keep them.
        if (view == null) {
            view = inflater.inflate(R.layout.form_list_item, parent, false);

            holder = new FormListAdapter.ItemViewHolder();
            holder.progress = (ProgressBar)view.findViewById(R.id.progress);
            holder.picture = (ImageView)view.findViewById(R.id.picture);
            holder.pictureContainer = (RelativeLayout)view.findViewById(R.id.picture_container);
            holder.owner = (TextView)view.findViewById(R.id.owner);
            holder.field1 = (TextView)view.findViewById(R.id.field1);
            holder.field2 = (TextView)view.findViewById(R.id.field2);
            holder.field3 = (TextView)view.findViewById(R.id.field3);
            holder.timestamp = (TextView)view.findViewById(R.id.timestamp);
            holder.quickAccess = (ImageButton)view.findViewById(R.id.quick_access);
            holder.callStackIndicator = (ImageView)view.findViewById(R.id.callStackIndicator);
            view.setTag(holder);

            // A styling failure is only logged, and the row is still filled below.
            try {
                this.applyFieldStyles(holder);
            } catch (JSONException e) {
                e.printStackTrace();
                ErrorReporter.logException(e);
            }
        } else {
            holder = (FormListAdapter.ItemViewHolder)view.getTag();
        }

        // Every view below, including its visibility, is set again on each bind, because a
        // recycled row still shows whatever the previous instance left in it.
        holder.owner.setText((String)instance.get("user_name"));

        Date date = AppUtils.parseUtcIso((String)instance.get("modified_date"));
        holder.timestamp.setText(AppUtils.formatRelativeTime(parent.getContext(), date));

        // The indicator appears only when the instance carries sync_state. WAITING and CONFLICTED
        // get their own icons, and any other parsed state shows the error icon. The value is read
        // as an Integer.
        Integer syncState = null;
        if (instance.containsKey("sync_state")) {
            syncState = (Integer)instance.get("sync_state");
        }
        if (syncState != null) {
            Call.CallState state = Call.CallState.parseInt(syncState);
            if (state == Call.CallState.WAITING) {
                holder.callStackIndicator.setImageResource(R.drawable.ic_form_upload);
            } else if (state == Call.CallState.CONFLICTED) {
                holder.callStackIndicator.setImageResource(R.drawable.ic_form_conflict);
            } else {
                holder.callStackIndicator.setImageResource(R.drawable.ic_form_error);
            }
            holder.callStackIndicator.setVisibility(View.VISIBLE);
        } else {
            holder.callStackIndicator.setVisibility(View.GONE);
        }

        // An id of -1 means the config puts no field in that slot. An empty display value also
        // hides the view, so it takes no space in the row.
        if (config.listField1Id != -1) {
            String value = FormManager.getDisplayValue(instance, config.listField1Id);
            holder.field1.setVisibility((!value.equals("") ? View.VISIBLE : View.GONE));
            holder.field1.setText(value);
        } else {
            holder.field1.setVisibility(View.GONE);
        }
        if (config.listField2Id != -1) {
            String value = FormManager.getDisplayValue(instance, config.listField2Id);
            holder.field2.setVisibility((!value.equals("") ? View.VISIBLE : View.GONE));
            holder.field2.setText(value);
        } else {
            holder.field2.setVisibility(View.GONE);
        }
        if (config.listField3Id != -1) {
            String value = FormManager.getDisplayValue(instance, config.listField3Id);
            holder.field3.setVisibility((!value.equals("") ? View.VISIBLE : View.GONE));
            holder.field3.setText(value);
        } else {
            holder.field3.setVisibility(View.GONE);
        }

        // Only the first picture of the picture field is shown as thumbnail
        if (config.listPictureFieldId != -1) {
            List<String> paths = FormManager.getFieldValues(instance, config.listPictureFieldId);
            if (paths.size() == 0) {
                holder.pictureContainer.setVisibility(View.GONE);
            } else {
                final String value = paths.get(0);
                // The spinner is shown and the picture hidden until ImageLoadTask, which receives
                // both views, handles them. The value is kept as the picture view's tag.
                holder.pictureContainer.setVisibility(View.VISIBLE);
                holder.progress.setVisibility(View.VISIBLE);
                holder.picture.setVisibility(View.INVISIBLE);
                holder.picture.setTag(value);
                final String filename = FormManager.findFilenameByValue(instance, config.listPictureFieldId, value);
                // Without a filename for the value, the container is hidden again even though a
                // picture value exists.
                if (filename != null && !filename.equals("")) {
                    AppUtils.executeTask(new ImageLoadTask(instanceUuid, filename, value, holder.picture, holder.progress));
                } else {
                    holder.pictureContainer.setVisibility(View.GONE);
                }
            }
        } else {
            holder.pictureContainer.setVisibility(View.GONE);
        }

        if (config.quickAccessFormId == -1) {
            holder.quickAccess.setVisibility(View.GONE);
        } else {
            holder.quickAccess.setVisibility(View.VISIBLE);
            // A focusable child inside a ListView row stops the row from receiving item clicks, so
            // the button is made non-focusable.
            holder.quickAccess.setFocusable(false);
            holder.quickAccess.setFocusableInTouchMode(false);
            // A new listener is attached on every bind, so a recycled button always opens the
            // instance currently in its row.
            holder.quickAccess.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();
                    String url = "tt://formList/" + formName + "/" + config.quickAccessFormId;
                    String xpath = config.quickAccessSectionId + "-0-" + config.quickAccessFieldId;

                    Intent i = new Intent(context, FormListActivity.class);
                    i.putExtra("kwUrl", url);
                    i.putExtra("kwTabKey", tabKey);
                    i.putExtra("parentFormInstanceUuid", instanceUuid);
                    i.putExtra("parentFormInstanceXPath", xpath);
                    if (context != null) {
                        context.startActivity(i);
                    }
                }
            });
        }

        return view;
    }

    /**
     * Builds or reuses a centred TextView with the pluralised totals. The text stays empty when
     * counts or context is missing, and null is returned when no view was supplied and the parent
     * has no context.
     */
    private View getHeaderView(View view, ViewGroup parent) {
        ListCounts counts = (ListCounts)this.getItem(0);
        TextView textView = null;

        Context context = parent.getContext();
        if (view == null && context != null) {
            textView = new TextView(context);
            textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            try {
                CellStyles.applyTitleStyle(textView, this.tabKey, true, true);
            } catch (JSONException e) {
                e.printStackTrace();
                ErrorReporter.logException(e);
            }
        } else {
            textView = (TextView)view;
        }

        String text = "";
        if (counts != null && context != null) {
            // For total 12 and callstackCount 3, the form_list_stats string for quantity 12 is
            // followed directly by the form_list_stats_unsync string for quantity 3. With
            // callstackCount 0 only the first part is shown.
            text = context.getResources().getQuantityString(R.plurals.form_list_stats, counts.total, counts.total);
            if (counts.callstackCount > 0) {
                text += parent.getContext().getResources().getQuantityString(R.plurals.form_list_stats_unsync, counts.callstackCount, counts.callstackCount);
            }
        }

        if (textView != null) {
            textView.setText(text);
        }

        return textView;
    }

    @Override
    public int getItemViewType(int position) {
        // Two view types keep header and item rows in separate recycle pools, which getView and
        // getHeaderView rely on when casting recycled views.
        return (position == 0) ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEmpty() {
        // Checks filteredInstances, while getCount uses totalCount.
        return (this.data == null || this.data.filteredInstances.isEmpty());
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        this.observers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        this.observers.remove(observer);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each row, and isEnabled accepts every
        // position, the header included.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    private class ItemViewHolder {
        public ProgressBar progress;
        public RelativeLayout pictureContainer;
        public ImageView picture;
        public TextView owner;
        public TextView field1;
        public TextView field2;
        public TextView field3;
        public TextView timestamp;
        public ImageButton quickAccess;
        public ImageView callStackIndicator;
    }

    /**
     * Refilters the instances already held in data against the current json filter without going
     * back to the store. data is read on the background thread.
     */
    private class ListBuildTask extends AsyncTask<Void, Void, ListResult> {
        @Override
        protected ListResult doInBackground(Void... arg) {
            return this.buildItems();
        }

        @Override
        protected void onPostExecute(ListResult result) {
            this.applyItems(result);
        }

        /**
         * The new result shares the current instances list. filterInstances fills
         * filteredInstances and returns false on failure, which becomes a null result. The counts
         * are recomputed from the filtered rows: 5 filtered rows, 2 of which have a "callstack"
         * key, give totalCount 5 and callstackCount 2.
         */
        protected ListResult buildItems(Void... arg) {
            ListResult result = new ListResult();
            result.instances = FormListAdapter.this.data.instances;
            if (!FormListDataStore.filterInstances(result, FormListAdapter.this.json)) {
                return null;
            }
            result.totalCount = result.filteredInstances.size();

            for (Map<String, Object> instance : result.filteredInstances) {
                if (instance.containsKey("callstack")) {
                    result.callstackCount++;
                }
            }

            return result;
        }

        /**
         * A null result reports 42001 and leaves the current data in place. Otherwise observers
         * hear onInvalidated before the swap and onChanged after it, then the listener hears
         * onDataChanged.
         */
        protected void applyItems(ListResult result) {
            if (result == null) {
                listener.onError(42001);
                return;
            }
            for (DataSetObserver observer : FormListAdapter.this.observers) {
                observer.onInvalidated();
            }
            FormListAdapter.this.data = result;
            for (DataSetObserver observer : FormListAdapter.this.observers) {
                observer.onChanged();
            }
            listener.onDataChanged();
        }
    }

    private class FormLoadTask extends AsyncTask<Void, ListResult, Void> {
        /**
         * refresh asks for a local read first and fetchRemote for a sync. hasMore records whether
         * the local read returned a result. errorCode stays -1 until a failure or the no-data case
         * sets it.
         */
        private Context context;
        private boolean refresh;
        private boolean fetchRemote;
        private boolean hasMore;
        private int errorCode = -1;

        public FormLoadTask(Context context, boolean refresh, boolean stale) {
            this.context = context;
            this.refresh = refresh;
            this.fetchRemote = stale;
        }

        @Override
        protected Void doInBackground(Void... arg) {
            return this.loadForms();
        }

        @Override
        protected void onProgressUpdate(ListResult... results) {
            this.applyLoaded(results);
        }

        @Override
        protected void onPostExecute(Void result) {
            this.finishLoad(result);
        }

        @Override
        protected void onCancelled(Void result) {
            this.finishCancel(result);
        }

        @Override
        protected void onCancelled() {
            FormListAdapter.this.loading = false;
            listener.onLoadEnd();
        }

        protected Void loadForms(Void... arg) {
            // Already set by load; set again here on the background thread.
            FormListAdapter.this.loading = true;
            this.hasMore = false;
            // Without the app config the task publishes nothing, so only onLoadEnd follows.
            if (AppGlobals.appConfig == null) {
                return null;
            }

            try {
                // The form definition must be loaded before any instances. A failure publishes a
                // null result, so the UI reports its code, and the task stops.
                FormListAdapter.this.loader.ensureLoaded(context);
                FormListAdapter.this.hasCallstack = FormManager.hasCaptureField(FormListAdapter.this.loader.getFormData());
            } catch (CodedException err) {
                this.errorCode = err.getCode();
                this.publishProgress((ListResult)null);
                return null;
            }

            ListResult result = null;
            // If "refresh" is false we skip over local check and go to network refresh
            if (this.refresh) {
                try {
                    result = FormListAdapter.this.loader.getInstances(context, FormListAdapter.this.json);
                    // hasMore becomes true for any non-null local result, even one that holds no
                    // instances.
                    this.hasMore = (result != null);
                    this.publishProgress(result);
                } catch (CodedException err) {
                    this.errorCode = err.getCode();
                    this.publishProgress((ListResult)null);
                }
            }
            // There is no remote step when it is not wanted or the network is down. If nothing
            // local was found and no error was published yet, the error is 42004 when remote was
            // wanted and 42001 when it was not.
            if (!this.fetchRemote || !DataManager.isNetworkAvailable(context)) {
                if (!this.hasMore && this.errorCode == -1) {
                    this.errorCode = (this.fetchRemote ? 42004 : 42001);
                    this.publishProgress((ListResult)null);
                }
                return null;
            }
            try {
                // A null sync result republishes the local result, or the data already on screen
                // when there was no local read.
                ListResult latest = FormListAdapter.this.loader.syncInstances(context, FormListAdapter.this.json);
                if (latest == null) {
                    if (result == null) {
                        latest = FormListAdapter.this.data;
                    } else {
                        latest = result;
                    }
                }
                this.publishProgress(latest);
            } catch (CodedException e) {
                this.errorCode = e.getCode();
                this.publishProgress((ListResult)null);
            }

            return null;
        }

        protected void applyLoaded(ListResult... args) {
            // A null result is an error report. When a remote fetch was wanted, nothing was found
            // locally and the network is down at this moment, the listener hears
            // onLoadWithoutNetwork instead of onError. For example, with refresh false, stale true
            // and no network, loadForms sets 42004 and publishes null, and this branch then takes
            // the no-network path.
            if (args == null || args.length <= 0 || args[0] == null) {
                if (this.fetchRemote && !this.hasMore && !DataManager.isNetworkAvailable(context)
                        && FormListAdapter.this.listener != null) {
                    FormListAdapter.this.listener.onLoadWithoutNetwork();
                    return;
                }
                FormListAdapter.this.listener.onError(this.errorCode);
                return;
            }
            // Same observer sequence as ListBuildTask, so list views never see the old count
            // paired with new data.
            for (DataSetObserver observer : FormListAdapter.this.observers) {
                observer.onInvalidated();
            }
            FormListAdapter.this.data = args[0];
            for (DataSetObserver observer : FormListAdapter.this.observers) {
                observer.onChanged();
            }
            FormListAdapter.this.listener.onDataChanged();
        }

        protected void finishLoad(Void result) {
            // Clearing loading lets the next load call start a new task.
            FormListAdapter.this.loading = false;
            FormListAdapter.this.listener.onLoadEnd();
        }

        protected void finishCancel(Void result) {
            FormListAdapter.this.loading = false;
            FormListAdapter.this.listener.onLoadEnd();
        }
    }
}
