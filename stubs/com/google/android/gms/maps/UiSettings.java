package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps v2 user-interface settings of a map (the maps library cannot draw
 * here): it records them.
 */
public final class UiSettings {

    private boolean myLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
