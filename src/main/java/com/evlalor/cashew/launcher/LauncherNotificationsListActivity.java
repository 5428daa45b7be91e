/*
 * Lists the notifications of all applications in a swipeable list inside a pull-to-refresh layout.
 * A single LoadListener drives both the refresh spinner and the empty-list text: a load start
 * shows the loading text, and a load finish shows either the list or the empty view, according to
 * hasContent. The initial load, pull to refresh, swipe dismissal and the clear menu item all
 * report through that listener, so the two views never show at once.
 */
package com.evlalor.cashew.launcher;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.evlalor.cablepark.R;
import com.evlalor.cashew.notifications.NotificationAdapter;
import com.evlalor.cashew.tool.AppUtils;
import com.evlalor.cashew.tool.UiUtils;

/**
 * Activity for notifications messages of all applications.
 */
public class LauncherNotificationsListActivity extends AbstractLauncherActivity {

    /**
     * Layout containing the list to allow swipetorefresh.
     */
    private SwipeRefreshLayout refreshLayout;

    /**
     * List displaying the notifications.
     */
    private SwipeListView notificationsList;

    /**
     * Adapter of the notifications list.
     */
    private NotificationAdapter notificationsAdapter;

    /**
     * View displaying the empty list message.
     */
    private TextView emptyView;

    /**
     * Loading status listener.
     */
    private NotificationAdapter.LoadListener statusListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When AppUtils.isActivityAlive reports false, no view is set up and every field stays
        // null.
        if (AppUtils.isActivityAlive(this)) {
            // Set content.
            setContentView(R.layout.notifications_list);
            android.support.v7.app.ActionBar bar = getSupportActionBar();
            bar.setIcon(R.drawable.ic_actionbar);
            bar.setDisplayShowHomeEnabled(true);
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setDisplayShowTitleEnabled(false);
            bar.setNavigationMode(0);
            emptyView = (TextView) findViewById(R.id.empty_list);
            // The listener reads refreshLayout and notificationsList, which are assigned below
            // before the first loadNotifications call that can invoke it.
            statusListener = new NotificationAdapter.LoadListener() {
                @Override
                public void onLoadStarted() {
                    refreshLayout.setRefreshing(true);
                    emptyView.setText(R.string.loading);
                }

                @Override
                public void onLoadFinished(boolean hasContent) {
                    refreshLayout.setRefreshing(false);
                    emptyView.setText(R.string.form_empty_list);
                    // INVISIBLE rather than GONE keeps the layout space of the hidden view.
                    emptyView.setVisibility(hasContent ? View.INVISIBLE : View.VISIBLE);
                    notificationsList.setVisibility(hasContent ? View.VISIBLE : View.INVISIBLE);
                }
            };
            refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
            UiUtils.setRefreshColors(this.refreshLayout, (String) null);

            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    notificationsAdapter.loadNotifications(statusListener);
                }
            });
            notificationsList = (SwipeListView) findViewById(R.id.notifications_list);
            notificationsAdapter = new NotificationAdapter(NotificationAdapter.DisplayMode.LAUNCHER, null);
            // After the swiped positions are removed, the listener re-checks isEmpty so the empty
            // message appears once the last item goes.
            notificationsList.setSwipeListViewListener(new com.fortysevendeg.swipelistview.BaseSwipeListViewListener() {
                @Override
                public void onDismiss(int[] reverseSortedPositions) {
                    notificationsAdapter.removeItems(reverseSortedPositions);
                    notificationsAdapter.notifyDataChanged();
                    statusListener.onLoadFinished(!notificationsAdapter.isEmpty());
                }
            });
            notificationsList.setAdapter(notificationsAdapter);
            // The first load starts only after the adapter is attached to the list.
            notificationsAdapter.loadNotifications(statusListener);
        }
    }

    // ============================================================================ //
    // MENU
    // ============================================================================ //

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The single clear item is kept in the overflow and never shown as an action.
        MenuItem clear = menu.add(Menu.NONE, 0x0, Menu.NONE, R.string.menu_clear);
        android.support.v4.view.MenuItemCompat.setShowAsAction(clear, MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                break;
            }
            case 0x0: {
                notificationsAdapter.refresh();
                notificationsAdapter.notifyDataChanged();
                // After the adapter refresh, the list is always reported as empty, so the empty
                // message shows without a new load.
                statusListener.onLoadFinished(false);
                break;
            }
            default: {
	            // Unknown items return false without being passed to the superclass.
	            handled = false;
            }
        }
	    return handled;
    }
}
