/*
 * Lists the user's apps through a retained AppListAdapter, with swipe-to-refresh, a Refresh menu
 * item, a sort spinner and tap-to-launch. The adapter and its AppListAdapter.AppListCallback are
 * made in onCreate and outlive the views. For that reason the callback null-checks the views that
 * onCreateView sets and onDestroyView clears. The first onResume does a full reload and later ones
 * a refresh. Tapping an app starts a LaunchAppTask with a cancelable progress dialog, kept so
 * onPause can cancel it. The sort choice is saved in default shared preferences and turned into a
 * field and order for the adapter.
 */
package com.evlalor.cashew.launcher;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.launcher.apps.AppInfo;
import com.evlalor.cashew.tool.AppUtils;
import com.evlalor.cashew.tool.DialogHelper;
import com.evlalor.cashew.tool.ResponseHelper;
import com.evlalor.cashew.tool.UiUtils;

/**
 * Fragment for displaying user apps. Supports the action bar.
 */
public class UserAppsFragment extends Fragment {

    private TextView emptyView;
    private SwipeRefreshLayout refreshLayout;
    private AppListAdapter appAdapter;
    private AppListAdapter.AppListCallback loaderListener;
    private ListView listView;
    /**
     * The launch in progress and its params. detailTask is null when none is tracked, and each new
     * tap replaces both.
     */
    private LaunchAppTask detailTask = null;
    private LaunchAppTask.LaunchParams detailParams = null;
    /**
     * True until the first onResume, which loads the list in full instead of refreshing it.
     */
    private boolean firstResume;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);

        firstResume = true;

        // Made once per instance and handed to the adapter, so its callbacks can arrive while no
        // view exists; each UI step is skipped then.
        loaderListener = new AppListAdapter.AppListCallback() {

            @Override
            public void onLoadStarted() {
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(true);
                    // refreshLayout and emptyView are set and cleared together, so checking one
                    // covers both.
                    emptyView.setText(R.string.loading);
                }
            }

            @Override
            public void onLoadFinished() {
                if (refreshLayout != null)
                    refreshLayout.setRefreshing(false);
                if (listView != null)
                    updateEmptyState();
            }

            @Override
            public void onError(int reason) {
                if (refreshLayout != null)
                    refreshLayout.setRefreshing(false);

                FragmentActivity owner = getActivity();
                if (listView != null) {
                    Toast.makeText(owner, ResponseHelper.getErrorMessage(owner, reason), Toast.LENGTH_LONG).show();
                    updateEmptyState();
                }

                // Runs even without a view, so the response is handled whatever the UI state.
                ResponseHelper.handleResponse(owner, reason);
            }

            // INVISIBLE keeps the list's space in the layout while the empty text shows in its
            // place.
            private void updateEmptyState() {
                emptyView.setText(R.string.user_apps_empty);
                if (appAdapter.getCount() == 0) {
                    listView.setVisibility(View.INVISIBLE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.INVISIBLE);
                }
            }
        };
        appAdapter = new AppListAdapter(1, getActivity(), loaderListener);
        appAdapter.loadLastConnections();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.launcher_user_apps, container, false);

        emptyView = (TextView) rootView.findViewById(R.id.empty_list);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        // A pull does a full reload, like the Refresh menu item and refreshApps.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                appAdapter.reload();
            }
        });
        UiUtils.setRefreshColors(refreshLayout, null);

        listView = (ListView) rootView.findViewById(R.id.list_app);
        setupSortSpinner((Spinner)rootView.findViewById(R.id.sort_by));

        listView.setAdapter(appAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                final LaunchAppTask launchTask = new LaunchAppTask();

                AppInfo clickedApp = (AppInfo) l.getItemAtPosition(position);
                final LaunchAppTask.LaunchParams params = new LaunchAppTask.LaunchParams();
                params.appId = String.valueOf(clickedApp.appId);
                // Cancelling the dialog cancels the task, clears its activity and forgets it;
                // params is final so the listener can reach it.
                params.progressDialog = DialogHelper.showCancelableProgressDialog(getActivity(), R.string.loading,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            launchTask.cancel(true);
                            params.progressDialog.cancel();
                            params.activity = null;
                            detailTask = null;
                        }
                    });
                // The activity is set after the dialog is shown, and cleared again by cancel or
                // onPause.
                params.activity = getActivity();
                AppUtils.executeTask(launchTask, new LaunchAppTask.LaunchParams[]{params});
                // Only the latest launch is tracked; an earlier one still running is no longer
                // cancelled by onPause.
                detailTask = launchTask;
                detailParams = params;
            }
        });

        ((TextView)rootView.findViewById(R.id.text_sort)).setTypeface(LauncherActivity.regularTypeface);
        emptyView.setTypeface(LauncherActivity.regularTypeface);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Later resumes call refresh and then onLoadFinished directly, which stops the spinner and
        // matches the empty state to the adapter.
        if (firstResume) {
            appAdapter.reload();
            firstResume = false;
        } else {
            appAdapter.refresh();
            loaderListener.onLoadFinished();
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen cancels a pending launch and its dialog. detailParams keeps its last
        // value but isn't used once detailTask is null.
        if (detailTask != null) {
            detailTask.cancel(true);
            LaunchAppTask.LaunchParams params = detailParams;
            if (DialogHelper.isDialogUsable(params.progressDialog))
                params.progressDialog.cancel();
            params.activity = null;
            detailTask = null;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        View settingsContainer = getActivity().findViewById(R.id.settings_container);
        // Refresh is offered only while the activity's settings_container isn't visible; that view
        // must exist in the activity layout.
        if (settingsContainer.getVisibility() != View.VISIBLE) {
            menu.add(Menu.NONE, 0, Menu.NONE, R.string.menu_refresh);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Id 0 is the Refresh item added in onCreateOptionsMenu.
            case 0:
                appAdapter.reload();
                handled = true;
                break;

        }
        return handled;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("UserAppsFragment", "onDestroyView()");
        // Detaches the retained adapter and listeners from the old ListView. Nulling the views
        // makes loaderListener skip UI updates until the next onCreateView.
        listView.setOnItemClickListener(null);
        listView.setAdapter(null);
        listView.setOnItemLongClickListener(null);
        listView = null;
        emptyView = null;
        refreshLayout = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Afterwards appAdapter is null; refreshApps checks for that, and other members assume it
        // is set.
        appAdapter.clear();
        appAdapter = null;
    }

    public void refreshApps() {
        if (appAdapter != null)
            appAdapter.reload();
    }

    private void setupSortSpinner(final Spinner sortSpinner) {

        // Both the closed spinner and its dropdown rows use the launcher typeface.
        String[] sortTypes = getResources().getStringArray(R.array.shaker_sortby_array);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
            android.R.layout.simple_spinner_item, sortTypes){
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View v = super.getView(position, convertView, parent);
                ((TextView)v).setTypeface(LauncherActivity.regularTypeface);
                return v;
            }
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {
                View v =super.getDropDownView(position, convertView, parent);
                ((TextView) v).setTypeface(LauncherActivity.regularTypeface);
                return v;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // The saved position, or 0 when nothing is stored.
        int sortBy = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("pref_user_apps_ordering", 0);
        sortSpinner.setAdapter(adapter);

        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    PreferenceManager.getDefaultSharedPreferences(activity).edit()
                        .putInt("pref_user_apps_ordering", position)
                        .apply();
                    applySortOrder();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Set after the listener is attached, so the restored selection can reach onItemSelected,
        // which saves and applies the order.
        sortSpinner.setSelection(sortBy);
    }

    /**
     * Returns without sorting while the fragment has no view. Position 0 gives field 0 with order
     * 1; any other position, for example 2, gives field 1 with order -1.
     */
    public void applySortOrder() {
        if (getView() != null) {
            int sortField = 1;
            int sortOrder;

            Spinner sortSpinner = (Spinner) getView().findViewById(R.id.sort_by);
            if (sortSpinner.getSelectedItemPosition() == 0) {
                sortField = 0;
                sortOrder = 1;
            } else {
                sortOrder = -1;
            }
            appAdapter.setSortOrder(sortField, sortOrder);
        }
    }
}
