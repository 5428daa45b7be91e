/*
 * Handles the app's sync broadcast by starting a background dump for the given app id, unless a
 * dump task is already running, today's run is already recorded for that app, or there is no
 * connectivity.
 */
package com.evlalor.cashew.data.dump;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.evlalor.cashew.InitActivity;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.data.DataManager;

public class SyncReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Initializes the app first if the global flag shows setup has not run yet.
		ensureInitialized(context);
		Log.d("SyncReceiver", "onReceive");
		
		if (intent.getAction().equals(context.getPackageName() + ".SYNC")) {

			Bundle extra = intent.getExtras();
			String app_id = extra.getString("app_id");

			if (DumpAsyncTask.running) {
				Log.d("SyncReceiver", "Cancel sync for app " + app_id + ": sync already running");
				return;
			}

			if (SyncAlarms.wasRunToday(context, app_id, DataManager.todayString())) {
				Log.d("SyncReceiver", "sync already done today for app " + app_id);
				return;
			}
 
			if (DataManager.hasConnectivity(context)) {
				Log.d("SyncReceiver", "sync started in background for app " + app_id);
				SyncJob job = new SyncJob(context, null, app_id);
				new DumpAsyncTask(job).start();
				// The day is recorded once the task starts, not when it ends, so a failed run is
				// not repeated that day.
				SyncAlarms.markRunToday(context, app_id, DataManager.todayString());
			}
			else {
				Log.d("SyncReceiver", "sync cancelled for app " + app_id + ": no connectivity");
			}

		}
	}

	private void ensureInitialized(Context context) {
		if (!AppGlobals.initialized)
			InitActivity.initialize(context);
	}

}
