package com.evlalor.cashew.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.data.cache.CacheManager;
import com.evlalor.cashew.launcher.apps.AppInfo;
import com.evlalor.cashew.tool.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppCatalog {
	
	/**
	 * Cache orchestrating class for all things to do with apps
	 */
	public AppCatalog() {}
	
	
	/**
	 * The user catalogue is searched before the preloaded one, so a user app wins on a duplicate
	 * id.
	 */
	public static AppInfo findApp(String appId) {
		JSONObject json;
		JSONArray apps;
		int i;
		
		try {
			// Fetch the app catalogue
			if ((json = CacheManager.getJson(CacheManager.getUserAppsPath())) != null) {
				// Both catalogues must be shaped resultSet.apps; a missing key jumps to the catch
				// and returns null.
				apps = json.getJSONObject("resultSet").getJSONArray("apps");
				
				for (i = 0; i < apps.length(); i++) {
					json = apps.getJSONObject(i);
					
					if (json.getString("app_id").equals(appId)) {

						return new AppInfo(json);
						
					}
				}
			}

			// Also check the 'preloaded' catalogue
			if ((json = CacheManager.getJson(CacheManager.getDemoAppsPath())) != null) {
				apps = json.getJSONObject("resultSet").getJSONArray("apps");
				
				for (i = 0; i < apps.length(); i++) {
					json = apps.getJSONObject(i);
					
					if (json.getString("app_id").equals(appId)) {

						return new AppInfo(json);
						
					}
				}
			}
			
			
		} catch (JSONException e) {
			e.printStackTrace();
			// Any JSON error ends the whole search, even if the other catalogue still holds the
			// app.
			com.crash.reporting.ErrorReporter.logException(e);
		}
		
		return null;
	}
	


    /**
     * Only the user catalogue is read; preloaded apps are never listed as offline.
     */
    public static List<String> getOfflineAppIds() {
        List<String> offlineApps = new ArrayList<String>();
        int i;
        JSONObject json;
        JSONArray apps;
		
		
		try {
			// Fetch the app catalogue
			if ((json = CacheManager.getJson(CacheManager.getUserAppsPath())) != null) {
				apps = json.getJSONObject("resultSet").getJSONArray("apps");
				
				for (i = 0; i < apps.length(); i++) {
					json = apps.getJSONObject(i);
					
					// Apps with no offline flag count as not offline.
					if (json.optBoolean("offline", false)) {
                        offlineApps.add(json.getString("app_id"));
                    }
				}
			}
			
			
		} catch (JSONException e) {
			e.printStackTrace();
			com.crash.reporting.ErrorReporter.logException(e);
		}
		
		return offlineApps;
    }
	/**
	 * Finds an app in the app catalogue with the matching id and returns either
	 * the title of the app or the default app name
	 */
	public static String getAppName(Context context, String appId) {
		// Falls back to the resource name for the main app, an unknown id, or an empty title.
		String name = context.getResources().getString(R.string.app_name);
		AppInfo appInfo;
		
		// appId must not be null.
		if (!appId.equals(AppGlobals.packageSettings.appId)) {
			
			// Only search for an app if the app id wasn't the main app.
			if ((appInfo = findApp(appId)) != null) {
				// Found a matching app, return its title
				if (!appInfo.title.equals("")) {
					name = appInfo.title;
				}
			}
		}

		return name;
	}
 
	/**
	 * Finds an app in the app catalogue with the matching id and returns either
	 * the icon of the app or the default app icon
	 */
    public static Bitmap getAppIcon(Context context, String appId) {
		Bitmap icon;
		AppInfo appInfo;
		
		// Default icon for the main app
		if (appId.equals(AppGlobals.packageSettings.appId)) {
			return ((BitmapDrawable)context.getResources().getDrawable(com.evlalor.cablepark.R.drawable.app_icon)).getBitmap();
		}

		// Only search for an app if the app id wasn't the main app.
		if ((appInfo = findApp(appId)) != null) {
			
			if (UiUtils.isTruthy(appInfo.icon)) {
				// Found a matching app, return its icon
				icon = CacheManager.getBitmap(CacheManager.getFilePath(
                        Integer.toString(appInfo.appId),
                        appInfo.icon));
                // A missing or undecodable cached bitmap falls through to the default icon.
                if (icon != null) {
                    return icon;
                }
			}
		}
        // Fallback to default app icon
		return ((BitmapDrawable)context.getResources().getDrawable(com.evlalor.cablepark.R.drawable.app_icon)).getBitmap();	
	}
}
