package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for the Google Maps v2 camera move (the maps library cannot draw here): a target point,
 * optionally with a zoom level, or bounds to fit with a padding. Made by CameraUpdateFactory.
 */
public final class CameraUpdate {

    final LatLng target;
    final float zoom;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    @Override
    public String toString() {
        if (bounds != null) {
            return "CameraUpdate{bounds=" + bounds + ", padding=" + padding + "}";
        }
        return "CameraUpdate{target=" + target + (Float.isNaN(zoom) ? "" : ", zoom=" + zoom) + "}";
    }
}
