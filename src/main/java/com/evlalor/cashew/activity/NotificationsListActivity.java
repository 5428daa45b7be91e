/*
 * Lists stored notifications for one tab in a swipeable list with pull-to-refresh. One
 * LoadListener switches the spinner, empty-text and list visibility, and it is reused after a
 * load, a swipe dismissal and the "clear" menu action. The adapter, created with the "tabKey"
 * extra, performs loading and removal, and the base class styles the nav bar and window
 * background.
 */
package com.evlalor.cashew.activity;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.evlalor.cablepark.R;
import com.evlalor.cashew.notifications.NotificationAdapter;
import com.evlalor.cashew.tool.AppUtils;
import com.evlalor.cashew.tool.UiUtils;

public class NotificationsListActivity extends BaseAppActivity {

	private String tabKey;

	private NotificationAdapter notificationsAdapter;

	private NotificationAdapter.LoadListener notificationsListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stops setup when the base onCreate has finished the activity.
		if (!AppUtils.isActivityAlive(this))
			return;
		
		tabKey = getIntent().getStringExtra("tabKey");
		
		setContentView(R.layout.notifications_list);
		
		final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout);
		final SwipeListView listView = (SwipeListView) findViewById(R.id.notifications_list);
		final TextView emptyView = (TextView)findViewById(R.id.empty_list);
		
		notificationsAdapter = new NotificationAdapter(NotificationAdapter.DisplayMode.STANDALONE, tabKey);
		notificationsListener = new NotificationAdapter.LoadListener() {
			
			@Override
			public void onLoadStarted() {
				refreshLayout.setRefreshing(true);
				// The empty label shows the loading text while a load runs.
				emptyView.setText(R.string.loading);
			}
			
			@Override
			public void onLoadFinished(boolean hasItems) {
				refreshLayout.setRefreshing(false);
				emptyView.setText(R.string.form_empty_list);
				// INVISIBLE rather than GONE keeps the hidden view's space in the layout.
				emptyView.setVisibility(hasItems ? View.INVISIBLE : View.VISIBLE);
				listView.setVisibility(hasItems ? View.VISIBLE : View.INVISIBLE);
			}
		};
		
		UiUtils.setRefreshColors(refreshLayout, tabKey);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				notificationsAdapter.loadNotifications(notificationsListener);
			}
		});
		
		listView.setSwipeListViewListener(new BaseSwipeListViewListener() {
			@Override
			public void onDismiss(int[] reverseSortedPositions) {
				// Positions arrive in reverse order, so each removal leaves the remaining lower
				// positions unchanged.
				notificationsAdapter.removeItems(reverseSortedPositions);
				notificationsAdapter.notifyDataChanged();
				// Reuses the listener to show the empty label once the last item is dismissed.
				notificationsListener.onLoadFinished(!notificationsAdapter.isEmpty());
			}
		});
		listView.setAdapter(notificationsAdapter);
		
		// Loads once at start; later loads come from pull-to-refresh.
		notificationsAdapter.loadNotifications(notificationsListener);
		
		refreshNavBar();
		applyTableViewStyle(tabKey);
	}

	@Override
	protected String getTabKey() {
		return tabKey;
	}

	@Override
	protected boolean usesAppIcon() {
		return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 0 is the one onOptionsItemSelected treats as "clear"; it always stays in the
		// overflow menu.
		MenuItemCompat.setShowAsAction(menu.add(0, 0, 0, R.string.menu_clear), MenuItemCompat.SHOW_AS_ACTION_NEVER);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean r;
		switch (id) {
		case 0:
			notificationsAdapter.refresh();
			notificationsAdapter.notifyDataChanged();
			// Passing false shows the empty label and hides the list.
			notificationsListener.onLoadFinished(false);
			r = true;
			break;
		case android.R.id.home: {
			onBackPressed();
			r = true;
			break;
		}
		default:
			r = false;
		}
		return r;
	}
	
}
