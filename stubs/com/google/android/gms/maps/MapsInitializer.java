package com.google.android.gms.maps;

import android.content.Context;

/**
 * Stand-in for the Google Maps v2 initializer (the maps library cannot draw here): the stand-in
 * maps need no set-up, so there is nothing to initialize.
 */
public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
