/*
 * A tab fragment that shows a list of JSON entries loaded by an ItemListAdapter, with
 * pull-to-refresh, an optional search and tag filter bar, and a text view that replaces the list
 * when it is empty. onCreate reads the tab key and URL from the arguments and builds the adapter;
 * for a "mapMultiple" link it also builds a location helper whose fixes are passed to the adapter.
 * onCreateView finds the views, wires the click, refresh and filter listeners into the adapter,
 * and applies the tab's table styling. Later lifecycle steps pass through to the adapter's
 * optional lifecycle callbacks and to the shared static beacon manager, keyed by the URL's link
 * id. Load progress comes back through ItemListLoadListener, which drives the spinner, the empty
 * text and the list's visibility.
 */
package com.evlalor.cashew.item.itemlist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.LocationSource;
import com.evlalor.cablepark.R;
import com.evlalor.cashew.activity.fragment.BaseTabFragment;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.beacons.BeaconManager;
import com.evlalor.cashew.beacons.BeaconsService;
import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.filter.FilterBar;
import com.evlalor.cashew.filter.FilterListener;
import com.evlalor.cashew.item.CellStyles;
import com.evlalor.cashew.item.ItemOpener;
import com.evlalor.cashew.tool.AppUtils;
import com.evlalor.cashew.tool.DialogHelper;
import com.evlalor.cashew.tool.ResponseHelper;
import com.evlalor.cashew.tool.UiUtils;
import com.evlalor.cashew.tool.UrlUtils;
import com.evlalor.cashew.tool.location.LocationHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * tabKey, url and view are inherited from BaseTabFragment; this class assigns the first two in
 * onCreate and the last in onCreateView.
 */
public class ItemListFragment extends BaseTabFragment 
{
	private TextView noDataView;
	private SwipeRefreshLayout swipeRefresh;
	private MapList mapList;
	private View searchBorder;
	private Handler handler;
	private ItemListAdapter adapter;
	private FilterBar searchFilter;
	
	/**
	 * Link id taken from url; it is the key for every beacon manager call and is what getListKey
	 * returns.
	 */
	private String urlKey;
	/**
	 * Ensures onFragmentViewCreated reaches the callbacks at most once per fragment instance, even
	 * if the view is created again.
	 */
	private boolean contentInitialized = false;
	/**
	 * True only for a "mapMultiple" link; only then are locationTracker and locationListener
	 * built, and onResume and onPause touch them only in this mode.
	 */
	private boolean mapMode = false;
	private LocationHelper locationTracker = null;
	private LocationSource.OnLocationChangedListener locationListener = null;
	
	/**
	 * The tab key and URL go into the arguments bundle under "kwTabKey" and "kwUrl", which
	 * onCreate reads back, so the fragment must be created through this method.
	 */
	public static ItemListFragment newInstance(String tabKey, String url) 
	{
		ItemListFragment f = new ItemListFragment();
		
        Bundle args = new Bundle();
        args.putString("kwTabKey", tabKey);
        args.putString("kwUrl", url);
        
        f.setArguments(args);

        return f;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		tabKey = getArguments().getString("kwTabKey");
		url = getArguments().getString("kwUrl");
		urlKey = UrlUtils.getLinkId(url);
		mapMode = UrlUtils.getLinkType(url).equals("mapMultiple");
		handler = new Handler();
	    
	    // The listener set here writes to swipeRefresh and noDataView, which are assigned only
	    // later in onCreateView.
	    adapter = new ItemListAdapter(this, url, tabKey);
	    adapter.setListener(new ItemListLoadListener(getActivity()));
        
        // The adapter's lifecycle callbacks are optional; each later lifecycle step checks
        // hasLifecycleCallbacks the same way before forwarding.
        if (adapter.hasLifecycleCallbacks())
        	adapter.getLifecycleCallbacks().onFragmentCreated(this);
        
        if (mapMode)
        {
			locationTracker = new LocationHelper(getActivity());
			
			// Each location fix is forwarded to the adapter.
			locationListener = new LocationSource.OnLocationChangedListener()
			{
				@Override
				public void onLocationChanged(Location location) 
				{
					adapter.setLocation(location);
				}
			};
        }
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		view = inflater.inflate(R.layout.list, container, false);
		
		loadTableView();
		
		swipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh_layout);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh() 
			{
				// A pull refreshes with the same refresh(true) call as the Refresh menu item.
				adapter.refresh(true);
			}
		});
		
        mapList = (MapList)view.findViewById(android.R.id.list);
        noDataView = (TextView)view.findViewById(R.id.no_data);
        searchBorder = view.findViewById(R.id.search_border);
        ViewGroup filterGroup = (ViewGroup)view.findViewById(R.id.filter);

    	// Raising the filter group within its parent draws it above the list.
    	if (filterGroup != null)
        {
    		ViewParent filterParent = filterGroup.getParent();
    		
	    	if (filterParent != null)
	    		filterParent.bringChildToFront(filterGroup);
    	}

    	// The FilterBar is built even when the layout has no filter group, but it gets a listener
    	// only when it has content.
    	searchFilter = new FilterBar(handler, filterGroup, url);
    	if (searchFilter.hasContent()) 
    	{
    		searchFilter.setListener(new FilterListener() 
    		{
				@Override
				public boolean onQueryChanged(String query) 
				{
					// Query and tag changes both go straight to the adapter; returning true
					// reports them as handled.
					adapter.setSearch(query);

					return true;
				}
				
				@Override
				public boolean onTagSelecting(String tag) 
				{
					adapter.setFilter(tag);
					
					return true;
				}
			});
    	}
    	
        mapList.setAdapter(adapter);
        mapList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
        	{
        		try
        		{
        			// An entry opens only when it has a non-empty "URL"; an entry marked "beacon"
        			// also needs the beacon manager to report an active zone for its "id",
        			// otherwise an out-of-range dialog is shown.
        			final JSONObject entry = (JSONObject)parent.getItemAtPosition(position);
        			
        			if ((entry != null) && entry.has("URL"))
        			{
        				final String linkUrl = entry.getString("URL");
        				
        				if (!linkUrl.equals(""))
        				{
        					if (entry.has("beacon"))
        					{
        						final String beaconId = entry.getString("id");
        						final BeaconManager beaconManager = BeaconsService.beaconManager;
        						
        						if ((beaconManager != null) && beaconManager.hasActiveZone(beaconId))
        							ItemOpener.openItem(getActivity(), tabKey, linkUrl);
        						else
    	    	        			DialogHelper.showInfoDialog(getActivity(), R.string.beacon_not_in_range, null);
        					}
        					else
        						ItemOpener.openItem(getActivity(), tabKey, linkUrl);
        				}
        			}
        		}
        		catch (JSONException e)
        		{
        			// A missing "URL" or "id" value lands here and is only logged.
        			e.printStackTrace();
    				com.crash.reporting.ErrorReporter.logException(e);
				}
        	}
		});

        mapList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
        {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// A long press renders the entry with the root view's context; returning false
				// leaves the long click reported as not consumed.
				final Context context = view.getRootView() != null ? view.getRootView().getContext() : null;
				
				if (context != null)
					adapter.render(context, (JSONObject)parent.getItemAtPosition(position));
				
				return false;
			}
		});
        
        // Styling runs after searchFilter is created because applyTableStyle also tints the filter
        // bar.
        applyTableStyle();
        fadeOutView();
		
		return view;
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		// The adapter null check and the contentInitialized flag limit this forwarding to one
		// call.
		if ((adapter != null) && adapter.hasLifecycleCallbacks() && !contentInitialized)
		{
			contentInitialized = true;

			adapter.getLifecycleCallbacks().onFragmentViewCreated(this, view, savedInstanceState);
		}
	}

	@Override
    public void onDestroy() 
    {
    	super.onDestroy();
    	
    	AppUtils.releaseViewListeners(view);
    	System.gc();
    }
	
	@Override
    public void onResume() 
    {
        super.onResume();
        
        // In map mode, updates start on resume and stop in onPause, so location is tracked only
        // while the fragment is resumed.
        if (mapMode)
        	releaseView();
        
    	// Shows or hides the list to match the adapter's current row count.
    	updateEmptyView();
    	
        final BeaconManager beaconManager = BeaconsService.beaconManager;
    	
        if (beaconManager != null)
        	beaconManager.setCurrentApp(urlKey);
        
        if (adapter.hasLifecycleCallbacks())
        	adapter.getLifecycleCallbacks().onFragmentStarted(this);
    }
	
	@Override
    public void onPause() 
    {
        super.onPause();
        
        if (mapMode)
        	stopLocationUpdates();
        
        if (adapter.hasLifecycleCallbacks())
        	adapter.getLifecycleCallbacks().onFragmentDestroyed(this);
        
        final BeaconManager beaconManager = BeaconsService.beaconManager;
    	if (beaconManager != null)
    		beaconManager.removeAppZones(urlKey);
    }
	
	@Override
	public void onBeforeRemove()
	{
		super.onBeforeRemove();
		
        final BeaconManager beaconManager = BeaconsService.beaconManager;
    	if (beaconManager != null)
    		beaconManager.clearApp(urlKey);
    	
    	if (adapter != null)
    		adapter.cancelAll();

    	AppUtils.releaseViewListeners(mapList);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only RESULT_OK results are forwarded to the callbacks.
		if ((resultCode == Activity.RESULT_OK) && adapter.hasLifecycleCallbacks())
			adapter.getLifecycleCallbacks().onFragmentActivityResult(this, requestCode, resultCode, data);
	}
	
	/**
	 * Receives load events from the adapter; context is the activity that existed when onCreate
	 * ran.
	 */
	public class ItemListLoadListener implements ItemListAdapter.ItemListListener
	{
		private Context context;
		
		public ItemListLoadListener(Context context)
		{
			this.context = context;
		}
		
		@Override
		public void onLoadStart() 
		{
			swipeRefresh.setRefreshing(true);
			noDataView.setText(R.string.loading);
		}
		
		@Override
		public void onLoadComplete() 
		{
			swipeRefresh.setRefreshing(false);
    		noDataView.setText(R.string.item_no_data);
    		
    		updateEmptyView();
		}
		
		@Override
		public void onError(int code) 
		{
			swipeRefresh.setRefreshing(false);
    		noDataView.setText(R.string.item_no_data);

    		final FragmentActivity activity = getActivity();

    		// The toast and the empty-view update run only while the activity is alive, but
    		// handleResponse gets the code even when the activity is null.
    		if ((activity != null) && AppUtils.isActivityAlive(activity))
    		{
	    		updateEmptyView();
	    		
	    		String errorMessage = ResponseHelper.getErrorMessage(context, code);
				Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
    		}
	    	
    		ResponseHelper.handleResponse(activity, code);
		}
	}

	/**
	 * Starts location updates delivered to locationListener; it does nothing outside map mode,
	 * where that listener is null.
	 */
	public void releaseView()
	{
		if (locationListener != null)
			locationTracker.startUpdates(locationListener, 30000, 100);
	}
	
	public void stopLocationUpdates()
	{
		locationTracker.stopUpdates();
	}
	
	public void scrollToTop()
	{
		mapList.smoothScrollToPosition(0);
	}
	
	/**
	 * A null separator color removes the list divider; otherwise a 1dp divider in that color is
	 * used, and the same drawable becomes the search border's background. A tab config without
	 * "kTableView" throws; the exception is logged and the remaining styling is skipped.
	 */
	private void applyTableStyle()
	{
		try 
		{
			UiUtils.setRefreshColors(swipeRefresh, tabKey);
			
			final JSONObject tabConfig = AppGlobals.appConfig.getTab(tabKey);
			
			if (tabConfig != null)
			{
				final JSONObject tableView = tabConfig.getJSONObject("kTableView");
				final ListView listView = mapList;
				
				if (tableView.isNull("kTableViewSeparatorColor"))
					listView.setDivider(null);
				else
				{
					int tintColor = UiUtils.parseColor(tableView.getString("kTableViewSeparatorColor"));
					ColorDrawable dividerDrawable = new ColorDrawable(tintColor);
					
					listView.setDivider(dividerDrawable);
					listView.setDividerHeight(UiUtils.dpToPx(1));
					
					UiUtils.setBackgroundCompat(searchBorder, dividerDrawable);
				}
				
				listView.setSelector(CellStyles.createNavBarDrawable(tabKey));
				
				if (searchFilter != null)
					searchFilter.applyTint(tabKey);
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
			com.crash.reporting.ErrorReporter.logException(e);
		}
	}

	public String getListKey()
	{
		return urlKey;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		super.onCreateOptionsMenu(menu, inflater);
		
		// Search is item 99 with order 1 and refresh is item 98 with order 0;
		// onOptionsItemSelected recognises refresh by id 98.
		if (FilterBar.isSearchable(url))
		{
			final MenuItem search = menu.add(Menu.NONE, 99, 1, R.string.menu_search);
			search.setIcon(R.drawable.ic_menu_search);
			MenuItemCompat.setShowAsAction(search, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			MenuItemCompat.setActionView(search, R.layout.actionbar_search);

			MenuItemCompat.setOnActionExpandListener(search, new MenuItemCompat.OnActionExpandListener() 
			{
				@Override
				public boolean onMenuItemActionExpand(MenuItem item) 
				{
					// The action view exists only once the item is expanded, so the filter binds
					// its search input here.
					View searchItem = MenuItemCompat.getActionView(search);
					searchFilter.bindSearchInput(searchItem);
					
					return true;
				}
		 
				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) 
				{
					return true;
				}
			});
		}
		
		MenuItem refresh = menu.add(Menu.NONE, 98, 0, R.string.menu_refresh);
		refresh.setIcon(R.drawable.ic_menu_refresh);
		MenuItemCompat.setShowAsAction(refresh, MenuItem.SHOW_AS_ACTION_NEVER);
		
		// The renderer may add its own menu items after the fragment's items.
		if (adapter != null)
			adapter.getRenderer().createOptionsMenu(menu, null);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean handled = true;
		
		if (item.getItemId() == 98)
		{
    		if (DataManager.checkConnection(getActivity()))
    		{
	    		if (adapter != null)
	    			adapter.refresh(true);
	    		else
	    			Toast.makeText(getActivity(), R.string.error_no_connection, Toast.LENGTH_LONG).show();
    		}
		}
		else
			handled = adapter.getRenderer().onMenuItemSelected(item);
		
		return handled;
	}

	/**
	 * INVISIBLE keeps the hidden view's layout space, so switching between the list and the empty
	 * text does not move the other view.
	 */
	private void updateEmptyView()
    {
    	if (adapter.getCount() == 0)
    	{
    		noDataView.setVisibility(View.VISIBLE);
    		mapList.setVisibility(View.INVISIBLE);
    	}
    	else
    	{
    		noDataView.setVisibility(View.INVISIBLE);
    		mapList.setVisibility(View.VISIBLE);
    	}
    }
}
