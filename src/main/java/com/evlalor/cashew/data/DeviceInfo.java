/*
 * Holds device and screen details as public fields, several filled from Build when an instance is
 * created; the static isTablet() reads AppGlobals rather than the instance's isTablet field.
 */
package com.evlalor.cashew.data;

import android.os.Build;

import com.evlalor.cashew.config.AppGlobals;

public class DeviceInfo {
	
	public String appId;
	
	public String osVersion = Build.VERSION.RELEASE;
	
	public String osName = "Android";
	
	public String platform = "Android";
	
	/**
	 * Manufacturer and model joined by one space.
	 */
	public String deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
	
	public String deviceId = null;
	
	public int screenWidth;
	
	public int screenHeight;
	
	public int actionBarHeightPortrait;
	
	public int actionBarHeightLandscape;
	
	public boolean isTablet = false;

	/**
	 * Whether the running device is a tablet, as measured at start.
	 */
	public static boolean isTablet() {
		return AppGlobals.isTablet;
	}
}
