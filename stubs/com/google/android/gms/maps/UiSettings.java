package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps v2 user-interface settings of a map (the maps library cannot draw
 * here): they are taken and dropped, as nothing is drawn.
 */
public final class UiSettings {

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
