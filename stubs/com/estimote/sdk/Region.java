/*
 * Matches beacons by proximity UUID, ignoring case, and by major and minor, where null matches
 * any; equals also compares its strings ignoring case.
 */
package com.estimote.sdk;

/**
 * Stand-in for the Estimote SDK's Region (the SDK is not served): a named set of beacons, by
 * proximity UUID and optional major and minor (null matches any).
 */
public class Region {
    private final String identifier;
    private final String proximityUUID;
    private final Integer major;
    private final Integer minor;

    public Region(String identifier, String proximityUUID, Integer major, Integer minor) {
        this.identifier = identifier;
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
    }

    public String getIdentifier() {
        return identifier;
    }

    /** Whether the beacon belongs to this region. */
    boolean matches(Beacon beacon) {
        return (proximityUUID == null || proximityUUID.equalsIgnoreCase(beacon.proximityUUID))
                && (major == null || major.intValue() == beacon.major)
                && (minor == null || minor.intValue() == beacon.minor);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Region))
            return false;
        Region other = (Region) o;
        return same(identifier, other.identifier) && same(proximityUUID, other.proximityUUID)
                && same(major, other.major) && same(minor, other.minor);
    }

    @Override
    public int hashCode() {
        int h = identifier == null ? 0 : identifier.hashCode();
        h = 31 * h + (proximityUUID == null ? 0 : proximityUUID.toLowerCase().hashCode());
        h = 31 * h + (major == null ? 0 : major.hashCode());
        return 31 * h + (minor == null ? 0 : minor.hashCode());
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof String && b instanceof String)
            return ((String) a).equalsIgnoreCase((String) b);
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        return "Region[" + identifier + ", " + proximityUUID + ", " + major + ", " + minor + "]";
    }
}
