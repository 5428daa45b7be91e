package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * Stand-in for the Google Maps v2 marker (the maps library cannot draw here): a point added to a
 * GoogleMap, with the values of its MarkerOptions. Made by GoogleMap.addMarker.
 */
public final class Marker {

    private final GoogleMap map;
    private final String id;
    private final MarkerOptions options;

    public Marker(GoogleMap map, String id, MarkerOptions options) {
        this.map = map;
        this.id = id;
        this.options = options;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public LatLng getPosition() {
        return options.position;
    }

    /** Host-facing: the image the marker would be drawn with, or null for the default pin. */
    public BitmapDescriptor getIcon() {
        return options.icon;
    }

    /** Shows (or redraws) this marker's info window, which asks the map's info-window adapter. */
    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Marker && ((Marker) o).id.equals(id) && ((Marker) o).map == map;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "Marker{" + id + ", title=" + options.title + ", snippet=" + options.snippet
                + ", position=" + options.position + "}";
    }
}
