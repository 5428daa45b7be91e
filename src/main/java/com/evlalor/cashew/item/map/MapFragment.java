package com.evlalor.cashew.item.map;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evlalor.cablepark.R;
import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.activity.fragment.BaseTabFragment;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.data.CacheEntry;
import com.evlalor.cashew.data.CacheException;
import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.data.cache.CacheManager;
import com.evlalor.cashew.filter.FilterBar;
import com.evlalor.cashew.filter.FilterListener;
import com.evlalor.cashew.item.ItemOpener;
import com.evlalor.cashew.item.tab.ContentItem;
import com.evlalor.cashew.map.PinMarker;
import com.evlalor.cashew.map.PointCollection;
import com.evlalor.cashew.tool.AppUtils;
import com.evlalor.cashew.tool.location.LocationHelper;
import com.evlalor.cashew.tool.UiUtils;
import com.evlalor.cashew.tool.UrlUtils;
import com.crash.reporting.ErrorReporter;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapFragment extends BaseTabFragment {

	/** Reload markers around the first known position, once **/
	protected boolean autoCenter = true;

	/** Current active search query **/
	private String searchQuery = null;

	/** Current active tag filter **/
	private String tagFilter = null;

	/** If currently displayed markers come from a different search query or tag filter **/
	private boolean filtersChanged = false;

	/** Style used for markers **/
	private PinMarker markerStyle = null;

	/** Map instance and configuration **/
	private MapView mapView;
	private GoogleMap map;

	/** Provides location updates to the map **/
	private LocationHelper locator;

	/** Listener to changes of the user's position **/
	private GoogleMap.OnMyLocationChangeListener locationListener = null;

	/** Used to defer opening clicked items **/
	private Handler handler;

	/** Search and tag filters shown with the map **/
	private FilterBar filterBar;

	/** Attributes of all markers currently displayed in the map view **/
	private HashMap<String, MapItem> markers;

	/** Remember if we need to reload the markers when resuming **/
	private boolean reloadNeeded = true;

	public static MapFragment newInstance(String tabKey, String url) {
		MapFragment fragment = new MapFragment();

		Bundle args = new Bundle();
		args.putString("kwTabKey", tabKey);
		args.putString("kwUrl", url);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Take attributes passed to fragment as arguments
		tabKey = getArguments().getString("kwTabKey");
		url = getArguments().getString("kwUrl");

		handler = new Handler();

		markers = new HashMap<String, MapItem>();

		locator = new LocationHelper(getActivity());

		locationListener = new GoogleMap.OnMyLocationChangeListener() {
			@Override
			public void onMyLocationChange(Location location) {

				// Auto center on position and reload markers, once
				if (autoCenter && DataManager.isOnline(getActivity())) {
					autoCenter = false;
					AppUtils.executeTask(new MarkerLoader(), new Location[]{location});
				}
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.map, container, false);

		loadTableView();

		// Initialize map and its options
		mapView = (MapView) view.findViewById(R.id.mapview);
		// An OutOfMemoryError while creating the map view removes this tab and returns no view
		// instead of crashing.
		try {
			mapView.onCreate(savedInstanceState);
		} catch (OutOfMemoryError e) {
			Toast.makeText(inflater.getContext(), R.string.error_generic, Toast.LENGTH_LONG).show();
			remove();
			return null;
		}
		MapsInitializer.initialize(getActivity().getApplicationContext());
		map = mapView.getMap();
		if (map == null) {
			Toast.makeText(inflater.getContext(), R.string.error_generic, Toast.LENGTH_LONG).show();
			remove();
			return null;
		}
		map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		map.setIndoorEnabled(true);
		map.setLocationSource(locator);
		map.setMyLocationEnabled(true);
		map.setOnMyLocationChangeListener(locationListener);
		map.getUiSettings().setMyLocationButtonEnabled(true);
		map.setInfoWindowAdapter(new BalloonAdapter(getActivity(), markers));
		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(final Marker marker) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						final MapItem markerData = markers.get(marker.getId());
						// Markers without a URL open nothing when their balloon is clicked.
						if (markerData != null && !AppUtils.isAnyBlank(new String[]{markerData.url})) {
							ItemOpener.openItem(getActivity(), tabKey, markerData.url);
						}
					}
				});
			}
		});

		// Auto center position
		Location location = map.getMyLocation();
		// Falls back to the helper's last known fix when the map has none yet; the camera is left
		// alone if both are null.
		if (location == null) {
			location = locator.getLastLocation();
		}
		if (location != null) {
			LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
			CameraUpdate cu = CameraUpdateFactory.newLatLng(ll);
			map.moveCamera(cu);
		}

		// Show filters IF necessary
		ViewGroup filterContainer = (ViewGroup) view.findViewById(R.id.filter);
		filterContainer.getParent().bringChildToFront(filterContainer);
		filterBar = new FilterBar(handler, filterContainer, url);
		if (filterBar.hasContent()) {
			filterBar.setListener(new FilterListener() {
				@Override
				public boolean onTagSelecting(String tag) {
					filtersChanged = true;
					tagFilter = tag;

					AppUtils.executeTask(new MarkerLoader(), new Location[]{map.getMyLocation()});
					return true;
				}

				@Override
				public boolean onQueryChanged(String query) {
					filtersChanged = true;
					searchQuery = query;

					AppUtils.executeTask(new MarkerLoader(), new Location[]{map.getMyLocation()});
					return true;
				}
			});
		}
		// Filters start empty on every view creation, even if a previous view had a tag or query
		// selected.
		tagFilter = null;
		searchQuery = null;
		filterBar.applyTint(tabKey);

		this.fadeOutView();

		return view;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onResume() {
		super.onResume();
		locator.startUpdates();
		mapView.onResume();
		if (map == null) {
			return;
		}
		map.setMyLocationEnabled(true);

		// While on the map we don't want the viewpager to be swiped (or it will 
		// clash with map move)
		CashewActivity activity = CashewActivity.getInstance();
		if (activity != null) {
			activity.getViewPager().setSwipeAllowed(false);
		}

		// Refresh markers if required
		if (reloadNeeded || DataManager.isOnline(getActivity())) {
			AppUtils.executeTask(new MarkerLoader(), new Location[]{map.getMyLocation()});
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		mapView.onPause();
		if (map != null) {
			map.setMyLocationEnabled(false);
		}
		locator.stopUpdates();

		// Forces the next resume to show cached markers before fetching again.
		reloadNeeded = true;

		CashewActivity activity = CashewActivity.getInstance();
		if (activity != null) {
			activity.getViewPager().setSwipeAllowed(true);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();

		System.gc();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Menu to switch between map and satellite mode
		MenuItem menuMode = null;
		if (map != null && map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {
			menuMode = menu.add(0, 1, 2, R.string.map_mode_map);
		} else {
			menuMode = menu.add(0, 1, 2, R.string.map_mode_satellite);
		}
		menuMode.setIcon(R.drawable.ic_menu_map);
		MenuItemCompat.setShowAsAction(menuMode, MenuItemCompat.SHOW_AS_ACTION_NEVER);

		// Menu to show list of displayed markers
		if (UrlUtils.getLinkType(url).equals("mapMultiple") && markers.size() > 1) {
			MenuItem menuList = menu.add(0, 2, 3, R.string.map_list);
			menuList.setIcon(R.drawable.ic_menu_list);
			MenuItemCompat.setShowAsAction(menuList, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		}

		// Add standard search menu
		if (FilterBar.isSearchable(url)) {
			// A non-zero id: a menu rebuilt after each marker load expands only such an item again
			final MenuItem menuSearch = menu.add(0, 3, 1, R.string.menu_search);
			menuSearch.setIcon(R.drawable.ic_menu_search);
			MenuItemCompat.setShowAsAction(menuSearch,
					MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			MenuItemCompat.setActionView(menuSearch, R.layout.actionbar_search);

			// Bound once expanded, after the rebuilt menu has restored the field's text, so that
			// restoring it starts no new marker load
			MenuItemCompat.setOnActionExpandListener(menuSearch, new MenuItemCompat.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					filterBar.bindSearchInput(MenuItemCompat.getActionView(menuSearch));
					return true;
				}

				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					return true;
				}
			});
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			if (map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {
				map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				item.setTitle(R.string.map_mode_satellite);
			} else {
				map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				item.setTitle(R.string.map_mode_map);
			}
			return true;
		case 2:
			ItemOpener.openItemInTab(getActivity(), tabKey, url, "details", false);
			return true;

		default:
			return false;
		}
	}

	/**
	 * Loads markers contents asynchronously (remotely or from Cache) for
	 * the map/list.
	 * See loadMarkers(); for more information.
	 **/
	@SuppressLint("DefaultLocale")
	private class MarkerLoader extends AsyncTask {
		/** If current data is coming from cache, provide reload strategy **/
		private boolean fromCache;

		/** If current page is unavailable (network connection problems vs specific error) **/
		private boolean offline = false;

		/** If current table displayed is using a custom parser or default JSON format **/
		private ContentItem parser;

		@Override
		protected Object doInBackground(Object[] params) {
			return loadMarkers((Location[]) params);
		}

		@Override
		protected void onPostExecute(Object items) {
			showMarkers((PointCollection<MapItem>) items);
		}

		/**
		 * Fetch new list of markers from the server (respecting cache), and
		 * apply filtering to them.
		 * If a location is passed as first parameter, distances to it are
		 * computed for the results.
		 */
		protected PointCollection<MapItem> loadMarkers(Location... args) {
			PointCollection<MapItem> markers = null;
			Location location = args.length > 0 ? args[0] : null;
			fromCache = false;
			parser = ItemOpener.findHandler(UrlUtils.getLinkType(url));

			try {
			// Initialize style
			if (markerStyle == null) {
				markerStyle = new PinMarker();
			}


				String cachePath = AppGlobals.appConfig.getAppKey();
				String filepath = CacheManager.getJsonPath(cachePath, url);

				// Load marker from cache (to warm it up if nothing else is available)
				JSONObject json = null;
				// Cache is read first only while a reload is pending, so the map shows stale
				// markers quickly and the remote copy follows in showMarkers.
				if (reloadNeeded) {
					json = CacheManager.getJson(filepath);
					if (json != null) {
						fromCache = true;
					}
				}

				/*
				 * ---------------
				 * Download remote
				 * ---------------
				 */

				if (json == null) {
					if (DataManager.isOnline(getActivity().getApplicationContext())) {
						json = fetchRemote();
					} else {
						// When offline, a filter change can still be served from cache; otherwise
						// the offline flag makes showMarkers ask for a connection.
						if (filtersChanged) {
							json = CacheManager.getJson(filepath);
						} else {
							offline = true;
						}
					}
				}

				// Null here means offline with no filter change, or a cache miss, and showMarkers
				// then shows an error toast.
				if (json == null) {
					return null;
				}

				/*
				 * --------------------------------------
				 * Parse remote or cache and create items
				 * --------------------------------------
				 */

				if (parser != null) {// Custom file format
					markers = (PointCollection<MapItem>) parser.fetchContent(url, json, location);
				} else {// Generic JSON markers array
					markers = new PointCollection<MapItem>();
					JSONObject resultSet = json.getJSONObject("resultSet");
					JSONArray items = resultSet.getJSONArray("results");

					for (int i = 0; i < items.length(); i++) {
						JSONObject item = items.getJSONObject(i);

						if (item.has("lat") && item.has("lng")) {
							MapItem newItem = new MapItem();

							newItem.title = item.optString("title");
							newItem.address = item.optString("address");
							newItem.image = item.optString("image");
							newItem.url = item.optString("URL");
							newItem.latitude = item.optDouble("lat");
							newItem.longitude = item.optDouble("lng");

							// Get tags from JSON
							JSONArray tags = item.optJSONArray("tags");
							if (tags != null) {
								int tagsCount = tags.length();
								for (int j = 0; j < tagsCount; j++) {
									newItem.tags.add(tags.getString(j));
								}
							}

							markers.addItem(newItem);
						}
					}

					// Get bounds from JSON if possible			
					JSONObject itemOptionsJson = resultSet.has("item_options") ? resultSet
							.getJSONObject("item_options") : null;
					if (itemOptionsJson != null) {
						markers.updateBoundsFromJson(itemOptionsJson, location);
					}
				}

				// Filter and prepare all markers
				filterMarkers(markers);
				markers.updateDistances(location);

			} catch (CacheException e) {
				// Nothing to show without cached or remote data
				return null;
			} catch (JSONException e) {
				e.printStackTrace();
				ErrorReporter.logException(e);
				return null;
			}

			return markers;
		}

		/**
		 * Fetch remote markers JSON contents from the server
		 **/
		private JSONObject fetchRemote() throws CacheException {
			JSONObject json;

			String cachePath = AppGlobals.appConfig.getAppKey();
			String filepath = CacheManager.getJsonPath(cachePath, url);

			if (parser == null) {
				CacheEntry entry = DataManager.fetchJson(cachePath, url);
				// A 304 status means the server copy is unchanged, so the body is read back from
				// the cached file instead of the response.
				if (entry.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
					json = CacheManager.getJson(filepath);
				} else {
					json = entry.body;
					// Fresh bodies are written to the same path loadMarkers reads, which keeps the
					// cache-first path in step with the server.
					CacheManager.putJson(filepath, json);
				}
			} else {
				json = parser.loadJson(url);
				CacheManager.putJson(filepath, json);
			}

			return json;
		}

		/**
		 * Applies filtering to marker list (in place!). Use rules including:
		 * - passed tag of selected tag
		 * - contains passed search query words
		 * Usually, call this after fetching marker contents, but
		 * before displaying.
		 */
		@SuppressLint("DefaultLocale")
		private void filterMarkers(PointCollection<MapItem> markers) {
			List<MapItem> markerItems = markers.getItems();

			for (int i = 0; i < markerItems.size(); i++) {
				// Filter tag
				final MapItem marker = markerItems.get(i);
				if (tagFilter != null && !marker.tags.contains(tagFilter)) {
					markerItems.remove(i--);
					// Decrementing i before continue keeps the index on the element that shifted
					// into the removed slot, so no marker is skipped.
					continue;
				}

				// Filter query
				if (searchQuery != null) {
					boolean match = false;

					String queryLower = searchQuery.toLowerCase();
					// A query matches when any one space-separated word appears in the title or
					// address, so "lake park" keeps markers containing either word.
					String[] queriesLower = queryLower.split(" ");
					for (String sq : queriesLower) {
						if (marker.title.toLowerCase().contains(sq)
								|| marker.address.toLowerCase().contains(sq)) {
							match = true;
							break;
						}
					}
					if (!match) {
						// Same index step back as for the tag filter; removal happens in place on
						// the collection's own list.
						markerItems.remove(i--);
					}
				}
			}
		}

		/**
		 * Draw currently displayed list of markers on screen.
		 */
		protected void showMarkers(PointCollection<MapItem> markers) {
			// Cleared before the null check, so a failed load still counts as done and the next
			// loader skips the cache read.
			reloadNeeded = false;

			if (markers == null || map == null) {
				FragmentActivity activity = getActivity();
				if (activity == null) {
					return;
				}
				if (offline) {
					Toast.makeText(activity, R.string.connection_required, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(activity, R.string.error_generic, Toast.LENGTH_LONG).show();
				}
				activity.supportInvalidateOptionsMenu();
				return;
			}

			// Clear old markers and the balloon adapter's lookup map
			map.clear();
			// The balloon adapter shares this map by reference; it must be cleared with
			// map.clear() so old marker ids never resolve to items.
			MapFragment.this.markers.clear();
			PinMarker style = markerStyle;
			BitmapDescriptor markerIconStyle = BitmapDescriptorFactory.fromBitmap(style.icon);

			// Draw new ones
			for (MapItem item : markers.getItems()) {
				MarkerOptions markerOpt = new MarkerOptions();
				markerOpt.position(new LatLng(item.latitude, item.longitude));
				markerOpt.title(item.title);
				markerOpt.snippet(item.getDistanceLabel() + item.address);
				markerOpt.draggable(false);
				markerOpt.icon(markerIconStyle);
				markerOpt.anchor(style.anchorX, style.anchorY);
				markerOpt.infoWindowAnchor(style.anchorX, 0f);

				Marker mapMarker = map.addMarker(markerOpt);
				MapFragment.this.markers.put(mapMarker.getId(), item);
			}

			// Center map
			LatLngBounds bounds = markers.getBounds();
			if (bounds != null) {
				CameraUpdate cu = null;
				// Distinct corners fit all markers with 20dp padding; equal corners, such as a
				// single marker, would give no span, so a fixed zoom of 14 is used.
				if (!bounds.northeast.equals(bounds.southwest)) {
					cu = CameraUpdateFactory.newLatLngBounds(bounds, UiUtils.dpToPx(20));
				} else {
					cu = CameraUpdateFactory.newLatLngZoom(bounds.northeast, 14);
				}
				map.animateCamera(cu);

				Log.d("MapFragment", "bounds:" + markers.getBounds().toString());
			}

			// Reload if required
			Location location = map.isMyLocationEnabled() ? map.getMyLocation() : null;
			// Cached markers are only a warm-up: when online, a second load runs with fromCache
			// false, so this chain stops after one network round.
			if (fromCache && DataManager.isOnline(getActivity())) {
				AppUtils.executeTask(new MarkerLoader(), new Location[]{location});
			}

			if (getActivity() != null) {
				getActivity().supportInvalidateOptionsMenu();// Marker count decides whether the list menu is shown
			}
		}

	}// End MarkerLoader

}
