package com.estimote.sdk;

/**
 * Stand-in for the Estimote SDK's Utils (the SDK is not served): a beacon's proximity, as the host
 * reported it.
 */
public class Utils {

    public enum Proximity {
        UNKNOWN, IMMEDIATE, NEAR, FAR
    }

    private Utils() {
    }

    public static Proximity computeProximity(Beacon beacon) {
        return beacon.proximity;
    }
}
