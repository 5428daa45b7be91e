package com.estimote.sdk;

/**
 * Stand-in for the Estimote SDK's Utils (the SDK is not served): distance and proximity from a
 * beacon's signal, by the log-distance path-loss model.
 */
public class Utils {

    public enum Proximity {
        UNKNOWN, IMMEDIATE, NEAR, FAR
    }

    /** Path-loss exponent of the model (free space). */
    static final double PATH_LOSS_EXPONENT = 2.0;

    private Utils() {
    }

    /** Estimated distance to the beacon in metres, or -1 when there is no signal reading. */
    public static double computeAccuracy(Beacon beacon) {
        if (beacon.getRssi() == 0 || beacon.getMeasuredPower() == 0) {
            return -1.0;
        }
        return Math.pow(10.0, (beacon.getMeasuredPower() - beacon.getRssi()) / (10.0 * PATH_LOSS_EXPONENT));
    }

    public static Proximity computeProximity(Beacon beacon) {
        return proximityFromAccuracy(computeAccuracy(beacon));
    }

    static Proximity proximityFromAccuracy(double accuracy) {
        if (accuracy < 0) {
            return Proximity.UNKNOWN;
        }
        if (accuracy < 0.5) {
            return Proximity.IMMEDIATE;
        }
        if (accuracy <= 3.0) {
            return Proximity.NEAR;
        }
        return Proximity.FAR;
    }
}
