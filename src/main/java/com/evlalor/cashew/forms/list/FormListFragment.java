/*
 * Shows a list of form entries, loaded by FormListAdapter from the tab key, list URL and parent
 * instance values held by the base fragment. Loads start from swipe-to-refresh, menu items, a
 * call-stack change, a pending reload on resume, or a result for request code 21. LoadCallback
 * then toggles the refresh spinner, swaps between the list and the empty label, and invalidates
 * the options menu so item visibility follows the adapter state. Tapping a conflicted entry first
 * asks whether to open the client or the server copy.
 */
package com.evlalor.cashew.forms.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.evlalor.cablepark.R;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.forms.callstack.Call;
import com.evlalor.cashew.forms.callstack.CallStack;
import com.evlalor.cashew.forms.list.store.FormListDataStore;
import com.evlalor.cashew.item.CellStyles;
import com.evlalor.cashew.tool.AppUtils;
import com.evlalor.cashew.tool.JsonMapHelper;
import com.evlalor.cashew.tool.ResponseHelper;
import com.evlalor.cashew.tool.UiUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class FormListFragment extends BaseFormListFragment {

    private SwipeRefreshLayout refreshLayout;

    /**
     * Puts the tab key and list URL into the argument bundle, which Android keeps when the
     * fragment is recreated.
     */
    public static FormListFragment newInstance(String tabKey, String listUrl) {
        FormListFragment f = new FormListFragment();

        Bundle args = new Bundle();
        args.putString("kwTabKey", tabKey);
        args.putString("kwUrl", listUrl);

        f.setArguments(args);
        return f;
    }

    private FormListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is built in onCreate, before onCreateView binds it to the ListView and
        // checks its count.
        adapter = new FormListAdapter(tabKey, url, parentInstanceUuid, parentInstanceXPath);
        adapter.setListener(new LoadCallback());

        // The reload is posted to the UI thread so it does not depend on which thread calls
        // onChanged. It uses the same arguments as the pending reload in onResume.
        callStackListener = new CallStack.Listener() {
            @Override
            public void onChanged() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.load(getActivity(), true, true);
                    }
                });
            }
        };
    }

    private TextView emptyView;
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.form_list, container, false);
        loadTableView();

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        UiUtils.setRefreshColors(refreshLayout, tabKey);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                adapter.load(getActivity(), false, true);
            }
        });
        listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(adapter);
        emptyView = (TextView) view.findViewById(R.id.empty_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 never opens a form.
                if (position != 0) {
                    Map<String, Object> o = (Map<String, Object>) adapter.getItem(position);

                    final String uuid = (String) o.get("uuid");


                    // A missing "sync_state" defaults to -1. A null state skips the dialog and
                    // falls through to the normal open below.
                    Call.CallState state = Call.CallState.parseInt(JsonMapHelper.getIntOrDefault("sync_state", o, -1));
                    if (state != null && state == Call.CallState.CONFLICTED) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        AlertDialog alert = builder.setTitle(R.string.form_open_choice_title)
                                .setItems(R.array.form_open_choice, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Which index opens which copy follows the order of
                                        // entries in R.array.form_open_choice, so reordering that
                                        // array must be matched here.
                                        switch (which) {
                                            case 0:
                                                // Åbn klientens version af indgangen
                                                openForm(uuid, true, null);
                                                break;
                                            case 1:
                                                // Åbn serverens version af indgangen
                                                openForm(uuid, false, null);
                                                break;
                                        }
                                    }
                                })
                                .create();

                        alert.show();
                    } else {
                        // For entries that are not conflicted, the second argument is whether the
                        // row has a "callstack" key. This is the same flag the client-version
                        // choice sets to true.
                        openForm(uuid, o.containsKey("callstack"), null);
                    }
                }
            }
        });

        listView.setSelector(CellStyles.createNavBarDrawable(tabKey));

        // This is the same swap as refreshEmptyState, applied once to whatever the adapter already
        // holds when the view is created.
        if (adapter.getCount() == 0) {
            listView.setVisibility(ListView.INVISIBLE);
            emptyView.setVisibility(TextView.VISIBLE);
        } else {
            listView.setVisibility(ListView.VISIBLE);
            emptyView.setVisibility(TextView.INVISIBLE);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A reload requested while the fragment was not resumed runs once here, and then the flag
        // is cleared.
        if (pendingReload) {
            adapter.load(getActivity(), true, true);
            pendingReload = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!super.onOptionsItemSelected(item)) {
            // Id 3 calls setJson with null, id 4 forces a reload, and id 10 is the map item added
            // in onCreateOptionsMenu. The method returns true whether or not the id matched.
            switch (item.getItemId()) {

                case 3:
                    adapter.setJson((JSONArray) null);
                    break;
                case 4:
                    adapter.load(getActivity(), false, true);
                    break;
                case 10:
                    openList(true);
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        // Each item below falls back to hidden when the adapter or its form is null.
        FormListConfig form = adapter == null ? null : adapter.getForm();

        addItem.setVisible(form != null && form.createButton);
        filterItem.setVisible(adapter != null && adapter.isReadOnly());
        removeFiltersItem.setVisible(adapter != null && adapter.hasData());

        if (adapter != null) {

            FormListDataStore store = adapter.getLoader();
            if (store != null) {
                // hent data
                final Map<String, Object> formData = store.getFormData();
                // All of these conditions must hold for item 10 to be added: form data is loaded,
                // Play services is available, "geolocated" is true, and form.mapButton is set.
                // Because the check runs only when the menu is built, onLoadEnd's
                // supportInvalidateOptionsMenu is what makes the item appear after data arrives.
                if (formData != null) {
                    // kun hvis google play services er tilgængelig
                    if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS) {
                        // kun hvis indgangen er lokationstjekket
                        if (JsonMapHelper.getBoolean("geolocated", formData, false)) {
                            // kun hvis selve formularen er lokationstjekkbar kan vi se på indgange
                            if (form != null && form.mapButton) {
                                // tilføj knappen til visning på kort
                                MenuItem item = menu.add(Menu.NONE, 10, 0, R.string.menu_map);
                                MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_NEVER);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (refreshItem != null) {
            // Refresh is disabled while a load runs. The menu invalidation in onLoadEnd makes this
            // check run again afterwards.
            refreshItem.setEnabled(adapter != null && !adapter.isLoading());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 20 returns a JSON array string under "filters" that is passed to setJson.
        // Malformed JSON is logged and leaves the adapter unchanged. Request 21 reloads the list.
        // Other codes, and any result that is not RESULT_OK, are ignored.
        if (requestCode == 20 && resultCode == Activity.RESULT_OK) {
            try {
                JSONArray json = new JSONArray(data.getStringExtra("filters"));
                adapter.setJson(json);
            } catch (JSONException e) {
                e.printStackTrace();
                com.crash.reporting.ErrorReporter.logException(e);
            }
        } else if (requestCode == 21 && resultCode == Activity.RESULT_OK) {
            adapter.load(getActivity(), true, false);
        }
    }

    /**
     * This protected hook is empty here. refreshEmptyState calls it with adapter.hasCallstack().
     */
    @Override
    protected void onVisibilityChanged(boolean visible) {

    }

    /**
     * Receives adapter events. onLoadStart and onLoadEnd bracket a load, and onDataChanged,
     * onError and onLoadWithoutNetwork each refresh the empty state.
     */
    private class LoadCallback implements FormListAdapter.LoadCallback {

        @Override
        public void onLoadStart() {


            refreshLayout.setRefreshing(true);
            // The label reads "loading" until refreshEmptyState resets it to the empty-list text.
            emptyView.setText(R.string.loading);
        }

        @Override
        public void onDataChanged() {
            refreshEmptyState();
        }

        @Override
        public void onError(int error) {

            FragmentActivity activity = getActivity();
            // getActivity returns null once the fragment is detached, so the toast and response
            // handling run only with a live activity.
            if (activity != null && AppUtils.isActivityAlive(activity)) {
                refreshEmptyState();

                Toast.makeText(activity, R.string.refresh_failed, Toast.LENGTH_LONG).show();
                ResponseHelper.handleResponseWithUrl(activity, error, AppGlobals.appConfig.getAppKey());
            }
        }

        @Override
        public void onLoadWithoutNetwork() {
            refreshEmptyState();

            FragmentActivity activity = getActivity();
            if (activity != null && AppUtils.isActivityAlive(activity)) {

                Toast.makeText(getActivity(), R.string.connection_required, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onLoadEnd() {


            // The spinner stops at the end of every load. The menu is then invalidated so the
            // refresh item is rechecked.
            refreshLayout.setRefreshing(false);

            FragmentActivity activity = getActivity();
            if (activity != null && AppUtils.isActivityAlive(activity)) {

                activity.supportInvalidateOptionsMenu();
            }
        }

        private void refreshEmptyState() {

            // The text is reset on every call, replacing the "loading" text set in onLoadStart.
            emptyView.setText(R.string.form_empty_list);
            if (adapter.getCount() == 0) {
                listView.setVisibility(ListView.INVISIBLE);
                emptyView.setVisibility(TextView.VISIBLE);
            } else {
                listView.setVisibility(ListView.VISIBLE);
                emptyView.setVisibility(TextView.INVISIBLE);
            }

            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.supportInvalidateOptionsMenu();
            }

            onVisibilityChanged(adapter.hasCallstack());
        }
    }
}
