package com.estimote.sdk;

/**
 * Stand-in for the Estimote SDK's Beacon (the SDK is not served): one beacon heard, with its
 * identity and the proximity the host reported it at.
 */
public class Beacon {
    final String proximityUUID;
    final int major;
    final int minor;
    final Utils.Proximity proximity;

    Beacon(String proximityUUID, int major, int minor, Utils.Proximity proximity) {
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
        this.proximity = proximity;
    }

    /** Same beacon (UUID, major, minor), whatever its proximity. */
    boolean isSameBeacon(String uuid, int major, int minor) {
        return proximityUUID.equalsIgnoreCase(uuid) && this.major == major && this.minor == minor;
    }

    @Override
    public String toString() {
        return "Beacon[" + proximityUUID + ", " + major + ", " + minor + ", " + proximity + "]";
    }
}
