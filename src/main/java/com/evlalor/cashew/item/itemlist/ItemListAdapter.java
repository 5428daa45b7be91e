/*
 * Backs a list view with a JSON array of items that background threads load from a disk cache and
 * the network, then filter by tag or search text, sort by distance and register as beacon zones.
 * The setters and refresh edit one shared LoadRequest, and startLoad runs a LoadThread on a copy
 * of it. The thread may post the cached list first and then fetch fresh data when online. It hands
 * results back through the Handler, where setItems swaps the array and notifies observers and the
 * ItemListListener. Rendering, item actions and fetching the entry are delegated to a renderer
 * created on first use from the link type of the cache key.
 */
package com.evlalor.cashew.item.itemlist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.location.Location;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.evlalor.cashew.beacons.BeaconManager;
import com.evlalor.cashew.beacons.BeaconsService;
import com.evlalor.cashew.beacons.zone.ProximityZone;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.data.CacheEntry;
import com.evlalor.cashew.data.CacheException;
import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.data.cache.CacheManager;
import com.evlalor.cashew.item.AbstractListContentRenderer;
import com.evlalor.cashew.item.ItemFragmentCallbacks;
import com.evlalor.cashew.item.map.MapFragment;
import com.evlalor.cashew.item.twitter.TwitterCommentRenderer;
import com.evlalor.cashew.tool.ResponseHelper;
import com.evlalor.cashew.tool.UrlUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemListAdapter implements ListAdapter {

	/*
	 * Callback for clients to communicate changes in service
	 */
	public interface ItemListListener {
		
		/* notify clients about beginning of a load operation */
		public void onLoadStart();
		
		/* notify clients about an error during load */
		public void onError(int errorCode);
		
		/* notify clients about end of a load operation */
		public void onLoadComplete();
	}
	
	/*
	 * Callback for clients to acknowledge user refresh requests
	 */
	public interface RefreshCallback {
		public void onRefresh(boolean refresh);
	}
	
	/*
	 * Convenience class for holding load requests
	 */
	public class LoadRequest {
		/**
		 * Stays -1 in the shared request; startLoad gives each copy a random id, which
		 * LoadThread.equals compares.
		 */
		public int requestId = -1;
		public boolean refreshFlag = false;
		public String tag = null;
		public String query = null;
		public Location location = null;
	}
	
	/**
	 * Created in the constructor, so it posts to the looper of the thread that built the adapter;
	 * every result and error from a LoadThread reaches the listener through it.
	 */
	private Handler handler;
	/**
	 * Running loads, changed only inside synchronized adapter methods; each thread removes itself
	 * at the end of run, and cancelAll empties the list.
	 */
	private ArrayList<LoadThread> threads = new ArrayList<LoadThread>();
	private Random random = new Random();
	/**
	 * While true, a thread reads the cache and goes to the network whatever its refreshFlag; it
	 * becomes false once a thread reaches the network step with an attached activity.
	 */
	private boolean initialLoad = true;

	private ItemListFragment host;
	private String baseUrl;
	private String cacheKey;
	private LayoutInflater inflater;
	
	private List<DataSetObserver> observers;
	private JSONArray items;
	private ItemListListener listener;
	/**
	 * Shared request edited by refresh and the setters; running threads never see these edits
	 * because startLoad copies it.
	 */
	private LoadRequest request;
	private AbstractListContentRenderer renderer;
	
	public ItemListAdapter(ItemListFragment context, String cacheKey, String baseUrl) {
		host = context;
		this.baseUrl = baseUrl;
		this.cacheKey = cacheKey;
		observers = new ArrayList<DataSetObserver>();
		items = null;
		listener = null;
		request = new LoadRequest();
		renderer = null;
		handler = new Handler();
		// Requires the fragment to be attached, since getActivity must be non-null here.
		inflater = (LayoutInflater)host.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/*
	 * Load
	 */
	public synchronized void startLoad(LoadRequest request) {
		// A random id identifies the thread for removal through LoadThread.equals. Each thread
		// gets its own copy of the request, so later changes do not affect a running load.
		LoadRequest copy = new LoadRequest();
		copy.refreshFlag = request.refreshFlag;
		copy.tag = request.tag;
		copy.query = request.query;
		copy.location = request.location;
		copy.requestId = random.nextInt();
		LoadThread thread = new LoadThread(copy);
		// The listener is called without a null check, so setListener must come before the first
		// load.
		listener.onLoadStart();
		threads.add(thread);
		thread.start();
	}
	
	public synchronized void removeThread(LoadThread thread) {
		// Matches by request id through LoadThread.equals rather than by identity.
		threads.remove(thread);
	}
	
	/*
	 * Cancel
	 */
	public synchronized void cancelAll() {
		for (LoadThread t : threads) {
			if (t != null) {
				t.interrupt();
			}
		}
		// Threads still running later call removeThread on the emptied list, which then removes
		// nothing.
		threads.clear();
	}
	
	public ItemFragmentCallbacks getLifecycleCallbacks() {
		return getRenderer().getLifecycleCallbacks();
	}
	
	public boolean hasLifecycleCallbacks() {
		return getRenderer().getLifecycleCallbacks() != null;
	}
	
	/*
	 * Listener 
	 */
	public void setListener(ItemListListener listener) {
		this.listener = listener;
	}
	
	public void refresh(boolean refreshFlag) {
		request.refreshFlag = refreshFlag;
		// Cases: nothing loaded yet, or a setter's refresh(false), always loads; a user
		// refresh(true) while offline with items shown skips the load and only reports completion,
		// keeping the current list.
		if(items == null || !refreshFlag || DataManager.isOnline(host.getActivity()))
			startLoad(this.request);
		else
			listener.onLoadComplete();
	}
	
	public void setLocation(Location location) {
		request.location = location;
		refresh(false);
	}

	public void setFilter(String tag) {
		request.tag = tag;
		refresh(false);
	}
	
	public void setSearch(String query) {
		request.query = query;
		refresh(false);
	}
	
	/*
	 * List
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}
	
	@Override
	public int getCount() {
		// Zero until the first non-null result reaches setItems.
		return items == null ? 0 : items.length();
	}

	@Override
	public Object getItem(int position) {
		
		JSONObject item = null;
		try {
			item = items.getJSONObject(position);
		} 
		catch (JSONException e) { 
			e.printStackTrace();
			com.crash.reporting.ErrorReporter.logException(e);
		}
		return item;
	}

	@Override
	public long getItemId(int position) {
		long id = -1;
		try {
			// The id is the object's hashCode widened to long, or -1 if the position can't be
			// read.
			id = (long) items.getJSONObject(position).hashCode();
	    } catch (JSONException e) { 
			e.printStackTrace();
			com.crash.reporting.ErrorReporter.logException(e);
	    }
		return id;
	}

	@Override
	public int getItemViewType(int position) {
		int type = -1;
		try  {
			JSONObject item = items.getJSONObject(position);
			int t;
			// A missing or null "type" counts as 2; a present value is read as a string and parsed
			// as an int.
			if (!item.isNull("type")) {
				t = Integer.parseInt(item.getString("type"));
			} else {
				t = 2;
			}
			
			// Folds item type codes into the four view types declared by getViewTypeCount: for
			// example "10" gives 2, "3" gives 3, an unlisted "4" gives 1; -1 is returned only if
			// the item can't be read.
			switch (t) {
			case 2:
			case 7:
			case 5:
			case 18:
			case 12:
			case 13:
			case 15:
			case 16:
			case 17:
			case 6:
				type = 0;
				break;
			case 10:
				type = 2;
				break;
			case 3: 
				type = 3;
				break;
			default:
				type = 1;
				break;
			}
        } catch (JSONException e) { 
			e.printStackTrace();
			com.crash.reporting.ErrorReporter.logException(e);
		}
		return type;
	}

	@Override
	public int getViewTypeCount() {
		return 4;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = null;
		try {
			
			JSONObject item = items.getJSONObject(position);
			v = getRenderer().createView(items, convertView, parent, item);
			// Since && binds tighter than ||, this reads as (has a non-empty URL) or (has an
			// isLongClickable key); those rows are set non-clickable, all others clickable.
			if (item.has("URL") && !item.getString("URL").equals("") || item.has("isLongClickable")) {
				v.setClickable(false);
			} else {
				v.setClickable(true);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			com.crash.reporting.ErrorReporter.logException(e);
			// Any failure while rendering a row returns a null view.
			v = null;
		} 
		return v;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return items == null || items.length() == 0;
	}
	
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observers.add(observer);
		// Observers are also handed to the renderer, so it can notify the list itself.
		getRenderer().addObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observers.remove(observer);
		getRenderer().removeObserver(observer);
	}
	
	/*
	 * Rendering
	 */
	
	public AbstractListContentRenderer getRenderer() {
		
		// Built once and reused: TwitterCommentRenderer when the cache key's link type is Twitter,
		// otherwise ItemListRenderer; its callback routes refresh requests back into refresh.
		if (renderer == null) {
			String linkType = UrlUtils.getLinkType(cacheKey);
			RefreshCallback callback = new RefreshCallback() {
				@Override
				public void onRefresh(boolean refresh) {
					ItemListAdapter.this.refresh(refresh);
				}
			};
			if(TwitterCommentRenderer.isTwitter(linkType))
				renderer = new TwitterCommentRenderer(callback, inflater, baseUrl, cacheKey);
			else
				renderer = new ItemListRenderer(callback, inflater, baseUrl, cacheKey);
		}
		return renderer;
	}
	
	/* render action */
	public void render(Context context,  JSONObject item) {
		getRenderer().handleAction(context, item);
	}
	
	/*
	 * Map fragment held by the renderer, if any
	 */
	public MapFragment getMapFragment() {
		AbstractListContentRenderer renderer = getRenderer();
		// getRenderer always supplies a renderer here; the result is null when that renderer holds
		// no map.
		return renderer == null ? null : renderer.getMapFragment();
	}
	
	/* 
	 * Notify clients that items has been updated and new content has arrived
	 */
	private void setItems(JSONArray result) {
		
		if (result == null) {
			if (listener != null) {
				// A null result keeps the current items and reports an error instead.
				listener.onError(42001);
			}
		} else {
			// Runs on the handler thread: observers are invalidated first, then the array is
			// replaced, then they are told it changed.
			for (DataSetObserver observer : observers) {
				observer.onInvalidated();
			}
			items = result;
			for (DataSetObserver observer : observers) {
				observer.onChanged();
			}
			if (listener != null) {
				listener.onLoadComplete();
			}
		}
	}
	
	private class LoadThread extends Thread {
		
		private LoadRequest request;
		
		public LoadThread(LoadRequest request) {
			this.request = request;
		}
		
		@Override
		public void run() {
			
			boolean hasCache = false;
			// Example: after the first load, setFilter calls refresh(false), so the thread
			// re-filters the cached list here and skips the network step below; a user
			// refresh(true) skips this and only fetches.
			if (initialLoad || !request.refreshFlag) {
				String cachePath = CacheManager.getJsonPath(AppGlobals.appConfig.getAppKey(), cacheKey);
				JSONObject json = CacheManager.getJson(cachePath);
				JSONArray result = getRenderer().getItemList(cacheKey, json);
				if (result != null) {
					postItems(result);
					hasCache = true;
				}
				// This is set only when the cache yields a list, so being offline without one
				// reports an error.
			}
			FragmentActivity ctx = host.getActivity();
			// With a detached fragment the network step is skipped and initialLoad stays true.
			if (ctx != null && (initialLoad || request.refreshFlag)) {
				if (DataManager.isOnline(ctx))
					fetchItems();
				else if (!hasCache)
					handler.post(new Runnable() {
						public void run() {
							// Only reported when the cache produced nothing, so cached items
							// already posted stand alone offline.
							listener.onError(42002);
						}
					});
				initialLoad = false;
			}
			removeThread(this);
		}
		
		private void fetchItems() {
			
			String linkType = UrlUtils.getLinkType(cacheKey);
			String cacheFilePath = CacheManager.getJsonPath(AppGlobals.appConfig.getAppKey(), cacheKey);
			AbstractListContentRenderer renderer = getRenderer();
			
			try {
				CacheEntry entry = renderer.getItem(cacheKey);
				if (entry == null) {
					postError(42001);
				} else {
					JSONObject json;
					// A 304 reuses the JSON already on disk; otherwise an error code other than -1
					// is posted before the cache file is overwritten, and only a good body is
					// stored and used.
					if (entry.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
						json = CacheManager.getJson(cacheFilePath);
					} else {
						int errorCode = ResponseHelper.getErrorCode(entry);
						if(errorCode != -1) {
							postError(errorCode);
							return;
						}
						CacheManager.putJson(cacheFilePath, entry.body);
						json = entry.body;
					}
					JSONArray items = getRenderer().getItemList(cacheKey, json);
					postItems(items);
				}
			} catch (CacheException e) {
				// Recoverable cache failures map to a different error code than others.
				postError(e.getRecoverable() ? 42003 : 42001);
			}
		}
		
		private void postError(final int errorCode) {
			handler.post(new Runnable() {
				public void run() {
					listener.onError(errorCode);
				}
			});
		}
		
		private void postItems(JSONArray json) {
			
	    	if (json == null) {
	    		postError(42001);
	    		return;
	    	}
	    	// Filtering runs before sorting, so only kept items are measured and sorted.
	    	if (request.tag != null || request.query != null) {
	    		json = filterItems(json);
	    	}
	    	if (request.location != null) {
	    		json = sortByDistance(json);
	    	}
	    	// The app's beacon zones are cleared and rebuilt from the filtered list, one per item
	    	// with a "beacon" object, keyed by its "id"; an item without an id throws, is logged
	    	// and gets no zone.
	    	BeaconManager beaconManager = BeaconsService.beaconManager;
	    	if(beaconManager != null) {
				final String appId = host.getListKey();
				beaconManager.clearApp(appId);
		    	for (int i = 0; i < json.length(); i++) {
		    		try {
			    		JSONObject item = json.getJSONObject(i);
		    			if(item.has("beacon")) {
							String itemId = item.getString("id");
					    	JSONObject beaconObject = item.getJSONObject("beacon");
							ProximityZone zone = new ProximityZone(itemId, beaconObject);
							beaconManager.addAppZone(appId, zone);
		    			}
		    		} catch (JSONException e) { 
						e.printStackTrace();
						com.crash.reporting.ErrorReporter.logException(e);
		    		}
		    	}
	    	}
	    	// Final copy so the posted Runnable can capture it.
	    	final JSONArray items = json;
	    	handler.post(new Runnable() {
	    		public void run() {
	    			setItems(items);
	    		}
	    	});
		}
		
		@SuppressLint("DefaultLocale")
		private JSONArray filterItems(JSONArray items) {
			
			/* keys to ignore for filtering */
	    	List<String> excludeKeys = new ArrayList<String>();
	    	excludeKeys.add("image");
	    	excludeKeys.add("url");
	    	excludeKeys.add("tags");
	    	excludeKeys.add("lat");
	    	excludeKeys.add("lng");
	    	excludeKeys.add("beacon");
	    	
			JSONArray result = new JSONArray();
			for (int i = 0, n = items.length(); i < n; i += 1) {
				try {
					JSONObject item = items.getJSONObject(i);
					// With both a tag and a query set, an item is kept once, when it matches both.
					if (request.tag != null) {
						boolean tagged = false;
						// The tag must equal one of the item's tag strings exactly, with case
						// kept.
						JSONArray tags = item.optJSONArray("tags");
						if (tags != null && tags.length() > 0) {
							for (int j = 0, k = tags.length(); j < k; j += 1) {
								if (tags.getString(j).equals(request.tag)) {
									tagged = true;
									break;
								}
							}
						}
						if (!tagged) {
							continue;
						}
					}
					if (request.query != null) {
						boolean match = false;
						// The query is lowercased and split on single spaces; an item matches when
						// any keyword appears inside any non-excluded value, e.g. "red cafe"
						// matches a title "Red Door". Repeated spaces give an empty keyword, which
						// every value contains.
						String[] queryKeywords = request.query.toLowerCase().split(" ");
						Iterator<?> keys = item.keys();
						while(!match && keys.hasNext() ) {
							String key = (String)keys.next();
                            if ( !excludeKeys.contains(key.toLowerCase()) )
                            {
								String value = item.optString(key).toLowerCase();
								for( String keyword: queryKeywords) {
									if(value.contains(keyword)) {
										match = true;
										break;
									}
								}
                            }
						}
						if (!match) {
							continue;
						}
					}
					result.put(item);
				} catch (JSONException e) { 
					e.printStackTrace();
					com.crash.reporting.ErrorReporter.logException(e);
				}
			}
			return result;
		}
		
		private JSONArray sortByDistance(JSONArray items) {
			
			List<JSONObject> jsonItems = new ArrayList<JSONObject>();
			
			double fromLatitude = request.location.getLatitude();
			double fromLongitude = request.location.getLongitude();
			double toLatitude, toLongitude;
			float[] results = new float[1];
			for (int i = 0, n = items.length(); i < n; i += 1) {
				try {
					JSONObject item = items.getJSONObject(i);
					// Items lacking "lat" or "lng" are left out of the sorted result.
					if (item.has("lat") && item.has("lng")) {
						toLatitude = item.getDouble("lat");
						toLongitude = item.getDouble("lng");
						Location.distanceBetween(fromLatitude, fromLongitude, toLatitude, toLongitude, results);
						float distance = results[0];
						// The item objects are changed in place: a "distance" field is added and
						// the label is prefixed to "txt".
						item.put("distance", distance);
						
						String label = "(";
						
						// Example: 850.5 gives "(850.5m) "; 2345 gives 2345/100 = 23.45, rounded
						// to 23, divided by 10, so "(2.3km) ".
						if(distance < 1000) {
							label += distance + "m)";
						} else {
							label += Math.round((distance / 100)) / 10.0f + "km)";
						}
						label += " ";
						jsonItems.add(item);
						
						// add distance info to title if any
						if(item.has("txt"))
							item.put("txt", label + item.getString("txt"));
					}
				} catch (JSONException e) { 
					e.printStackTrace();
					com.crash.reporting.ErrorReporter.logException(e);
				}
			}
			
			Collections.sort(jsonItems, new Comparator<JSONObject>(){ 
			    public int compare(JSONObject item, JSONObject compare){
			    	// Items at equal distances compare as equal and keep their input order.
			    	return Double.compare(item.optDouble("distance", 0.0), compare.optDouble("distance", 0.0)); 
			    } 
			}); 
			
			JSONArray result = new JSONArray();
			for(JSONObject it:jsonItems) result.put(it);
			return result;
		}
		
		/* overridden for threads.remove in removeThread */
		@Override
		public boolean equals(Object other) {
			boolean result = false;
			try {
				if (other instanceof LoadThread) {
					LoadThread that = (LoadThread)other;
					// Ids are the random ints set in startLoad; a NullPointerException from a
					// missing request counts as not equal.
					result = this.request.requestId == that.request.requestId;
				}
			} catch (NullPointerException e) { 
			}
			return result;
		}

	}
}
