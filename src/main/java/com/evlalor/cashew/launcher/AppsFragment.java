/*
 * Shows the demo app list in a swipe-to-refresh list view and launches a tapped app through
 * LaunchAppTask behind a cancelable progress dialog. The fragment is retained across configuration
 * changes, so the adapter and its callback are created once in onCreate, while views are rebuilt
 * in onCreateView and dropped in onDestroyView. The callback checks the view fields for null
 * because a load can finish while no view exists. The first resume triggers a full reload; later
 * resumes only re-sort from cached last-connection times. A launch still pending at pause is
 * cancelled, and its dialog and activity reference are released.
 */
package com.evlalor.cashew.launcher;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.launcher.apps.AppInfo;
import com.evlalor.cashew.tool.AppUtils;
import com.evlalor.cashew.tool.DialogHelper;
import com.evlalor.cashew.tool.ResponseHelper;
import com.evlalor.cashew.tool.UiUtils;

public class AppsFragment extends Fragment {

    private AppListAdapter adapter;
    private AppListAdapter.AppListCallback listener;
    /**
     * True until the first onResume, which decides between a full reload and a cheap refresh.
     */
    private boolean firstResume;
    /**
     * The running launch and its parameters are kept so onPause or the dialog's cancel listener
     * can stop the launch and release its activity.
     */
    private LaunchAppTask launchTask = null;
    private LaunchAppTask.LaunchParams launchParams = null;

    private SwipeRefreshLayout swipeRefresh;
    private ListView appList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Persist the Fragment on changes
        setRetainInstance(true);
        // Add the Refresh option to the menu
        setHasOptionsMenu(true);
        // First resume
        firstResume = true;

        // Every callback stops the refresh spinner; the list view is touched only while a view
        // exists.
        listener = new AppListAdapter.AppListCallback() {
            @Override
            public void onLoadStarted() {
                if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(true);
                }
            }

            @Override
            public void onLoadFinished() {
                if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(false);
                }
                updateListVisibility();
            }

            @Override
            public void onError(int errorCode) {
                if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(false);
                }

                FragmentActivity ctx = getActivity();

                // The toast needs the list view, but handleResponse below runs for every error
                // code, even with no view.
                if (appList != null) {
                    // If the app list view is available, show an error message in a Toast.
                    Toast.makeText(ctx,
                            ResponseHelper.getErrorMessage(ctx, errorCode),
                            Toast.LENGTH_LONG).show();
                    updateListVisibility();
                }

                ResponseHelper.handleResponse(ctx, errorCode);
            }

            private void updateListVisibility() {
                if (appList == null) {
                    return;
                }
                // An empty list is made INVISIBLE rather than GONE, so it keeps its place in the
                // layout.
                if (adapter.getCount() == 0) {
                    appList.setVisibility(View.INVISIBLE);
                } else {
                    appList.setVisibility(View.VISIBLE);
                }
            }
        };
        // Mode 0 loads demo apps; the adapter lives as long as the retained fragment.
        adapter = new AppListAdapter(0,
                getActivity(), listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.launcher_demo_apps, container, false);

        // Setup the swipe refresh view
        swipeRefresh =
                (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A swipe goes through the same reload path as the menu item and the first
                        // resume.
                        adapter.reload();
                    }
                });
        UiUtils.setRefreshColors(swipeRefresh, (String) null);

        appList = (ListView) view.findViewById(R.id.list_app);
        appList.setAdapter(adapter);
        appList.setOnItemClickListener(new ListView.OnItemClickListener() {

            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The task is created before the dialog so the cancel listener can capture it and
                // cancel it.
                final LaunchAppTask task = new LaunchAppTask();
                AppInfo app = (AppInfo) parent.getItemAtPosition(position);
                final LaunchAppTask.LaunchParams params = new LaunchAppTask.LaunchParams();
                params.appId = String.valueOf(app.appId);
                params.progressDialog = DialogHelper.showCancelableProgressDialog(
                        getActivity(), R.string.loading, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        task.cancel(true);
                        // Dismiss the progress dialog as navigation is cancelled
                        params.progressDialog.cancel();
                        // Release the reference (could cause memory leak)
                        params.activity = null;
                        launchTask = null;
                    }

                });
                // The activity is set before the task runs, because the background step uses it to
                // load content.
                params.activity = getActivity();
                AppUtils.executeTask(task, params);
                // Remembered so onPause can cancel this launch; a later tap replaces it.
                launchTask = task;
                launchParams = params;
            }

        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume fetches from cache and network. Later resumes, for example after
        // returning from a launched app, only pick up new last-connection times.
        if (firstResume) {
            adapter.reload();
            firstResume = false;
        } else {
            adapter.refresh();
            // refresh fires no callback of its own, so onLoadFinished is called directly to stop
            // the spinner and update the list's visibility.
            listener.onLoadFinished();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A launch still pending when the fragment pauses is abandoned, the same way the dialog's
        // cancel listener abandons it.
        if (launchTask != null) {
            launchTask.cancel(true);
            LaunchAppTask.LaunchParams params = launchParams;
            // Dismiss the progress dialog as navigation is cancelled
            params.progressDialog.cancel();
            // Release the reference (could cause memory leak)
            params.activity = null;
            launchTask = null;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The refresh item is added only while the settings container is not visible; its item id
        // 0 is handled in onOptionsItemSelected.
        if (getActivity().findViewById(R.id.settings_container).getVisibility() !=
                View.VISIBLE) {
            menu.add(Menu.NONE, 0, Menu.NONE, R.string.menu_refresh);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // Item id 0 is the refresh entry added in onCreateOptionsMenu.
            case 0: {
                adapter.reload();
                break;
            }
            default:
                result = false;
        }

        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The retained fragment outlives its view, so the list is detached and appList nulled; the
        // callbacks then skip UI updates until a new view exists.
        appList.setOnItemClickListener(null);
        appList.setAdapter(null);
        appList.setOnItemLongClickListener(null);
        appList = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The adapter is emptied, which notifies any remaining observers, before it is dropped.
        adapter.clear();
        adapter = null;
    }
}
