/*
 * Holds a generic list of located points and derives the map's visible LatLngBounds and each
 * point's distance from the user. Bounds come either from an explicit center and span in JSON
 * (center type 3) or from computeBounds. computeBounds includes the points, the user's location,
 * or both, depending on the center type. updateDistances writes the meter distance into each
 * point, where LocatedPoint.formatDistance reads it.
 */
package com.evlalor.cashew.map;

import android.graphics.PointF;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PointCollection<T extends LocatedPoint> {

    private List<T> items = new ArrayList<>();
    /**
     * Stays null until one of the update methods produces bounds. It also stays null when nothing
     * can be included.
     */
    private LatLngBounds bounds = null;

    public PointCollection() {
    }

    public void addItem(T item) {
        items.add(item);
    }

    public List<T> getItems() {
        // Returns the live list, so callers' changes affect later bounds and distances.
        return items;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public void updateBounds(int centerType, Location myLocation) throws JSONException {
        computeBounds(centerType, myLocation);
    }

    public void updateBoundsFromJson(JSONObject data, Location myLocation) throws JSONException {
        // A missing center_type defaults to 2, which means the points, or the user's location if
        // there are no points.
        int centerType = data.optInt("center_type", 2);
        if (centerType == 3) {
            setBoundsFromCenter(data);
        } else {
            computeBounds(centerType, myLocation);
        }
    }

    private void setBoundsFromCenter(JSONObject jsonElement) throws JSONException {
        PointF center = new PointF(
                (float) jsonElement.getDouble("center_lat"),
                (float) jsonElement.getDouble("center_lng")
        );
        PointF delta = new PointF(
                (float) jsonElement.getDouble("span_lat"),
                (float) jsonElement.getDouble("span_lng")
        );

        // The span is applied on each side, so the extent is twice the span. A center of (10, 20)
        // with a span of (1, 2) gives (9, 18) to (11, 22). The values pass through float first.
        LatLng southwest = new LatLng(center.x - delta.x, center.y - delta.y);
        LatLng northeast = new LatLng(center.x + delta.x, center.y + delta.y);
        bounds = new LatLngBounds(southwest, northeast);
    }

    private void computeBounds(int centerType, Location myLocation) throws JSONException {
        boolean hasLocation = false;
        boolean hasTabSpots = false;

        // Type 1 uses only the user's location, type 2 prefers the points, and type 4 uses both.
        // Any other value includes nothing, which sets bounds to null.
        switch (centerType) {
            case 1:
                hasLocation = true;
                hasTabSpots = false;
                break;
            case 2:
                if (items.size() > 0) {
                    hasLocation = false;
                    hasTabSpots = true;
                } else {
                    hasLocation = true;
                    hasTabSpots = false;
                }
                break;
            case 3:
                // explicit center: bounds are left unchanged
                return;
            case 4:
                hasLocation = true;
                hasTabSpots = items.size() > 0;
                break;
        }

        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        boolean mapHasBounds = false;
        if (hasTabSpots) {
            for (T item : items) {
                boundsBuilder.include(new LatLng(item.latitude, item.longitude));
            }
            mapHasBounds = items.size() > 0;
        }
        // A null location adds nothing, so type 1 with no location ends with null bounds.
        if (hasLocation && myLocation != null) {
            boundsBuilder.include(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
            mapHasBounds = true;
        }

        // LatLngBounds.Builder.build throws when nothing was included, so the flag guards it.
        if (mapHasBounds) {
            bounds = boundsBuilder.build();
        } else {
            bounds = null;
        }
    }

    public void updateDistances(Location myLocation) {
        // Without a location, every distance keeps its earlier value, which may still be -1.
        if (myLocation != null) {
            for (T spot : getItems()) {
                float[] results = new float[1];
                Location.distanceBetween(myLocation.getLatitude(), myLocation.getLongitude(), spot.latitude, spot.longitude, results);
                // distanceBetween writes meters into results[0], which is rounded to whole meters.
                spot.distanceMeters = Math.round(results[0]);
            }
        }
    }
}
