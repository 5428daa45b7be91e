/*
 * Android service that owns the BeaconManager, exposed through a static field, on devices at API
 * level 18 (JELLY_BEAN_MR2) or above. onCreate initializes the app globals when needed, builds the
 * manager and starts monitoring. onStartCommand keeps the service sticky only when the manager
 * exists and reports Bluetooth; otherwise it clears the field and stops itself.
 */
package com.evlalor.cashew.beacons;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.evlalor.cashew.InitActivity;
import com.evlalor.cashew.config.AppGlobals;

public class BeaconsService extends Service {
	
	private static final String LOG = "BeaconsService";
	
	public static BeaconManager beaconManager;
	
	/**
	 * Below API 18 nothing is started. If the service still ran, onCreate would leave
	 * beaconManager null and onStartCommand would stop it.
	 */
	public static void start(Context context) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			ComponentName compname = context.startService(new Intent(context.getApplicationContext(), BeaconsService.class));
			Log.d(LOG, "context.startService() returned " + (compname == null ? "null" : compname.toShortString()));
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Not bindable; code reaches the manager through the static field.
		return null;
	}

	@Override
	public void onCreate() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			Context app = this.getApplicationContext();
			if(!AppGlobals.initialized) InitActivity.initialize(app);
			beaconManager = new BeaconManager(app);
			beaconManager.startMonitoring();
			Log.d(LOG, "KawetBeaconManager started");
		}
		else
			Log.d(LOG, "KawetBeaconManager not started, device is not compatible");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(beaconManager != null && beaconManager.isReady()) {
			Log.d(LOG, "service started normally");
			return START_STICKY;
		}
		else {
			Log.d(LOG, "stopping service, KawetBeaconManager not started or device not compatible");
			beaconManager = null;
			this.stopSelf();
			return START_NOT_STICKY;
		}
	}

	@Override
	public void onDestroy() {
		beaconManager = null;
		super.onDestroy();
		Log.d(LOG, "service destroyed");
	}

}
