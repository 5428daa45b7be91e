/*
 * Wraps the Estimote SDK beacon manager to track two kinds of zones. Monitored zones live in a
 * BeaconsMonitoringListener, which the SDK calls on region entry and exit. Per-app proximity zones
 * live in a RegionProximityListener, which the SDK calls with ranging results. The constructor
 * loads the persisted monitored zones, and startMonitoring connects to the SDK service; after
 * connection the add and remove methods also start or stop SDK monitoring and ranging at once.
 * saveZones writes the monitored zones back to the Couchbase document that loadZones reads, and
 * the mutating methods share one lock.
 */
package com.evlalor.cashew.beacons;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.crash.reporting.ErrorReporter;
import com.couchbase.lite.CouchbaseLiteException;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.evlalor.cashew.beacons.listener.BeaconsMonitoringListener;
import com.evlalor.cashew.beacons.listener.RegionProximityListener;
import com.evlalor.cashew.beacons.zone.MonitoredBeaconZone;
import com.evlalor.cashew.beacons.zone.ProximityZone;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.data.cache.CouchbaseManager;
import com.evlalor.cashew.data.cache.DocumentKeys;
import com.evlalor.cashew.tool.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class BeaconManager {
	
	private com.estimote.sdk.BeaconManager estimoteManager;
	private BeaconsMonitoringListener monitoringListener;
	private RegionProximityListener registry;
	
	/**
	 * Guards the listener lists and the SDK start/stop calls in the add, remove and current-app
	 * methods. Java monitors are reentrant, so clearApp can call removeAppZones while already
	 * holding it.
	 */
	private Object lock = new Object();
	/**
	 * Set only in the service-ready callback. Until then, zone changes only update the listeners,
	 * and the callback picks them up when the connection completes.
	 */
	private boolean monitoring = false;
	/**
	 * The app whose proximity zones are ranged when the service connects; null or blank means
	 * none.
	 */
	private String currentApp = null;

	public BeaconManager(Context applicationContext) {
		estimoteManager = new com.estimote.sdk.BeaconManager(applicationContext);
		
		// Must run before setMonitoringListener, because loadZones is what assigns
		// monitoringListener. It always leaves it non-null, falling back to a new empty listener
		// on any failure.
		loadZones(applicationContext.getApplicationContext());
		estimoteManager.setMonitoringListener(monitoringListener);
		
		registry = new RegionProximityListener();
		estimoteManager.setRangingListener(registry);
		
		com.estimote.sdk.utils.L.enableDebugLogging(AppGlobals.packageSettings.isDebug);
	}
	
	public boolean isReady() {
		return estimoteManager.hasBluetooth();
	}

	public void startMonitoring() {
		// Runs asynchronously; the SDK calls onServiceReady once its service is bound.
		estimoteManager.connect(new com.estimote.sdk.BeaconManager.ServiceReadyCallback() {
			@Override
			public void onServiceReady() {
				monitoring = true;
				// Only zones not yet marked monitored are registered. Each is marked after a
				// successful start, so a later reconnect skips it; a zone whose start throws stays
				// unmarked.
				List<MonitoredBeaconZone> mobileBeacons = monitoringListener.getMonitoredBeaconZonesToRegister();
				for(MonitoredBeaconZone mobileBeacon : mobileBeacons) {
					try {
						estimoteManager.startMonitoring(mobileBeacon.getRegion());
						mobileBeacon.monitored = true;
					} catch (RemoteException e) {
						e.printStackTrace();
						ErrorReporter.logException(e);
					}
				}
				
				// Starts ranging the current app's zones if an app was set before the connection
				// completed.
				if(!AppUtils.isAnyBlank(currentApp)) {
					List<ProximityZone> zones = registry.getZones(currentApp);
					if(zones != null) {
						for(ProximityZone zone : zones) {
							try {
								estimoteManager.startRanging(zone.getRegion());
							} catch (RemoteException e) {
								e.printStackTrace();
								ErrorReporter.logException(e);
							}
						}
					}
				}
			}
		});
	}
	
	public void addZone(MonitoredBeaconZone mobileBeacon) {
		synchronized(lock) {
			// Zones lacking an enter or exit message are dropped without notice. The listener
			// ignores a zone whose id is already present, but SDK monitoring is still started for
			// the passed region when connected.
			if(mobileBeacon != null && !AppUtils.isAnyBlank(mobileBeacon.enterMessage) && !AppUtils.isAnyBlank(mobileBeacon.exitMessage)) {
				monitoringListener.addMonitoredBeaconZone(mobileBeacon);
				if(monitoring)
					try {
						estimoteManager.startMonitoring(mobileBeacon.getRegion());
					} catch (RemoteException e) {
						e.printStackTrace();
						ErrorReporter.logException(e);
					}
			}
		}
	}
	
	public void removeZonesByApp(String application) {
		synchronized(lock) {
			// Collected before the listener list is pruned, because the regions are still needed
			// to stop SDK monitoring.
			List<MonitoredBeaconZone> appZones = monitoringListener.getMonitoredBeaconZonesByApp(application);
			if(monitoring) {
				for(MonitoredBeaconZone zone : appZones) {
					try {
						estimoteManager.stopMonitoring(zone.getRegion());
					} catch(RemoteException e) {
						e.printStackTrace();
						ErrorReporter.logException(e);
					}
				}
			}
			monitoringListener.removeMonitoredBeaconZonesByApp(application);
		}
	}
	
	public void removeZonesByApps(List<String> applications) {
		synchronized(lock) {
			// Selects the inverse: zones whose app id is not in applications, so an empty list
			// selects every zone. Example: with zones for apps A and B and applications = [A],
			// only B's zones are stopped and removed.
			List<MonitoredBeaconZone> removedAppZones = monitoringListener.getMonitoredBeaconZonesByMissingApps(applications);
			List<String> removedApplications = new ArrayList<>();
			for(MonitoredBeaconZone app : removedAppZones) {
				if(monitoring)
					try {
						estimoteManager.stopMonitoring(app.getRegion());
					} catch(RemoteException e) {
						e.printStackTrace();
						ErrorReporter.logException(e);
					}
				// All these ids are absent from applications, so removing by them removes exactly
				// the zones found above.
				removedApplications.add(app.appId);
			}
			monitoringListener.removeMonitoredBeaconZonesByApps(removedApplications);
		}
	}
	
	private synchronized void loadZones(Context applicationContext) {
		try {
			// Reads the stored document as a map, turns it into JSON with Jackson and parses that
			// JSON with Gson into a listener. A missing document, blank JSON, null result or
			// parse/IO error falls through to the new empty listener at the end.
			Map<String, Object> obj = CouchbaseManager.open(applicationContext).getDocument(DocumentKeys.monitoredBeaconsKey());
			if(obj != null) {
				ObjectMapper mapper = new ObjectMapper();
				String json = mapper.writeValueAsString(obj);
				if(json != null && !json.trim().equals("")) {
					try {
						BeaconsMonitoringListener loadedListener = new GsonBuilder().create().fromJson(json, BeaconsMonitoringListener.class);
						if(loadedListener != null) {
							// The context field is transient, so a deserialized listener has none
							// until it is set here, and notifications need it.
							loadedListener.setApplicationContext(applicationContext);
							monitoringListener = loadedListener;
							return;
						}
						
						ErrorReporter.logException(new Exception("Error while deserializing monitored beacon zones, json: " + json));
					} catch(JsonSyntaxException e) {
						e.printStackTrace();
						
						ErrorReporter.log(Log.WARN, "KawetBeaconManager", "Error while deserializing monitored beacon zones, json: " + json);
						ErrorReporter.logException(e);
					}
				}
				else
					ErrorReporter.logException(new Exception("Error while deserializing monitored beacon zones, json: " + json));
			}
		} catch(CouchbaseLiteException | IOException ex) {
			ex.printStackTrace();
			ErrorReporter.logException(ex);
			ErrorReporter.log(Log.WARN, "KawetBeaconManager", "Error while deserializing monitored beacon zones");
		}
		
		monitoringListener = new BeaconsMonitoringListener(applicationContext);
	}
	
	public synchronized void saveZones() {
		// Gson skips the transient context, and serializeNulls writes null fields as explicit
		// keys. Jackson then re-reads the JSON into a map, because the Couchbase document call
		// takes a map.
		String json = new GsonBuilder().serializeNulls().create().toJson(monitoringListener);
		if(json != null && !json.trim().equals(""))
			try {
				ObjectMapper mapper = new ObjectMapper();
				Map<String, Object> obj = mapper.readValue(json, new TypeReference<HashMap<String, Object>>() {});
				CouchbaseManager.getInstance().saveDocument(DocumentKeys.monitoredBeaconsKey(), obj);
			} catch (CouchbaseLiteException | IOException e) {
				e.printStackTrace();
				ErrorReporter.logException(e);
				ErrorReporter.logException(new Exception(String.format("failed to serialize monitored beacon zones, json: %s", json)));
			}
		else
			ErrorReporter.logException(new Exception(String.format("failed to serialize monitored beacon zones, json: %s", json)));
	}
	
	/**
	 * Registers the zone under the app and ranges it at once if connected, whether or not that app
	 * is current.
	 */
	public void addAppZone(String application, ProximityZone zone) {
		synchronized(lock) {
			registry.addZone(application, zone);
			if(monitoring)
				try {
					estimoteManager.startRanging(zone.getRegion());
				} catch (RemoteException e) {
					e.printStackTrace();
					ErrorReporter.logException(e);
				}
		}
	}
	
	/**
	 * Stops ranging the app's zones and resets their proximity but leaves them registered, so
	 * setCurrentApp can range them again. clearApp also drops them.
	 */
	public void removeAppZones(String application) {
		synchronized(lock) {
			List<ProximityZone> zones = registry.getZones(application);
			if(monitoring && zones != null) {
				for(ProximityZone zone : zones)
					try {
						estimoteManager.stopRanging(zone.getRegion());
					} catch (RemoteException e) {
						e.printStackTrace();
						ErrorReporter.logException(e);
					}
			}
			
			registry.notifyZones(application);
		}
	}
	
	/**
	 * Zones of a previously current app keep ranging; only removeAppZones or clearApp stop them.
	 */
	public void setCurrentApp(String application) {
		synchronized(lock) {
			currentApp = application;
			
			List<ProximityZone> zones = registry.getZones(application);
			if(monitoring && zones != null) {
				for(ProximityZone zone : zones)
					try {
						estimoteManager.startRanging(zone.getRegion());
					} catch (RemoteException e) {
						e.printStackTrace();
						ErrorReporter.logException(e);
					}
			}
		}
	}
	
	public void clearApp(String application) {
		synchronized(lock) {
			removeAppZones(application);
			registry.removeZones(application);
		}
	}
	
	/**
	 * Searches the zones of every app for this id and returns true if any one is in proximity.
	 * Runs without taking the lock.
	 */
	public boolean hasActiveZone(String zoneId) {
		List<ProximityZone> zones = registry.findZonesById(zoneId);
		for(ProximityZone zone : zones)
			if(zone.isInProximity())
				return true;
		
		return false;
	}

}
