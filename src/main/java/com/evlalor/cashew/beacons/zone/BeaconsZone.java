/*
 * Holds the beacon filter that every zone subclass fills in (id, uuid, optional major and minor,
 * required proximity) and builds one Estimote Region from it on demand. The nested enum turns
 * Estimote's computed proximity into ordered values and decides whether a current reading
 * satisfies a required one.
 */
package com.evlalor.cashew.beacons.zone;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.Region;
import com.estimote.sdk.Utils;

public abstract class BeaconsZone {
	public String id;
	public String uuid;
	public Integer major;
	public Integer minor;
	public BeaconProximity proximity;

	private Region region;
	/**
	 * The region is built on the first call and cached, so later changes to id, uuid, major or
	 * minor do not reach it.
	 */
	public Region getRegion() {
		if (region == null) {
			region = new Region(id, uuid, major, minor);
		}
		return region;
	}

	public enum BeaconProximity {
		Unknown(0),
		Immediate(1),
		Near(2),
		Far(3);

		private int value;

		BeaconProximity(int value) {
			this.value = value;
		}

		public static BeaconProximity parseInt(int integerType) {
			for(BeaconProximity p : values()) {
				if (p.getValue() == integerType) {
					return p;
				}
			}
			// An unmatched integer gives null.
			return null;
		}

		public static BeaconProximity parseBeacon(Beacon beacon) {
			BeaconProximity rVal = null;
			Utils.Proximity proximityType = Utils.computeProximity(beacon);
			// Any Estimote value outside the four cases leaves the result null.
			switch (proximityType) {
				case UNKNOWN: rVal = Unknown; break;
				case NEAR: rVal = Near; break;
				case FAR: rVal = Far; break;
				case IMMEDIATE: rVal = Immediate; break;
			}
			return rVal;
		}

		public int getValue() {
			return this.value;
		}

		/**
		 * Here this is the current reading and the argument is the required one. Current Near(2)
		 * with required Far(3) gives true. Current Far with required Near gives false. Current
		 * Unknown gives false unless the required value is Unknown. A null or Unknown requirement
		 * gives true.
		 */
		public boolean isNearestOrEqual(BeaconProximity proximity) {
			if (proximity != null) {
				int compared = proximity.getValue();
				if (this.value == compared) {
					return true;
				}
				else if (this.value == 0) {
					return false;
				}
				else if (compared != 0 && this.value >= compared) {
					return false;
				}
			}
			return true;
		}
	}
}
