package com.google.android.gms.maps;

import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Google Maps v2 map of a MapView (the maps library cannot draw here). It draws
 * nothing: it records the markers and map type it is given (camera moves and display settings are
 * taken and dropped), takes the user's location from its location source, and lets the host tap
 * markers and info windows, which calls the app's info-window adapter and click listener as a real
 * map would.
 */
public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private int nextMarkerId = 0;

    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled = false;
    private LocationSource locationSource;
    private Location myLocation;

    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMyLocationChangeListener onMyLocationChangeListener;

    private Marker infoWindowMarker;
    private View infoWindowView;

    /** The listener handed to the location source while it is active. */
    private final LocationSource.OnLocationChangedListener locationListener =
            new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    myLocation = location;
                    if (myLocationEnabled && location != null && onMyLocationChangeListener != null) {
                        onMyLocationChangeListener.onMyLocationChange(location);
                    }
                }
            };

    GoogleMap() {
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public void setIndoorEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Activates the new source (deactivating the old one); its locations become the user's. */
    public void setLocationSource(LocationSource source) {
        if (locationSource != null) {
            locationSource.deactivate();
        }
        locationSource = source;
        myLocation = null;
        if (source != null) {
            source.activate(locationListener);
        }
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** The last location the source gave, while the my-location layer is on; otherwise null. */
    public Location getMyLocation() {
        return myLocationEnabled ? myLocation : null;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    /** The stand-in shows no camera: the move is dropped. */
    public void moveCamera(CameraUpdate update) {
    }

    /** The stand-in shows no camera: the move is dropped. */
    public void animateCamera(CameraUpdate update) {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, "m" + nextMarkerId++, options);
        markers.add(marker);
        return marker;
    }

    /** Removes every marker and closes the open info window. */
    public void clear() {
        markers.clear();
        infoWindowMarker = null;
        infoWindowView = null;
    }

    /**
     * Shows the marker's info window as a real map does: the adapter's getInfoWindow, or when that
     * gives null its getInfoContents, makes the balloon's view. Called by Marker.showInfoWindow and
     * by a tap. Returns the balloon view (null when the map would draw its default balloon), or
     * null for a marker that is no longer on the map.
     */
    public View showInfoWindow(Marker marker) {
        if (!markers.contains(marker)) {
            return null;
        }
        View view = null;
        if (infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoWindow(marker);
            if (view == null) {
                view = infoWindowAdapter.getInfoContents(marker);
            }
        }
        infoWindowMarker = marker;
        infoWindowView = view;
        return view;
    }

    // ---- host-facing: what a user sees and does on the map ----

    /** Host-facing: the markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<Marker>(markers));
    }

    /** Host-facing: a tap on a marker opens its info window; returns the balloon's view. */
    public View tapMarker(Marker marker) {
        return showInfoWindow(marker);
    }

    /**
     * Host-facing: a tap on the open info window, which calls the OnInfoWindowClickListener.
     * Returns false when no info window is open.
     */
    public boolean tapInfoWindow() {
        if (infoWindowMarker == null) {
            return false;
        }
        if (onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(infoWindowMarker);
        }
        return true;
    }

    /** Host-facing: the marker whose info window is open, or null. */
    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    /** Host-facing: the view of the open info window as the adapter last made it, or null. */
    public View getInfoWindowView() {
        return infoWindowView;
    }
}
