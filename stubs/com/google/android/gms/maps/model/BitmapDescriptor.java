package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Stand-in for the Google Maps v2 marker image handle (the maps library cannot draw here): it
 * keeps the bitmap it was made from.
 */
public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Host-facing: the image a marker would be drawn with. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
