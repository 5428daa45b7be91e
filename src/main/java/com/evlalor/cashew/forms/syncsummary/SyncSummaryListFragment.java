/*
 * Shows the form statistics list for one FormStats.FormSource, which each subclass fixes through
 * the constructor, and keeps that list current. onCreate builds the adapter and a CallStack
 * listener. onCreateView binds the list, the empty text and the pull-to-refresh views, which the
 * adapter callbacks later update. onResume reloads the data and registers the listener, and
 * onPause removes it. The listener key is "all" when the host is a LauncherSyncSummaryActivity and
 * the current app ID otherwise.
 */
package com.evlalor.cashew.forms.syncsummary;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.activity.SyncSummaryActivity;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.forms.callstack.CallStack;
import com.evlalor.cashew.forms.stats.FormStats;
import com.evlalor.cashew.forms.stats.FormStatsAdapter;
import com.evlalor.cashew.launcher.LauncherSyncSummaryActivity;
import com.evlalor.cashew.tool.UiUtils;

public abstract class SyncSummaryListFragment extends Fragment {

	/**
	 * Source handed to the adapter in onCreate; fixed for the fragment's lifetime.
	 */
	private FormStats.FormSource mode;
	private CallStack.Listener callStackListener;

	private ListView listView;
	private TextView emptyText;
	private SwipeRefreshLayout swipeRefresh;

	private FormStatsAdapter adapter;
	/**
	 * Chooses the CallStack listener key in both onResume and onPause, so adding and removing
	 * always use the same key.
	 */
	private boolean launchedFromLauncher;

	public SyncSummaryListFragment(FormStats.FormSource mode) {
		this.mode = mode;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		adapter = new FormStatsAdapter(mode);
		// Styled rows are used only when the host activity is a SyncSummaryActivity.
		boolean styled = getActivity() != null && getActivity() instanceof SyncSummaryActivity;
		adapter.setStyled(styled);
		adapter.setListener(new FormStatsAdapter.FormStatsListener() {

			@Override
			public void onStatsLoading() {
				// These callbacks touch views assigned in onCreateView, so they depend on the view
				// existing before the first reload, which onResume triggers.
				swipeRefresh.setRefreshing(true);
				emptyText.setText(R.string.loading);
			}

			@Override
			public void onStatsLoaded() {
				swipeRefresh.setRefreshing(false);
				emptyText.setText(R.string.form_empty_list);

				// Show empty text if list is empty
				final boolean isListEmpty = adapter.getCount() == 0;
				// Exactly one of the two is visible: zero items shows the empty text and hides the
				// list, and any items do the reverse.
				emptyText.setVisibility(isListEmpty ? View.VISIBLE : View.INVISIBLE);
				listView.setVisibility(isListEmpty ? View.INVISIBLE : View.VISIBLE);
			}
		});

		// Setup listener
		callStackListener = new CallStack.Listener() {
			@Override
			public void onChanged() {
				// post queues the reload on the list view's message queue, so it runs on the UI
				// thread whatever thread reported the change.
				listView.post(new Runnable() {
					@Override
					public void run() {
						// The call stack has changed, reload the stats.
						adapter.reload();
					}
				});
			}
		};

		launchedFromLauncher = getActivity() instanceof LauncherSyncSummaryActivity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.form_stats_list, container, false);

		// setup view
		emptyText = (TextView)root.findViewById(R.id.empty_list);
		listView = (ListView)root.findViewById(R.id.list);
		listView.setAdapter(adapter);

		// Pull to refresh
		swipeRefresh = (SwipeRefreshLayout) root.findViewById(R.id.swipe_refresh_layout);

		// Any host that is not a LauncherSyncSummaryActivity is cast to SyncSummaryActivity, so
		// the fragment must sit in one of these two; the launcher gets a null tab key for its
		// refresh colours.
		if (getActivity() instanceof LauncherSyncSummaryActivity) {
			UiUtils.setRefreshColors(swipeRefresh, null);
		} else {
			SyncSummaryActivity parent = (SyncSummaryActivity)getActivity();
			UiUtils.setRefreshColors(swipeRefresh, parent.getTabKey());
		}
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				adapter.reload();
			}
		});
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Ensure adapter has the latest data
		adapter.reload();

		// Add listener so we can instantly update the call list when something changes
		CallStack.getInstance().addListener(launchedFromLauncher? "all" : AppGlobals.appConfig.getAppKey(), callStackListener);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Remove listener
		CallStack.getInstance().removeListener(launchedFromLauncher ? "all" : AppGlobals.appConfig.getAppKey(), callStackListener);
	}
}
