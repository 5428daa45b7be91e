/*
 * Screen listing the current app's calls that ended in error, and letting the user open, retry or
 * remove them. CallListAdapter loads these calls from CallStack in a background task and reports
 * start and finish through LoadListener, which drives the pull-to-refresh spinner. The list
 * reloads on resume, on pull, after every retry or removal, and whenever CallStack reports a
 * change for the app ID while the screen is resumed. Each row's action button carries its position
 * as a tag, and onClickButtonAction uses it to find the call and offer the actions that fit its
 * type.
 */
package com.evlalor.cashew.forms.callstack;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.crash.reporting.ErrorReporter;
import com.evlalor.cablepark.R;
import com.evlalor.cashew.activity.BaseAppActivity;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.forms.FormActivity;
import com.evlalor.cashew.item.CellStyles;
import com.evlalor.cashew.tool.AppUtils;
import com.evlalor.cashew.tool.DialogHelper;
import com.evlalor.cashew.tool.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class CallStackErrorsListActivity extends BaseAppActivity {

    /**
     * Backs the list; the retry-all action also reads its calls field directly.
     */
    private CallListAdapter adapter;

    private ListView listView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Style key from the "kwTabKey" intent extra; used for colours and passed on to any form
     * opened from here.
     */
    private String tabKey;
    private CallStack.Listener callStackListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup stops here when AppUtils reports the activity is not alive.
        if (!AppUtils.isActivityAlive(this)) {
            return;
        }

        // setup view
        setContentView(R.layout.form_list_error);
        tabKey = getIntent().getStringExtra("kwTabKey");

        // The adapter is keyed by app ID, the same key the CallStack listener uses. Its callbacks
        // refer to swipeRefresh, which is assigned below, but they only fire once reload is
        // called.
        adapter = new CallListAdapter(AppGlobals.appConfig.getAppKey(), new LoadListener() {
            @Override
            public void onLoadingStarted() {
                swipeRefresh.setRefreshing(true);
            }

            @Override
            public void onLoadingFinished() {
                swipeRefresh.setRefreshing(false);
            }
        });

        // Pull to refresh
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                adapter.reload();
            }
        });
        UiUtils.setRefreshColors(swipeRefresh, tabKey);

        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Open associated file / form instance
                Call call = (Call) adapter.getItem(position);
                // Form calls open their instance read-only; any other call is treated as a
                // SaveFileCall and its cached file is opened in another app.
                if (call.type == Call.CallType.SaveFormCall) {
                    SaveFormCall saveFormCall = (SaveFormCall) call;
                    openForm(saveFormCall, true);
                } else {
                    SaveFileCall saveFileCall = (SaveFileCall) call;
                    File file = new File(saveFileCall.getFilePath());
                    AppUtils.openFileWithApp(CallStackErrorsListActivity.this, -1, file);
                }
            }
        });

        // Call stack listener
        callStackListener = new CallStack.Listener() {
            @Override
            public void onChanged() {
                // Reload list (and make sure this runs on UI thread!)
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.reload();
                    }
                });
            }
        };

        // Style lookups can throw JSONException; the exception is only printed, and the styling
        // steps after the failing one are skipped.
        try {
            // Apply style
            applyTableViewStyle(tabKey);
            refreshNavBar();
            listView.setSelector(CellStyles.createNavBarDrawable(tabKey));
            CellStyles.applyTitleStyle((TextView) findViewById(R.id.title), tabKey);
            findViewById(R.id.separator).setBackgroundColor(CellStyles.getTitleColor(tabKey));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The reload comes first so the list is fresh. The listener is added here and removed in
     * onPause with the same app ID, so changes arrive only while the screen is resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Ensure adapter has the latest data
        adapter.reload();

        // Add listener so we can instantly update the call list when something changes
        CallStack.getInstance().addListener(AppGlobals.appConfig.getAppKey(), callStackListener);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Remove listener
        CallStack.getInstance().removeListener(AppGlobals.appConfig.getAppKey(), callStackListener);
    }

    /**
     * Adds a single overflow item with ID 0, which onOptionsItemSelected handles as retry-all.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem actionItem = menu.add(Menu.NONE, 0, 100, R.string.form_call_retry_all);
        actionItem.setIcon(R.drawable.ic_menu_settings);
        MenuItemCompat.setShowAsAction(actionItem, MenuItem.SHOW_AS_ACTION_NEVER);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Back to parent
            case android.R.id.home:
                onBackPressed();
                break;

            // Item 0 is the retry-all entry added in onCreateOptionsMenu.
            case 0:
                // Every call currently shown is enqueued again; the stack is then saved once and
                // the list reloaded to show the new state.
                CallStack callStack = CallStack.getInstance();

                // Re-enqueue all calls
                for (Call call : adapter.calls) {
                    callStack.enqueueCall(this, call);
                }
                callStack.save();
                adapter.reload();
                break;
        }
        // Returns true for every item, including IDs not handled here.
        return true;
    }

    @Override
    protected String getTabKey() {
        return tabKey;
    }

    @Override
    protected boolean usesAppIcon() {
        return true;
    }

    /**
     * Handles a row's action button. The position comes from the tag set in getView, so it indexes
     * the adapter's list as last published.
     */
    public void onClickButtonAction(View view) {
        int position = (Integer) view.getTag();
        final Call errorCall = (Call) adapter.getItem(position);

        // The choice indexes below follow the order of the string arrays: for instances 0 is
        // retry, 1 edit and 2 remove; for files 0 is retry and 1 remove.
        if (errorCall instanceof SaveFormCall) {
            // Show dialog with three options for instances: retry, edit, or delete
            new AlertDialog.Builder(this)
                    .setTitle(R.string.actions)
                    .setItems(R.array.form_call_error_instance_actions, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final CallStack callStack = CallStack.getInstance();

                            switch (which) {
                                // Retry
                                case 0:
                                    // Re-enqueue call
                                    callStack.enqueueCall(CallStackErrorsListActivity.this, errorCall);
                                    // Saving right after enqueueing stores the change before the
                                    // list reloads from the stack.
                                    callStack.save();
                                    adapter.reload();
                                    break;

                                // Edit
                                case 1:
                                    SaveFormCall saveFormCall = (SaveFormCall) errorCall;
                                    // Edit opens the stored version writable, unlike a row tap,
                                    // which opens it read-only.
                                    openForm(saveFormCall, false);
                                    break;

                                // Remove
                                case 2:
                                    DialogHelper.showConfirmDialog(CallStackErrorsListActivity.this,
                                            R.string.form_back_confirm, R.string.ok, R.string.cancel,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                                        // Runs only on the positive button. The call is
                                                        // dropped from the error list by its storage key,
                                                        // the stack is saved, and then the cached data under
                                                        // that key is deleted.
                                                        callStack.removeErrorCallByKey(errorCall.getStorageKey());
                                                        callStack.save();
                                                        errorCall.deleteFile();
                                                        adapter.reload();
                                                    }
                                                }
                                            });
                                    break;
                            }
                        }
                    }).create().show();
        } else {
            // Show dialog with two options for files: retry or delete
            new AlertDialog.Builder(this)
                    .setTitle(R.string.actions)
                    .setItems(R.array.form_call_error_file_actions, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final CallStack callStack = CallStack.getInstance();

                            switch (which) {
                                // Retry
                                case 0:
                                    // Re-enqueue call
                                    callStack.enqueueCall(CallStackErrorsListActivity.this, errorCall);
                                    callStack.save();
                                    adapter.reload();
                                    break;

                                // Remove
                                case 1:
                                    DialogHelper.showConfirmDialog(CallStackErrorsListActivity.this,
                                            R.string.form_back_confirm, R.string.ok, R.string.cancel,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                                        // Same removal order as for instances: drop by key,
                                                        // save, delete the cached file, reload.
                                                        callStack.removeErrorCallByKey(errorCall.getStorageKey());
                                                        callStack.save();
                                                        errorCall.deleteFile();
                                                        adapter.reload();
                                                    }
                                                }
                                            });
                                    break;
                            }
                        }
                    }).create().show();
        }
    }

    /**
     * Builds the form address by joining item ID, form ID and call UUID with slashes after the
     * fixed form prefix, and asks FormActivity for the call-stack copy rather than the regular
     * instance.
     */
    private void openForm(SaveFormCall call, boolean readOnly) {
        // Open form that had problems being saved
        String url = "tt://form/" + call.itemId + "/" + call.formId + "/" + call.uuid;
        Intent intent = new Intent(this, FormActivity.class);
        intent.putExtra("kwUrl", url);
        intent.putExtra("kwTabKey", tabKey);

        // Load the version stored in the call stack
        intent.putExtra("callstackVersion", true);

        // Open read-only if requested
        intent.putExtra("readOnly", readOnly);

        // Open instance with given UUID
        startActivity(intent);
    }

    /**
     * Holds a row's views so recycled rows skip the findViewById lookups; stored as the row's tag.
     */
    private class CallViewHolder {
        TextView callTypeView;
        TextView timestampView;
        TextView detailsView;
        TextView errorView;
        ImageButton actionButton;
    }

    /**
     * Implements ListAdapter directly, so it keeps its own observer list and notifies the
     * observers itself whenever the calls change.
     */
    private class CallListAdapter implements ListAdapter {

        private List<Call> calls;
        private List<DataSetObserver> observers;
        /**
         * Holds the key given to the constructor, which this activity passes as the app ID. It
         * selects which error calls are loaded, while row styling uses the activity's own tabKey.
         */
        private String tabKey;
        private LoadListener loadListener;

        public CallListAdapter(String tabKey, LoadListener loadListener) {
            this.tabKey = tabKey;
            this.calls = new ArrayList<>();
            this.observers = new ArrayList<>();
            this.loadListener = loadListener;
        }

        /**
         * Signals loading start on the caller's thread, fetches error calls in the background,
         * then swaps them in on the UI thread. Overlapping reloads each publish in turn, so the
         * last one to finish decides the content.
         */
        public void reload() {
            loadListener.onLoadingStarted();

            AppUtils.executeTask(new AsyncTask<Void, Void, List<Call>>() {
                @Override
                protected List<Call> doInBackground(Void... params) {
                    // Get error calls
                    return CallStack.getInstance().getErrorCalls(tabKey);
                }

                @Override
                protected void onPostExecute(List<Call> calls) {
                    // Clear list and add new calls
                    for (DataSetObserver observer : observers) {
                        // Observers are invalidated before the list is replaced; publishCalls then
                        // tells them new data is present.
                        observer.onInvalidated();
                    }
                    this.publishCalls(calls);
                }

                protected void publishCalls(List<Call> loadedCalls) {
                    // Publish loaded calls
                    calls.clear();
                    // The same list object is refilled rather than replaced, so code holding the
                    // field, such as the retry-all loop, sees the new content.
                    calls.addAll(loadedCalls);
                    for (DataSetObserver observer : observers) {
                        observer.onChanged();
                    }

                    // Notify activity that loading has finished
                    loadListener.onLoadingFinished();
                }
            });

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
            return calls.size();
        }

        @Override
        public Object getItem(int position) {
            return calls.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item ID.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Call call = calls.get(position);

            // Check if an existing view is being reused, otherwise inflate the view
            CallViewHolder viewHolder; // view lookup cache stored in tag
            // A new row is inflated and styled once; recycled rows reuse the holder and styling
            // from their tag and only get new text below.
            if (convertView == null) {
                // Init view and view cache
                LayoutInflater inflater = (LayoutInflater) parent.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.form_list_error_item, parent, false);
                viewHolder = new CallViewHolder();
                viewHolder.callTypeView = (TextView) convertView.findViewById(R.id.callType);
                viewHolder.timestampView = (TextView) convertView.findViewById(R.id.timestamp);
                viewHolder.detailsView = (TextView) convertView.findViewById(R.id.details);
                viewHolder.errorView = (TextView) convertView.findViewById(R.id.error);
                viewHolder.actionButton = (ImageButton) convertView.findViewById(R.id.button_action);
                convertView.setTag(viewHolder);

                try {
                    // Style cell
                    CellStyles.applyTitleStyle(viewHolder.detailsView,
                            CallStackErrorsListActivity.this.tabKey, true, true);
                    CellStyles.applyDetailsStyle(viewHolder.errorView,
                            CallStackErrorsListActivity.this.tabKey, true, true);
                    CellStyles.applyCaptionStyle(viewHolder.timestampView,
                            CallStackErrorsListActivity.this.tabKey);
                    CellStyles.applyCaptionStyle(viewHolder.callTypeView,
                            CallStackErrorsListActivity.this.tabKey);

                    // Style button
                    viewHolder.actionButton.setColorFilter(CellStyles.getTitleColor(CallStackErrorsListActivity.this.tabKey),
                            PorterDuff.Mode.SRC_ATOP);
                    // Keeping the button unfocusable leaves the row itself clickable, so
                    // onItemClick still fires for taps outside the button.
                    viewHolder.actionButton.setFocusable(false);
                    viewHolder.actionButton.setFocusableInTouchMode(false);

                } catch (JSONException e) {
                    // If styling fails, the row is still filled in below.
                    e.printStackTrace();
                    ErrorReporter.logException(e);
                }
            } else {
                viewHolder = (CallViewHolder) convertView.getTag();
            }

            // Populate views
            viewHolder.callTypeView.setText(getString(call.type == Call.CallType.SaveFormCall ? R.string.form_call_instance
                    : R.string.form_call_file));
            // The call date is shown relative to the current time, formatted by AppUtils.
            viewHolder.timestampView.setText(AppUtils.formatRelativeTime(CallStackErrorsListActivity.this, call.date));
            // Form calls show the form name; all other calls show the original filename.
            String details = call.type == Call.CallType.SaveFormCall
                    ? ((SaveFormCall) call).formName : ((SaveFileCall) call).filename;
            viewHolder.detailsView.setText(details);
            viewHolder.errorView.setText(call.error);

            // Set button tag to know which item was clicked in the click listener
            viewHolder.actionButton.setTag(position);
            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            // Only one item type is used
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // Only one item type is used
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return calls.isEmpty();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // isEnabled below still returns true for every row, so every row responds to taps.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }
    }

    /**
     * Lets the activity drive its refresh spinner from the adapter's reload cycle.
     */
    private interface LoadListener {
        void onLoadingStarted();

        void onLoadingFinished();
    }

}
