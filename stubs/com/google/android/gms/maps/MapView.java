package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Google Maps v2 map view (the maps library cannot draw here): an empty frame
 * that holds one GoogleMap and takes the lifecycle calls its fragment forwards.
 */
public class MapView extends FrameLayout {

    /** Views between onCreate and onDestroy, for the host to find the maps on screen. */
    private static final List<MapView> openViews = new ArrayList<MapView>();

    private GoogleMap map;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
        if (!openViews.contains(this)) {
            openViews.add(this);
        }
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        openViews.remove(this);
        if (map != null) {
            map.setLocationSource(null);
        }
    }

    /** The map shown by this view; the same one on every call. */
    public GoogleMap getMap() {
        if (map == null) {
            map = new GoogleMap();
        }
        return map;
    }

    /** Host-facing: the map views created and not yet destroyed, oldest first. */
    public static List<MapView> getOpenViews() {
        return Collections.unmodifiableList(new ArrayList<MapView>(openViews));
    }
}
