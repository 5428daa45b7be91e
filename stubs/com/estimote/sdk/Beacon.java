package com.estimote.sdk;

/**
 * Stand-in for the Estimote SDK's Beacon (the SDK is not served): one advertisement heard, with
 * its identity, the power measured at 1 m and the signal strength received (rssi, dBm).
 */
public class Beacon {
    private final String proximityUUID;
    private final String name;
    private final String macAddress;
    private final int major;
    private final int minor;
    private final int measuredPower;
    private final int rssi;

    public Beacon(String proximityUUID, String name, String macAddress, int major, int minor, int measuredPower, int rssi) {
        this.proximityUUID = proximityUUID;
        this.name = name;
        this.macAddress = macAddress;
        this.major = major;
        this.minor = minor;
        this.measuredPower = measuredPower;
        this.rssi = rssi;
    }

    public String getProximityUUID() {
        return proximityUUID;
    }

    public String getName() {
        return name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getMeasuredPower() {
        return measuredPower;
    }

    public int getRssi() {
        return rssi;
    }

    /** Same beacon (UUID, major, minor), whatever its signal. */
    boolean isSameBeacon(String uuid, int major, int minor) {
        return proximityUUID.equalsIgnoreCase(uuid) && this.major == major && this.minor == minor;
    }

    @Override
    public String toString() {
        return "Beacon[" + proximityUUID + ", " + major + ", " + minor + ", rssi " + rssi + "]";
    }
}
