/*
 * A ScrollView that stops scrolling and intercepting for touches whose raw vertical screen
 * position lies inside the visible bounds of an attached map. This lets the map handle drags
 * itself. Both touch overrides share one check, which does nothing until setMapView supplies a
 * map.
 */
package com.evlalor.cashew.forms;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.google.android.gms.maps.MapView;

/**
 * Scroll view for form intro. Limits scrolling if touch is on map.
 *
 */public class FormIntroScrollView extends ScrollView {

    /**
     * While null, every touch counts as outside the map.
     */
    private MapView mapView = null;

    public FormIntroScrollView(Context context) {
        super(context);
    }

    public FormIntroScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FormIntroScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMapView(MapView mapView) {
        this.mapView = mapView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        return isTouchOutsideMap(motionEvent) && super.onTouchEvent(motionEvent);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // Returning false here leaves the gesture to the child map.
        return isTouchOutsideMap(motionEvent) && super.onInterceptTouchEvent(motionEvent);
    }

    private boolean isTouchOutsideMap(MotionEvent motionEvent) {
        if (mapView == null || !mapView.isShown()) {
            return true;
        }

        Rect rect = new Rect();
        boolean globalVisibleRect = mapView.getGlobalVisibleRect(rect);
        float y = motionEvent.getRawY();
        // Only y is tested, and strictly: with top 100 and bottom 400, rawY 250 is inside and
        // returns false, while exactly 100 counts as outside.
        return !globalVisibleRect || !(y > rect.top && y < rect.bottom);
    }
}
