/*
 * Keeps proximity zones grouped by app id and acts as the Estimote ranging callback. Each ranging
 * result updates the current proximity of every zone matching the region, and modal zones in
 * proximity show their modal. Zones with the same id can be registered under several apps, and all
 * of them are updated.
 */
package com.evlalor.cashew.beacons.listener;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.Region;
import com.evlalor.cashew.beacons.zone.BeaconsZone;
import com.evlalor.cashew.beacons.zone.ModalBeaconZone;
import com.evlalor.cashew.beacons.zone.ProximityZone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RegionProximityListener implements com.estimote.sdk.BeaconManager.RangingListener {
	
	private HashMap<String, List<ProximityZone>> zonesByApp = new HashMap<String, List<ProximityZone>>();

	public void addZone(String application, ProximityZone zone) {
		if(!this.zonesByApp.containsKey(application))
			this.zonesByApp.put(application, new ArrayList<ProximityZone>());
		this.zonesByApp.get(application).add(zone);
	}
	
	/**
	 * Returns the stored list itself, or null for an unknown app.
	 */
	public List<ProximityZone> getZones(String application) {
		return this.zonesByApp.get(application);
	}
	
	public List<ProximityZone> findZonesById(String id) {
		List<ProximityZone> ret = new ArrayList<ProximityZone>();
		for(List<ProximityZone> zones : zonesByApp.values())
			for(ProximityZone zone : zones)
				if(zone.id.equals(id))
					ret.add(zone);
		return ret;
	}
	
	public void notifyZones(String application) {
		List<ProximityZone> zones = this.getZones(application);
		if(zones != null)
			for(ProximityZone zone : zones)
				zone.resetProximity();
	}
	
	public void removeZones(String application) {
		this.zonesByApp.remove(application);
	}

	@Override
	public void onBeaconsDiscovered(Region region, List<Beacon> beacons) {
		//fetching the highest proximity for the specified beacon zone
		for(List<ProximityZone> zones : zonesByApp.values())
			for(ProximityZone zone : zones)
				if(zone.id.equals(region.getIdentifier())) {
					// Starts at Unknown and takes each beacon proximity that passes
					// isNearestOrEqual against the value so far. An empty beacon list therefore
					// sets Unknown.
					BeaconsZone.BeaconProximity proximity = BeaconsZone.BeaconProximity.Unknown;
					for(Beacon beacon : beacons) {
						BeaconsZone.BeaconProximity inProximity = BeaconsZone.BeaconProximity.parseBeacon(beacon);
						if(inProximity.isNearestOrEqual(proximity))
							proximity = inProximity;
					}
					
					zone.setCurrentProximity(proximity);
					// showModal is called on every ranging result for which the zone is in
					// proximity.
					if(zone instanceof ModalBeaconZone && zone.isInProximity())
						((ModalBeaconZone)zone).showModal();
				}
	}

}
