/*
 * Builds one shared DeviceInfo for the app and uses it to register the device and switch tracking
 * on or off through DataManager. The constructor fills the DeviceInfo from AppGlobals, a device
 * Id, and screen and action bar sizes kept in the default SharedPreferences. registerDevice sends
 * that info, and when the response error code is -1 it marks the device as registered both in
 * memory and in the "deviceRegistered" preference. The tracking methods run only after that
 * preference is true and a device Id exists.
 */
package com.evlalor.cashew.tool;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.data.CacheEntry;
import com.evlalor.cashew.data.CacheException;
import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.data.DeviceInfo;
import com.crash.reporting.ErrorReporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.UUID;

public class DeviceManager {
	private DeviceInfo deviceInfo;
	private static DeviceManager instance = null;
	/**
	 * Mirrors the "deviceRegistered" preference at construction; registerDevice sets both
	 * together.
	 */
	private boolean registered;
	private SharedPreferences prefs;
	
	/**
	 * Screen sizes default to 640x960 when never stored, and action bar heights default to -1.
	 */
	private DeviceManager(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		registered = prefs.getBoolean("deviceRegistered", false);
        deviceInfo = new DeviceInfo();
        deviceInfo.appId = AppGlobals.appVersion;
        deviceInfo.deviceId = getDeviceId(context);
        deviceInfo.isTablet = AppGlobals.isTablet;
        deviceInfo.screenWidth = prefs.getInt("screen_width", 640);
        deviceInfo.screenHeight = prefs.getInt("screen_height", 960);
        deviceInfo.actionBarHeightPortrait = prefs.getInt("actionbar_height_portrait", -1);
        deviceInfo.actionBarHeightLandscape = prefs.getInt("actionbar_height_landscape", -1);
	}

	/**
	 * Lazy and unsynchronized: only the first caller's context is used, and later contexts are
	 * ignored.
	 */
	public static DeviceManager getInstance(Context context) {
		if (instance == null)
			instance = new DeviceManager(context);
		return instance;
	}
	
	public static DeviceInfo getDeviceInfo(Context context) {
    	return getInstance(context).deviceInfo;
    }
	
	/**
	 * Return a device Id: the ANDROID_ID when it is usable, otherwise an Id kept in a file on external storage,
	 * generated and saved when the file is missing or empty.
	 * @param context calling Context
	 * @return A device ID
	 */
	@SuppressLint("DefaultLocale")
	public static String getDeviceId(Context context) {
		// The value is lowercased and trimmed before the checks, so the comparisons below see
		// normalized text.
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (deviceId != null)
			deviceId = deviceId.toLowerCase().trim();
		
		// A null or empty value, or the one listed value, falls back to the Id file on external
		// storage.
		if (deviceId == null || deviceId.equals("") || deviceId.equals("9774d56d682e549c")) {
			String idFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ".kw_device_id";
			File idFile = new File(idFilePath);
			try {
				if (idFile.exists()) {
					BufferedReader idReader = new BufferedReader(new FileReader(idFilePath));
					String line = idReader.readLine();
					// An empty file gives readLine() null, so deviceId becomes null and a new Id
					// is generated below.
					deviceId = line != null ? line.trim() : null;
					idReader.close();
				}
				// A fresh UUID is written without a newline, so the next readLine() returns it
				// unchanged.
				if (deviceId == null || deviceId.equals("") || !idFile.exists()) {
					UUID uuid = UUID.randomUUID();
					deviceId = uuid.toString().toLowerCase();
					PrintWriter idWriter = new PrintWriter(idFilePath);
					idWriter.print(deviceId);
					idWriter.flush();
					idWriter.close();
				}
			} catch (IOException e) {
				// Any read or write failure yields a null Id, which makes registerDevice and the
				// tracking methods do nothing.
				deviceId = null;
			}
		}
		
		return deviceId;
	}

	public boolean registerDevice() {
		boolean success = false;
		if (deviceInfo.deviceId != null) {
	        // The problem is only reported; sending still goes ahead with the -1 values.
	        if (deviceInfo.screenWidth == -1 || deviceInfo.screenHeight == -1) {
	            String message = "SendDeviceInfo problem:\n"
	            		+ "ScreenWidth=" + deviceInfo.screenWidth + " / ScreenHeight=" + deviceInfo.screenHeight
	            		+ "\nCashewContext.screenWidth=" + AppGlobals.screenWidth
	            		+ " / CashewContext.screenHeight=" + AppGlobals.screenHeight;
	            Log.w("DeviceHelper", message);
	            ErrorReporter.report(new Exception(message));
	        }
	        try {
		        CacheEntry result = DataManager.sendDeviceInfo(deviceInfo);
	        	int errorCode = ResponseHelper.getEffectiveErrorCode(result);
	        	// An effective error code of -1 counts as success; any other code leaves success
	        	// false and registration unchanged.
	        	if (errorCode == -1) {
	        		// Skips the preference write when the device is already registered.
	        		if (!registered)
	        			prefs.edit().putBoolean("deviceRegistered", true).apply();
	        		registered = true;
	        		success = true;
	        	}
	        } catch (Exception e) {
				e.printStackTrace();
				ErrorReporter.report(e);
			}
		}
		return success;
	}
	
	/**
	 * Send a tracking tag via web service
	 * @param clientScopedTagName
	 * @param value
	 */
	public void sendTrackingEvent(Context context, String clientScopedTagName, boolean value) {
		// Checks the stored preference rather than the field; both agree once registerDevice
		// succeeds.
		if (deviceInfo.deviceId != null && prefs.getBoolean("deviceRegistered", false)) {
			try {
				// Non-standalone packages send the named tag. Standalone packages turn the boolean
				// into an enable or disable call with the GCM registration Id, ignore the result,
				// and swallow CacheException.
				if (AppGlobals.packageSettings.type != AppGlobals.PackageType.Standalone)
					DataManager.sendTracking(clientScopedTagName, value);
				else if (value)
					DataManager.enableTracking(GCMRegistrar.getRegistrationId(context));
				else
					DataManager.disableTracking(GCMRegistrar.getRegistrationId(context));
			} catch (CacheException e) { }
		}
	}
	
	/**
	 * Enable Android tracking via web service
	 */
	public void enableTracking(Context context, String registrationId) {
		if (deviceInfo.deviceId != null && prefs.getBoolean("deviceRegistered", false) && registrationId != null) {
			try {
				CacheEntry result = DataManager.enableTracking(registrationId);
				// GCMRegistrar's server flag is set only on an error code of -1.
				if (ResponseHelper.getEffectiveErrorCode(result) == -1)
					GCMRegistrar.setRegisteredOnServer(context, true);
			} catch (CacheException e) { }
		}
	}
	
	/**
	 * Disable Android tracking via web service
	 */
	public void disableTracking(Context context, String registrationId) {
		if (deviceInfo.deviceId != null && prefs.getBoolean("deviceRegistered", false) && registrationId != null) {
			try {
				CacheEntry result = DataManager.disableTracking(registrationId);
				// On success the server flag is cleared. A CacheException, unlike in
				// enableTracking, is logged and reported.
				if (ResponseHelper.getEffectiveErrorCode(result) == -1)
					GCMRegistrar.setRegisteredOnServer(context, false);
			} catch (CacheException e) {
				e.printStackTrace();
				ErrorReporter.report(e);
			}
		}
	}
	
	public boolean isRegistered() {
		return this.registered;
	}
}
