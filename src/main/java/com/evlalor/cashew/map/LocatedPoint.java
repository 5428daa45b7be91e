/*
 * A map point with coordinates and an optional distance that can be formatted as a short label.
 */
package com.evlalor.cashew.map;

import java.text.DecimalFormat;

public class LocatedPoint {
    public double latitude;
    public double longitude;
    /**
     * -1 means no distance has been computed, and formatDistance then returns an empty string.
     */
    public int distanceMeters = -1;

    public LocatedPoint() {}

    public String formatDistance() {
        String result = "";
        if (distanceMeters != -1) {
            if (distanceMeters < 1000) {
                result = "(" + Math.round(distanceMeters) + "m) ";
            } else {
                // For example, 2340 meters becomes "(2.3km) ".
                double km = distanceMeters / 1000.0;
                DecimalFormat decimalFormat = new DecimalFormat("#.#");
                result = "(" + decimalFormat.format(km) + "km) ";
            }
        }
        return result;
    }
}
