package com.evlalor.cashew.tool.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.maps.LocationSource;

/**
 * Location source over the GPS and network providers. A map activates it with its own listener;
 * lists pass theirs to startUpdates. Fixes are delivered on the main thread, so it can be built
 * on any thread.
 */
@SuppressLint("MissingPermission")
public class LocationHelper implements LocationSource {

	private static final long DEFAULT_MIN_TIME_MS = 5000;
	private static final float DEFAULT_MIN_DISTANCE_M = 10;
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private final LocationManager locationManager;
	private OnLocationChangedListener listener = null;
	private Location lastLocation = null;
	private boolean updating = false;

	private final LocationListener providerListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (isBetter(location, lastLocation)) {
				lastLocation = location;
			}
			if (listener != null) {
				listener.onLocationChanged(location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public LocationHelper(Context context) {
		locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public void activate(OnLocationChangedListener listener) {
		this.listener = listener;
		startUpdates();
	}

	@Override
	public void deactivate() {
		stopUpdates();
		this.listener = null;
	}

	public void startUpdates() {
		startUpdates(listener, DEFAULT_MIN_TIME_MS, DEFAULT_MIN_DISTANCE_M);
	}

	/**
	 * Starts (or restarts) the updates from every available provider, sent to listener.
	 */
	public void startUpdates(OnLocationChangedListener listener, long minTimeMs, float minDistanceM) {
		this.listener = listener;
		stopUpdates();
		if (locationManager == null) {
			return;
		}
		for (String provider : PROVIDERS) {
			try {
				if (locationManager.getAllProviders().contains(provider)) {
					locationManager.requestLocationUpdates(provider, minTimeMs, minDistanceM, providerListener, Looper.getMainLooper());
					updating = true;
				}
			} catch (SecurityException e) {
				// Location permission not granted: this provider stays off.
			}
		}
		Location last = getLastLocation();
		if (last != null && this.listener != null) {
			this.listener.onLocationChanged(last);
		}
	}

	public void stopUpdates() {
		if (updating && locationManager != null) {
			locationManager.removeUpdates(providerListener);
		}
		updating = false;
	}

	public void start() {
		startUpdates();
	}

	public void stop() {
		stopUpdates();
	}

	/**
	 * The best known fix (the newest, or the more accurate of two within two minutes), or null.
	 */
	public Location getLastLocation() {
		Location best = lastLocation;
		if (locationManager != null) {
			for (String provider : PROVIDERS) {
				try {
					Location location = locationManager.getLastKnownLocation(provider);
					if (isBetter(location, best)) {
						best = location;
					}
				} catch (SecurityException | IllegalArgumentException e) {
					// No permission or no such provider
				}
			}
		}
		return best;
	}

	private static boolean isBetter(Location location, Location current) {
		if (location == null) {
			return false;
		}
		if (current == null) {
			return true;
		}
		long delta = location.getTime() - current.getTime();
		if (Math.abs(delta) < 2 * 60 * 1000) {
			return location.getAccuracy() <= current.getAccuracy();
		}
		return delta > 0;
	}
}
