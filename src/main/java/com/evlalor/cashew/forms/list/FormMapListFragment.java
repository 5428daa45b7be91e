/*
 * Shows the instances of one form as pins on a Google map inside a tab, and reloads them from a
 * local data store or from the server. The lifecycle callbacks set up the map and location
 * tracking. Every reload goes through releaseView or loadFormsNear into LoadMarkersTask: on resume
 * when pendingReload is set, on the first location fix, and after filtering or saving a form. The
 * task reads rows off the UI thread and builds MarkerItems; showMarkers then redraws the map and
 * keys each item in markerItems by its marker for the info-window click handler. The first load
 * uses cached rows and then starts a second load that syncs with the server.
 */
package com.evlalor.cashew.forms.list;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evlalor.cablepark.R;
import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.error.CodedException;
import com.evlalor.cashew.forms.FormManager;
import com.evlalor.cashew.forms.callstack.Call;
import com.evlalor.cashew.forms.list.map.MarkerInfoAdapter;
import com.evlalor.cashew.forms.list.map.MarkerItem;
import com.evlalor.cashew.forms.list.store.FormListDataStore;
import com.evlalor.cashew.forms.list.store.ListResult;
import com.evlalor.cashew.item.ItemOpener;
import com.evlalor.cashew.map.PinMarker;
import com.evlalor.cashew.map.PointCollection;
import com.evlalor.cashew.tool.AppUtils;
import com.evlalor.cashew.tool.JsonMapHelper;
import com.evlalor.cashew.tool.ResponseHelper;
import com.evlalor.cashew.tool.UiUtils;
import com.evlalor.cashew.tool.UrlUtils;
import com.evlalor.cashew.tool.location.LocationHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Menu IDs 11 and 12 added here must not clash with 0, 2, 3 and 4 from BaseFormListFragment,
 * because onOptionsItemSelected lets the parent class handle an item first.
 */
public class FormMapListFragment extends BaseFormListFragment {

    private MapView mapView;
    private GoogleMap googleMap;

    /**
     * Stays true until a location fix arrives while online, then is cleared, so the location
     * listener starts at most one load.
     */
    protected boolean autoCenterPending = true;


    /**
     * Keyed by marker.getId() of each added marker; showMarkers clears and refills it, the info-window
     * click reads it, and the menu uses its size. The same map instance is handed to
     * MarkerInfoAdapter, so the adapter sees every refill.
     */
    private HashMap<String, MarkerItem> markerItems;
    /**
     * True only until the first load finishes; showMarkers sets it false, so every later load
     * syncs with the server instead of reading the store.
     */
    private boolean useCachedData = true;
    /**
     * Null means no filtering; replaced by the JSON array returned from the filter screen (request
     * code 20) and passed to both store reads.
     */
    private JSONArray filters = null;

    /**
     * Created lazily on the first background load and reused for every marker icon and anchor.
     */
    private PinMarker markerStyle = null;

    private Handler handler;

    private FormListDataStore dataSource;

    private LocationHelper locationHelper;
    private GoogleMap.OnMyLocationChangeListener locationListener = null;

    private MarkerInfoAdapter markerInfoAdapter = null;


    /**
     * The argument keys are read back in BaseFormListFragment.onCreate, which splits url on "/",
     * so url must have at least five slash-separated parts.
     */
    public static FormMapListFragment newInstance(final String tabKey, String url) {
        FormMapListFragment f = new FormMapListFragment();
        Bundle args = new Bundle();
        args.putString("kwTabKey", tabKey);
        args.putString("kwUrl", url);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built after super.onCreate because formName, formVersion and the parent fields are only
        // filled there from the arguments.
        dataSource = new FormListDataStore(AppGlobals.appConfig.getAppKey(), formName, formVersion, parentInstanceUuid, parentInstanceXPath);

        // Created in onCreate on the UI thread, so runnables posted from the marker click run on
        // that thread.
        handler = new Handler();
        markerItems = new HashMap<String, MarkerItem>();

        locationHelper = new LocationHelper(getActivity());

        // Listener is registered on the map in onCreateView; it reacts only while
        // autoCenterPending is true and the device is online.
        locationListener = new GoogleMap.OnMyLocationChangeListener() {

            @Override
            public void onMyLocationChange(Location location) {

                // Intercept the first location fix in order to center on the user location
                if (autoCenterPending && DataManager.isOnline(getActivity())) {
                    // allow only once
                    autoCenterPending = false;

                    // Load stuff around new center point
                    loadFormsNear(location);
                }
            }
        };
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.form_map, container, false);

        // Init table view
        loadTableView();

        mapView = (MapView) view.findViewById(R.id.mapview);
        // If restoring the map view runs out of memory, an error toast is shown, remove() is
        // called and null is returned, so none of the map setup below runs.
        try {
            mapView.onCreate(savedInstanceState);
        } catch (OutOfMemoryError e) {
            Toast.makeText(inflater.getContext(), R.string.error_generic, Toast.LENGTH_LONG).show();
            remove();
            return null;
        }
        MapsInitializer.initialize(getActivity().getApplicationContext());

        // Receives markerItems itself, so markers added later by showMarkers can be resolved by
        // the adapter.
        markerInfoAdapter = new MarkerInfoAdapter(getActivity(), markerItems, formName, tabKey);

        // Init map view
        googleMap = mapView.getMap();
        googleMap.setLocationSource(locationHelper);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        googleMap.setIndoorEnabled(true);
        googleMap.setMyLocationEnabled(true);
        googleMap.setOnMyLocationChangeListener(locationListener);

        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.setInfoWindowAdapter(markerInfoAdapter);

        // Marker callback
        GoogleMap.OnInfoWindowClickListener markerClickListener = new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(final Marker marker) {
                // Defers the work to the handler so the dialog or form launch happens after the
                // click callback has returned.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        final MarkerItem marker_item = markerItems.get(marker.getId());
                        // If the call is conflicted, display an edition choice between callstack or remote version
                        final String uuid = marker_item.uuid;
                        final Call.CallState callState = marker_item.callState;
                        // A conflicted item lets the user choose: index 0 opens the call-stack
                        // version (true), index 1 the remote version (false), and any other index
                        // does nothing.
                        if (callState != null && callState == Call.CallState.CONFLICTED) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.form_open_choice_title)
                                    .setItems(R.array.form_open_choice, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:
                                            openForm(uuid, true, null);
                                            break;
                                        case 1:
                                            openForm(uuid, false, null);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }).create().show();
                        } else {
                            // Otherwise opens the call-stack version only when a state is known
                            // and is not DONE; a null state or DONE opens the remote version.
                            openForm(uuid, callState != null && callState != Call.CallState.DONE, null);
                        }
                    }

                });
            }
        };

        googleMap.setOnInfoWindowClickListener(markerClickListener);

        // Center to last location or user location
        Location lastLocation = googleMap.getMyLocation();
        if (lastLocation == null) {
            lastLocation = locationHelper.getLastLocation();
        }
        if (lastLocation != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
            googleMap.moveCamera(cameraUpdate);
        }
        // End: Init map view

        fadeOutView();

        return view;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onResume() {
        super.onResume();
        locationHelper.start();

        // The map view and the location helper follow the fragment lifecycle; onPause stops both
        // in reverse.
        mapView.onResume();

        googleMap.setMyLocationEnabled(true);

        // Disable paging for the map view (interferes with map swipe)
        FragmentActivity activity = getActivity();
        // The view pager swipe is disabled while the map is resumed, so horizontal drags move the
        // map instead of switching tabs.
        if (activity != null && activity instanceof CashewActivity) {
            CashewActivity mActivity = (CashewActivity) activity;
            mActivity.getViewPager().setSwipeAllowed(false);
        }

        // pendingReload is set in BaseFormListFragment.onCreate, so the first resume triggers the
        // initial load; clearing it keeps later resumes from reloading.
        if (pendingReload) {
            releaseView();
            pendingReload = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();

        googleMap.setMyLocationEnabled(false);

        locationHelper.stop();

        // Re-enable paging for the map view (interferes with map swipe)
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof CashewActivity) {
            CashewActivity mActivity = (CashewActivity) activity;
            mActivity.getViewPager().setSwipeAllowed(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        System.gc();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The title names the mode the item switches to, for example "satellite" while the map is
        // normal; onOptionsItemSelected swaps it on each toggle.
        MenuItem mapMode;
        if (googleMap != null && googleMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {
            mapMode = menu.add(Menu.NONE, 11, 2, R.string.map_mode_map);
        } else {
            mapMode = menu.add(Menu.NONE, 11, 2, R.string.map_mode_satellite);
        }
        mapMode.setIcon(R.drawable.ic_menu_map);
        MenuItemCompat.setShowAsAction(mapMode, MenuItem.SHOW_AS_ACTION_NEVER);

        // The list item appears only for "mapMultiple" links with more than one marker;
        // showMarkers invalidates the menu after each load, so the item shows up once markers
        // exist.
        if (UrlUtils.getLinkType(url).equals("mapMultiple") && markerItems.size() > 1) {
            MenuItem mapList = menu.add(Menu.NONE, 12, 3, R.string.map_list);
            mapList.setIcon(R.drawable.ic_menu_list);
            MenuItemCompat.setShowAsAction(mapList, MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The parent handles items 0, 2 and home first; only unhandled items reach the
        // map-specific IDs.
        if (super.onOptionsItemSelected(item)) {
            return true;
        } else {
            switch (item.getItemId()) {
                case 11:
                    if (googleMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        item.setTitle(R.string.map_mode_satellite);
                    } else {
                        googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        item.setTitle(R.string.map_mode_map);
                    }
                    return true;
                case 12:
                    // Call the list By the tabKey and url
                    ItemOpener.openItemInTab(getActivity(), tabKey, url, "details", false);
                    return true;
                default:
                    return false;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reload the markers after filtering or after a form was saved
        if (requestCode == 20 && resultCode == Activity.RESULT_OK) {
            try {
                filters = new JSONArray(data.getStringExtra("filters"));
                releaseView();
            } catch (JSONException e) {
                e.printStackTrace();
                com.crash.reporting.ErrorReporter.logException(e);
            }
        } else if (requestCode == 21 && resultCode == Activity.RESULT_OK) {
            releaseView();
        }
    }

    public void releaseView() {
        Location location = null;
        // The user location is used as the centre only when googleMap.isMyLocationEnabled() is true; otherwise a
        // null centre is passed on.
        if (googleMap.isMyLocationEnabled()) {
            // Center to user loc
            location = googleMap.getMyLocation();
        }
        loadFormsNear(location);
    }

    public void loadFormsNear(Location location) {
        // The possibly null location is wrapped as the single varargs element; doInBackground
        // treats null as having no centre.
        AppUtils.executeTask(new LoadMarkersTask(getActivity()), new Location[]{location});
    }

    @Override
    protected void onVisibilityChanged(boolean isVisibleToUser) {/* NOT used */}

    @SuppressLint("DefaultLocale")
    private class LoadMarkersTask extends AsyncTask<Location, Boolean, PointCollection<MarkerItem>> {

        /**
         * Set true only when this run's rows came from the local store; showMarkers reads it to
         * schedule the follow-up server load.
         */
        private boolean usedCache;

        private final Context context;

        /**
         * -1 means no error; any other code is turned into a toast message by showMarkers.
         */
        private int errorCode = -1;

        public LoadMarkersTask(Context context) {
            this.context = context;
        }

        @Override
        protected PointCollection<MarkerItem> doInBackground(Location... params) {

            PointCollection<MarkerItem> points = null;
            Location center = null;

            if (params.length > 0) {
                center = params[0];
            }

            usedCache = false;

            try {

                // Load marker style
                if (markerStyle == null) {
                    markerStyle = new PinMarker();
                }

                // Load or sync items
                FormListDataStore mDS = dataSource;
                mDS.ensureLoaded(context);

                // Retrieve the cols headers
                FormListConfig formListConfig = mDS.getFormListConfig();
                markerInfoAdapter.setListInfo(mDS.getFormListConfig());

                ListResult result = null;
                // The store is read only on the first load; a null result counts as a cache miss
                // and falls through to the sync below.
                if (useCachedData) {
                    result = mDS.getInstances(context, filters);
                    if (result != null) {
                        usedCache = true;
                    }
                }

                // With no cached result, the task syncs only when online; offline it records 42004
                // and returns null, so the old markers stay and an error toast is shown.
                if (result == null) {
                    if (DataManager.isOnline(context)) {
                        result = mDS.syncInstances(context, filters);
                        // Unchanged on the server may still be newer than the pins: another screen
                        // (the list) may have fetched and stored the instances first.
                        if (result == null) {
                            result = mDS.getInstances(context, filters);
                        }
                    } else {
                        this.errorCode = 42004;
                    }
                }

                if (result == null) {
                    return null;
                } else {
                    points = new PointCollection<MarkerItem>();
                    double itemLat;
                    double itemLng;
                    for (Map<String, Object> row : result.filteredInstances) {
                        // Integer.MIN_VALUE is the default for a missing coordinate; a row is
                        // skipped if either latitude or longitude still equals it.
                        itemLat = JsonMapHelper.getDoubleOrDefault("lat", row, Integer.MIN_VALUE);
                        itemLng = JsonMapHelper.getDoubleOrDefault("lng", row, Integer.MIN_VALUE);

                        // Rows without coordinates are not shown on the map
                        if (itemLat != Integer.MIN_VALUE && itemLng != Integer.MIN_VALUE) {

                            Date modifiedDate = AppUtils.parseUtcIso((String) row.get("modified_date"));
                            MarkerItem item = new MarkerItem();
                            item.uuid = (String) row.get("uuid");
                            item.userName = (String) row.get("user_name");
                            item.timestamp = AppUtils.formatRelativeTime(context, modifiedDate);
                            // A field id of -1 means that column is not configured, so the
                            // matching item text stays unset.
                            if (formListConfig.listField1Id != -1) {
                                item.firstField = FormManager.getDisplayValue(row, formListConfig.listField1Id);
                            }
                            if (formListConfig.listField2Id != -1) {
                                item.secondField = FormManager.getDisplayValue(row, formListConfig.listField2Id);
                            }
                            if (formListConfig.listField3Id != -1) {
                                item.thirdField = FormManager.getDisplayValue(row, formListConfig.listField3Id);
                            }
                            if (formListConfig.listPictureFieldId != -1) {
                                // Only the first value is used; its label is the file name that
                                // matches that value in the same field.
                                List<String> values = FormManager.getFieldValues(row, formListConfig.listPictureFieldId);
                                if (values.size() > 0) {
                                    item.pictureUuid = values.get(0);
                                    item.pictureFileName = FormManager.findFilenameByValue(row, formListConfig.listPictureFieldId, item.pictureUuid);
                                }
                            }
                            item.latitude = itemLat;
                            item.longitude = itemLng;
                            // sync_state is optional; without it callState stays null, which the
                            // click handler treats as the remote version.
                            Integer syncState = null;
                            if (row.containsKey("sync_state")) {
                                syncState = (Integer) row.get("sync_state");
                            }
                            if (syncState != null) {
                                item.callState = Call.CallState.parseInt(syncState);
                            }
                            points.addItem(item);
                        }
                    }
                    // Distances and bounds are computed once, after all items are added, relative
                    // to the possibly null centre.
                    points.updateDistances(center);
                    points.updateBounds(2, center);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                com.crash.reporting.ErrorReporter.logException(e);
                this.errorCode = 42001;
                points = null;
            } catch (CodedException e) {
                this.errorCode = e.getCode();
                points = null;
            }

            return points;
        }

        @Override
        protected void onPostExecute(PointCollection<MarkerItem> points) {
            showMarkers(points);
        }

        protected void showMarkers(PointCollection<MarkerItem> points) {
            // Cleared whatever the outcome, so even a failed first load makes every later load
            // sync with the server.
            useCachedData = false;
            // With null points or no map nothing is redrawn; a toast appears only if an error code
            // was set. A null sync result while online leaves errorCode at -1 and shows nothing.
            if (points == null || googleMap == null) {
                FragmentActivity activity = getActivity();
                if (errorCode != -1 && activity != null) {
                    Toast.makeText(activity, ResponseHelper.getErrorMessage(activity, errorCode), Toast.LENGTH_LONG).show();
                }
            } else {

                googleMap.clear();
                // Cleared before re-adding, so it holds only the keys of markers added in this
                // pass.
                markerItems.clear();
                MarkerOptions markerOptions;
                for (MarkerItem item : points.getItems()) {

                    markerOptions = new MarkerOptions();
                    markerOptions.position(new LatLng(item.latitude, item.longitude));
                    markerOptions.title(item.userName);
                    markerOptions.snippet(item.firstField);
                    markerOptions.draggable(false);
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(markerStyle.icon));
                    markerOptions.anchor(markerStyle.anchorX, markerStyle.anchorY);
                    markerOptions.infoWindowAnchor(markerStyle.anchorX, 0.0f);

                    Marker marker = googleMap.addMarker(markerOptions);
                    markerItems.put(marker.getId(), item);

                }

                LatLngBounds bounds = points.getBounds();
                if (bounds != null) {
                    CameraUpdate cameraUpdate;
                    // When bounds.northeast equals bounds.southwest, newLatLngBounds is not used; the camera
                    // centres on bounds.northeast at zoom 14 instead of fitting with 20 dp padding.
                    if (!bounds.northeast.equals(bounds.southwest)) {
                        cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, UiUtils.dpToPx(20));
                    } else {
                        cameraUpdate = CameraUpdateFactory.newLatLngZoom(bounds.northeast, 14.0f);
                    }
                    googleMap.animateCamera(cameraUpdate);
                    Log.d("FormMapListFragment","bounds:" + points.getBounds().toString());
                }

                // Cached data was shown, now refresh it from the server
                if (usedCache && getActivity() != null && DataManager.isOnline(getActivity())) {
                    releaseView();
                }
            }

            // Refresh the options menu
            if (getActivity() != null) {
                getActivity().supportInvalidateOptionsMenu();
            }
        }
    }
}
