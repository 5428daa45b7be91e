/*
 * Parses a beacon zone's filter from JSON and tracks the device's latest proximity to it, starting
 * at Unknown. isInProximity compares that reading with the required proximity through the enum.
 */
package com.evlalor.cashew.beacons.zone;

import org.json.JSONObject;

public class ProximityZone extends BeaconsZone {
	public BeaconProximity currentProximity = BeaconProximity.Unknown;

	public ProximityZone(String id, JSONObject object) {
		this.id = id;
		uuid = object.optString("uuid", null);
		major = object.optInt("major", -1);
		// -1 marks a missing major or minor, which is stored as null.
		if (major == -1) major = null;
		minor = object.optInt("minor", -1);
		if (minor == -1) minor = null;
		proximity = BeaconProximity.parseInt(object.optInt("proximity", 1)); // Immediate by default
	}

	public void resetProximity() {
		currentProximity = BeaconProximity.Unknown;
	}

	public void setCurrentProximity(BeaconProximity proximity) {
		currentProximity = proximity;
	}

	/**
	 * An Unknown reading fails unless the requirement is Unknown or null.
	 */
	public boolean isInProximity() {
		return this.currentProximity.isNearestOrEqual(proximity);
	}
}
