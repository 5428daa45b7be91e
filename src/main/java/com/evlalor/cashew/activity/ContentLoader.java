/*
 * Loads what the app needs before its tabs can be shown, returning -1 on success and a numeric
 * code otherwise instead of throwing. resolveStatus registers the device at most once per process
 * while online and can ask the server for a status. loadResources caches a bundled drawable and
 * stores a raw script on WebViewFragment. loadApp has loadPage obtain and validate the app
 * configuration, then prefetches its images, starts form handling and publishes the result through
 * AppGlobals fields that the rest of the app reads.
 */
package com.evlalor.cashew.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.beacons.BeaconsService;
import com.evlalor.cashew.beacons.zone.MonitoredBeaconZone;
import com.evlalor.cashew.config.AppConfig;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.data.CacheEntry;
import com.evlalor.cashew.data.CacheException;
import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.data.cache.CacheManager;
import com.evlalor.cashew.forms.callstack.CallStack;
import com.evlalor.cashew.forms.callstack.CallStackService;
import com.evlalor.cashew.item.webview.WebViewFragment;
import com.evlalor.cashew.tool.AnalyticsTracker;
import com.evlalor.cashew.tool.DeviceManager;
import com.evlalor.cashew.tool.ResponseHelper;
import com.evlalor.cashew.tool.UiUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentLoader {

	/**
	 * Becomes true only once registerDevice succeeds; while false, each online resolveStatus call
	 * tries registration again.
	 */
	private static boolean initialized = false;

	public static int resolveStatus(Activity activity, boolean verifyResponse) {
		DeviceManager deviceManager = DeviceManager.getInstance(activity);

		// Registration needs a connection, so an offline first call leaves initialized false and a
		// later call retries.
		if (DataManager.isOnline(activity) && !initialized) {
			initialized = deviceManager.registerDevice();
		}

		// Stays -1 when the device is registered and either no verification was asked for or the
		// device is offline.
		int statusCode = -1;
		if (!deviceManager.isRegistered()) {
			statusCode = 42005;
		}
		else if (DataManager.isOnline(activity) && verifyResponse && DataManager.isOnline(activity)) {
			try {
				// Reached only for a registered, online device when the caller asked to verify;
				// ResponseHelper turns the fetched status into a code.
				statusCode = ResponseHelper.getEffectiveErrorCode(DataManager.fetchStatus(AppGlobals.appName));
			}
			catch (CacheException e) {
				if (!deviceManager.isRegistered()) {
					statusCode = e.getRecoverable() == true ? 42003 : 42001;
				}
			}
		}
		return statusCode;
	}

	/**
	 * Caches the default pin drawable and puts the linkify raw resource text into the static
	 * WebViewFragment.injectedScript.
	 */
	public static int loadResources(final Context context) {

		int statusCode = -1;
		try {
			CacheManager.cacheDrawable(context.getResources(), R.drawable.default_pin);
			WebViewFragment.injectedScript = readRawResource(context, R.raw.linkify);
		}
		catch (IOException e) {
			e.printStackTrace();
			com.crash.reporting.ErrorReporter.logException(e);
			// A read failure is logged and returned with the same code loadPage uses for an
			// invalid configuration.
			statusCode = 42001;
		}
		return statusCode;
	}

	// Returns -1 on success, otherwise an error code.
	public static int loadApp(final Context context, final String appName, final boolean localOnly, final boolean forceRefresh) {

		try {
			// A fresh AppConfig is filled by loadPage; the rest runs only when that returns -1.
			AppConfig appConfig = new AppConfig();
			int statusCode = loadPage(context, appName, appConfig, localOnly, forceRefresh);

			if (statusCode == -1) {
				if (localOnly) {
					// With localOnly the config is kept only as cachedAppConfig: no assets are
					// fetched and AppGlobals.appConfig is left as it was.
					AppGlobals.cachedAppConfig = appConfig;
				}
				else {
					statusCode = prefetchAssets(context, appConfig);

					// A prefetch failure returns before forms, tracking or AppGlobals.appConfig
					// are touched.
					if (statusCode != -1) {
						return statusCode;
					}

					if (appConfig.hasForms()) {
						Intent i = new Intent(context, CallStackService.class);
						context.startService(i);
					}

					CallStack callstack = CallStack.getInstance();
					if (callstack != null) {
						callstack.recoverCalls(context, appName, appConfig.getFormIds());
					}

					// A form is reset if flagged for the app, for a null user or for the current
					// user, stopping at the first true check. Each flagged form calls resetForms
					// once.
					for (String key : appConfig.getFormIds()) {

						boolean resetOnLaunch = DataManager.isFormReset(appConfig.getAppKey(), key);
						if (!resetOnLaunch) {
							resetOnLaunch = DataManager.isFormResetForUser(appConfig.getAppKey(), key, null);
						}

						String app = DataManager.getCurrentUserId();
						if (app != null) {
							if (!resetOnLaunch) {
								resetOnLaunch = DataManager.isFormResetForUser(appConfig.getAppKey(), key, app);
							}
						}

						if (resetOnLaunch) {
							DataManager.resetForms();
						}

					}
					// Published only after the prefetch succeeded; view registration and the
					// secondary tracking id both read this config.
					AppGlobals.appConfig = appConfig;
					AppGlobals.appConfig.registerCouchbaseViews(context);
					AnalyticsTracker.setSecondaryTrackingId(appConfig.getAppJson(), context);
				}
			}
			return statusCode;
		}
		catch (CacheException e) {
			// Online, the exception's recoverable flag picks 42003 over 42001; offline, the code
			// depends on whether the context is a CashewActivity.
			if (DataManager.isOnline(context)) {
				return e.getRecoverable() ? 42003 : 42001;
			}
			return context instanceof CashewActivity ? 42005 : 42004;
		}

	}

	/**
	 * Reads the cached config JSON, refreshes it from the server if asked, loads it into appConfig
	 * and rebuilds beacon zones after saving new data; returns -1 on success.
	 */
	public static int loadPage(final Context context, final String appName, final AppConfig appConfig, final boolean localOnly, final boolean forceRefresh) throws CacheException {
		
		JSONObject json = CacheManager.getJson(CacheManager.getAppConfPath(appName));

		// Without a cached copy there is nothing to fall back on, so the load fails unless a
		// refresh is requested while online.
		if ((!forceRefresh || !DataManager.isOnline(context)) && json == null) {
			/* No connection and nothing cached. */
			return (context instanceof CashewActivity ? 42005
					: 42004);
		}

		boolean saveData = false;
		// Refreshes only when asked to; with no cache, the check above already required the device
		// to be online.
		if (forceRefresh && (json == null || DataManager.isOnline(context))) {
			try {
				CacheEntry entry;

				if (localOnly) {
					entry = DataManager.fetchDefaultAppConfig();
				}
				else {
					entry = DataManager.fetchAppConfig(appName, AppGlobals.packageSettings.type == AppGlobals.PackageType.Launcher);
				}

				// 304 Not Modified keeps the cached JSON; with no cache there is nothing usable,
				// so the entry is cleared and 42001 returned.
				if (entry.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
					if (json == null) {
						entry.clear();
						return 42001;
					}
				}
				else {
					int statusCode = ResponseHelper.getErrorCode(entry);
					if (statusCode != -1) {
						return statusCode;
					}
					json = entry.body;
					// A fresh body replaces the cache and sets saveData so beacon zones are
					// rebuilt below.
					CacheManager.putJson(CacheManager.getAppConfPath(appName), json);
					saveData = true;
				}
			}
			catch (CacheException e) {
				// With a cached copy, a failed fetch is ignored and the older config is loaded.
				if (json == null) {
					return 42001;
				}
			}
		}

		appConfig.load(json);

		if (!appConfig.isValid()) {
			/* Invalid configuration. */
			return 42001;
		}

		// Old zones for this app key are removed before the config's zone, if any, is added and
		// all zones are saved.
		if (saveData && BeaconsService.beaconManager != null) {
			BeaconsService.beaconManager.removeZonesByApp(appConfig.getAppKey());

			MonitoredBeaconZone zone = appConfig.getBeaconZone();
			if (zone != null) {
				BeaconsService.beaconManager.addZone(zone);
			}
			BeaconsService.beaconManager.saveZones();
		}
		return -1;
	}

	private static int prefetchAssets(final Context context, final AppConfig appConfig) {
		// Starts as a failure code, so an interrupt, missing tabs or a JSON error all report
		// failure; -1 is set only after every step finishes.
		int statusCode = 42001;

		try {
			String key = appConfig.getAppKey();
			JSONObject json = appConfig.getAppJson();

			String url;
			// Load app resources
			url = json.getString("app_icon");

			// Thread.interrupted clears the interrupt flag, so a pending interrupt stops the
			// prefetch at the next check, before the next download.
			if (Thread.interrupted()) return statusCode;
			cacheImage(key, url);

			String[] tabs = appConfig.getTabNames();
			if (tabs == null) {
				return statusCode;
			}
			for (String tab : tabs) {

				// getJSONObject throws when a tab has no kTableView, failing the whole prefetch,
				// while the optString lookups below return an empty string for a missing key.
				JSONObject tabTableView = appConfig.getTab(tab).getJSONObject("kTableView");
				JSONObject navBar = appConfig.getNavBar(tab);

				url = tabTableView.optString("kTableViewImage");
				if (Thread.interrupted()) return statusCode;
				// The two table view images are cropped after download; the accessory and nav bar
				// images are stored as downloaded.
				cacheResizedImage(key, url);

				url = tabTableView.optString("kTableViewImageLandscape");
				if (Thread.interrupted()) return statusCode;
				cacheResizedImage(key, url);

				url = tabTableView.optString("kTableViewAccessoryImage");
				if (Thread.interrupted()) return statusCode;
				cacheImage(key, url);

				url = navBar.optString("kNavBarImage");
				if (Thread.interrupted()) return statusCode;
				cacheImage(key, url);

				url = navBar.optString("kNavBarImageLandscape");
				if (Thread.interrupted()) return statusCode;
				cacheImage(key, url);

			}

			JSONObject pins = appConfig.getPins();
			if (pins != null) {
				url = pins.getString("url");
				if (Thread.interrupted()) return statusCode;
				cacheImage(key, url);
			}

			// Standalone packages also cache the splash images and record their URLs and the
			// orientation in the default shared preferences.
			if (AppGlobals.packageSettings.type == AppGlobals.PackageType.Standalone) {
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

				url = json.optString("splashScreenPortrait");
				if (Thread.interrupted()) return statusCode;
				cacheImage(key, url);
				editor.putString("splashscreen_portrait", url);

				url = json.optString("splashScreenLandscape");
				if (Thread.interrupted()) return statusCode;
				cacheImage(key, url);
				editor.putString("splashscreen_landscape", url);
				editor.putBoolean("orientation", appConfig.isPortrait());
				editor.apply();
			}

			statusCode = -1;
		}
		catch (JSONException e) {
			e.printStackTrace();
			com.crash.reporting.ErrorReporter.logException(e);
		}
		catch (CacheException e) {
			// Only offline cache failures get the context-dependent code; online ones keep 42001.
			if (!DataManager.isOnline(context)) {
				statusCode = context instanceof CashewActivity ? 42005 : 42004;
			}
		}
		return statusCode;
	}

	/**
	 * Reads the whole raw resource as text in 512-character chunks using the default charset; read
	 * returns -1 at end of stream, which ends the loop.
	 */
	private static String readRawResource(final Context context, final int resource)
			throws IOException {
		InputStream inputStream = context.getResources().openRawResource(resource);
		BufferedReader texts = new BufferedReader(new InputStreamReader(inputStream));
		StringBuilder str = new StringBuilder();

		char[] chars = new char[512];
		int loaded;

		do {
			loaded = texts.read(chars);
			if (loaded > 0) {
				str.append(chars, 0, loaded);
			}
		} while (loaded > 0);

		texts.close();
		return str.toString();
	}

	/**
	 * The cache path comes from the scope plus the URL; non-truthy URLs and files already on disk
	 * are skipped, and the download result is not checked.
	 */
	private static void cacheImage(final String dataScope, final String url) throws CacheException {

		String key = CacheManager.getFilePath(dataScope, url);

		if (!UiUtils.isTruthy(url) || CacheManager.isOnDisk(key)) {
			return;
		}
		DataManager.download(url, key, null, dataScope, false);
	}

	/**
	 * Only a fresh, successful download is cropped with cropNavBar and written back; a file
	 * already on disk is left unchanged.
	 */
	private static void cacheResizedImage(final String key, final String url) throws CacheException {

		String imageUrl = CacheManager.getFilePath(key, url);
		if (!UiUtils.isTruthy(url) || CacheManager.isOnDisk(imageUrl)
				|| DataManager.download(url, imageUrl, null, key, false) != DataManager.DownloadResult.Succeed) {
			return;
		}
		CacheManager.putBitmap(imageUrl, UiUtils.cropNavBar(CacheManager.getBitmap(imageUrl)));
	}
}
