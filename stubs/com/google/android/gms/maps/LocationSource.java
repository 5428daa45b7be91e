package com.google.android.gms.maps;

import android.location.Location;

/**
 * Stand-in for the Google Maps v2 location source interface (the maps library cannot draw here):
 * the map asks its source to start and stop delivering locations.
 */
public interface LocationSource {

    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
