/*
 * Holds the list of monitored beacon zones and acts as the Estimote monitoring callback, turning
 * region entry and exit into zone notifications. BeaconManager queries and prunes the list by zone
 * id and app id, and persists the whole object with Gson. The context is transient, so it must be
 * set again after loading. The removal methods edit the list in place by index.
 */
package com.evlalor.cashew.beacons.listener;

import android.content.Context;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.Region;
import com.evlalor.cashew.beacons.zone.BeaconsZone;
import com.evlalor.cashew.beacons.zone.MonitoredBeaconZone;
import com.evlalor.cashew.tool.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class BeaconsMonitoringListener implements com.estimote.sdk.BeaconManager.MonitoringListener {
	
	/**
	 * Kept unique by zone id through addMonitoredBeaconZone, in insertion order.
	 */
	private List<MonitoredBeaconZone> monitoredBeaconZones = new ArrayList<>();
	private transient Context applicationContext;
	
	public BeaconsMonitoringListener(Context applicationContext) {
		this.applicationContext = applicationContext;
	}
	
	public void setApplicationContext(Context applicationContext) {
		this.applicationContext = applicationContext;
	}
	
	public void addMonitoredBeaconZone(MonitoredBeaconZone mobileBeacon) {
		if(!containsMonitoredBeaconZone(mobileBeacon))
			this.monitoredBeaconZones.add(mobileBeacon);
	}
	
	/**
	 * Matches by id alone; the other fields of an existing zone are neither compared nor replaced.
	 */
	public boolean containsMonitoredBeaconZone(MonitoredBeaconZone mobileBeaconToFind) {
		for(MonitoredBeaconZone mobileBeacon : this.monitoredBeaconZones) {
			if(mobileBeaconToFind.id.equals(mobileBeacon.id))
				return true;
		}
		return false;
	}
	
	/**
	 * Returns a new list, so callers can mark entries monitored while iterating without changing
	 * this list's structure.
	 */
	public List<MonitoredBeaconZone> getMonitoredBeaconZonesToRegister() {
		List<MonitoredBeaconZone> mobileBeacons = new ArrayList<>();
		for(MonitoredBeaconZone mobileBeacon : this.monitoredBeaconZones)
			if(!mobileBeacon.monitored)
				mobileBeacons.add(mobileBeacon);
		return mobileBeacons;
	}
	
	public List<MonitoredBeaconZone> getMonitoredBeaconZonesByApp(String application) {
		List<MonitoredBeaconZone> mobileBeacons = new ArrayList<>();
		for(MonitoredBeaconZone mobileBeacon : this.monitoredBeaconZones)
			if(mobileBeacon.appId.equals(application))
				mobileBeacons.add(mobileBeacon);
		return mobileBeacons;
	}
	
	public void removeMonitoredBeaconZonesByApp(String application) {
		for(int i = 0; i < this.monitoredBeaconZones.size(); i++) {
			MonitoredBeaconZone mobileBeacon = this.monitoredBeaconZones.get(i);
			if(mobileBeacon.appId.equals(application)) {
				// Decrementing i re-checks the element that shifted into this index; without it,
				// the second of two adjacent matches would stay.
				this.monitoredBeaconZones.remove(i);
				i--;
			}
		}
	}
	
	/**
	 * An empty applications list selects every zone.
	 */
	public List<MonitoredBeaconZone> getMonitoredBeaconZonesByMissingApps(List<String> applications) {
		List<MonitoredBeaconZone> mobileBeacons = new ArrayList<>();
		for(MonitoredBeaconZone mobileBeacon : this.monitoredBeaconZones) {
			boolean hasFound = false;
			for(String app : applications) {
				if(mobileBeacon.appId.equals(app)) {
					hasFound = true;
					break;
				}
			}
			
			if(!hasFound)
				mobileBeacons.add(mobileBeacon);
		}
		return mobileBeacons;
	}
	
	public void removeMonitoredBeaconZonesByApps(List<String> applications) {
		for(int i = 0; i < this.monitoredBeaconZones.size(); i++) {
			MonitoredBeaconZone mobileBeacon = this.monitoredBeaconZones.get(i);
			for(String app : applications) {
				// break stops comparing the removed element against the remaining app ids; i--
				// works as in removeMonitoredBeaconZonesByApp.
				if(mobileBeacon.appId.equals(app)) {
					this.monitoredBeaconZones.remove(i);
					i--;
					break;
				}
			}
		}
	}

	@Override
	public void onEnteredRegion(Region region, List<Beacon> beacons) {
		handleRegionStateChanged(region, beacons, true);
	}

	@Override
	public void onExitedRegion(Region region) {
		handleRegionStateChanged(region, null, false);
	}
	
	/**
	 * Only zones with a non-blank enterMessage whose id equals the region identifier react. Exit
	 * always notifies with state false. Entry notifies once if the zone has no required proximity,
	 * or if any beacon's parsed proximity passes isNearestOrEqual against it; the remaining
	 * beacons are skipped. A null beacon list on entry produces no notification.
	 */
	private void handleRegionStateChanged(Region region, List<Beacon> beacons, boolean state) {
		for(MonitoredBeaconZone mobileBeacon : this.monitoredBeaconZones) {
			if(!AppUtils.isAnyBlank(mobileBeacon.enterMessage) && mobileBeacon.id.equals(region.getIdentifier())) {
				if(!state)
					mobileBeacon.addNotification(applicationContext, state);
				else if(beacons != null)
					for(Beacon beacon : beacons) {
						BeaconsZone.BeaconProximity proximity = BeaconsZone.BeaconProximity.parseBeacon(beacon);
						if(mobileBeacon.proximity == null || proximity.isNearestOrEqual(mobileBeacon.proximity)) {
							mobileBeacon.addNotification(applicationContext, state);
							break;
						}
					}
			}
		}
	}

}
