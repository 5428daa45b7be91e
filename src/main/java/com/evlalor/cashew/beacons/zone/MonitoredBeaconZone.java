/*
 * Parses an app's beacon zone from JSON and posts an enter or exit notification for it, each
 * limited by its own minimum interval. addNotification first asks checkInterval, which compares
 * and updates a timestamp per app and direction in the shared cached interval document. If that
 * passes, it builds a NotificationData, appends it to the stored notifications model, saves the
 * model and shows the notification.
 */
package com.evlalor.cashew.beacons.zone;

import android.content.Context;

import com.crash.reporting.ErrorReporter;
import com.couchbase.lite.CouchbaseLiteException;
import com.evlalor.cashew.data.cache.CouchbaseManager;
import com.evlalor.cashew.data.cache.DocumentKeys;
import com.evlalor.cashew.notifications.NotificationData;
import com.evlalor.cashew.notifications.NotificationHelper;
import com.evlalor.cashew.notifications.NotificationsModel;

import java.io.IOException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MonitoredBeaconZone extends BeaconsZone {

	public String appId;
	public String appName;
	public String name;
	public int enterMessageInterval;
	public int exitMessageInterval;
	public String enterMessage;
	public String exitMessage;
	/**
	 * Transient, so Java serialization skips it. Nothing in this class reads or writes it.
	 */
	public transient boolean monitored = false;

	public MonitoredBeaconZone(String appId, String appName, JSONObject object) {
		this.appId = appId;
		this.appName = appName;
		id = object.optString("id", null);
		name =  object.optString("name", null);
		uuid = object.optString("uuid", null);
		// A missing major comes back as -1 and is turned into null. The same applies to minor
		// below.
		major = object.optInt("major", -1);
		if (major == -1) major = null;
		minor = object.optInt("minor", -1);
		if (minor == -1) minor = null;
		// With no configured value the default is 1, which is Immediate. An unknown number gives
		// null.
		proximity = BeaconProximity.parseInt(object.optInt("proximity", 1));
		enterMessage = object.optString("enter_message", null);
		exitMessage = object.optString("exit_message", null);
		// Both intervals are stored in milliseconds, so a setting of 30 becomes 30000.
		enterMessageInterval = object.optInt("enter_message_interval", 0) * 1000;
		exitMessageInterval = object.optInt("exit_message_interval", 0) * 1000;
	}

	public synchronized void addNotification(Context context, boolean isEnter) {
		if (checkInterval(context, isEnter)) {
			Date date = GregorianCalendar.getInstance().getTime();
			String msg = isEnter ? enterMessage : exitMessage;
			// The notification id is the negated app id, so "42" becomes -42. A non-numeric appId
			// throws NumberFormatException.
			int nId = Integer.valueOf(appId) * -1;

			NotificationData result = new NotificationData();
			result.appId = appId;
			result.appName = appName;
			result.date = date;
			result.message = msg;
			result.id = nId;

			// If no model can be loaded, the notification is still shown but not stored.
			NotificationsModel model = NotificationsModel.deserialize();
			if(model != null) {
				model.addNotification(result);
				model.serialize();
			}

			NotificationHelper.showNotificationData(context, result);
		}
	}

	public synchronized boolean checkInterval(Context context, boolean isEnter) {
		try {
			Date date = GregorianCalendar.getInstance().getTime();
			int interval = isEnter ? enterMessageInterval : exitMessageInterval;

			String docKey = DocumentKeys.beaconsIntervalKey();
			// The key depends only on the app and the direction, such as "42_entered". Zones that
			// share an appId therefore share one timer.
			String entryKey = appId + (isEnter ? "_entered" : "_exited");

			CouchbaseManager manager = CouchbaseManager.open(context);
			Map<String, Object> cachedItems = manager.getDocument(docKey);
			if (cachedItems == null) cachedItems = new HashMap<>();
			if(cachedItems.containsKey(entryKey)) {
				long time = (Long) cachedItems.get(entryKey);
				if (date.getTime() <= (time + interval)) {
					return false;
				}
			}
			cachedItems.put(entryKey, date.getTime());
			manager.saveDocument(docKey, cachedItems);
		}
		catch (CouchbaseLiteException | IOException e) {
			e.printStackTrace();
			ErrorReporter.report(e);
		}

		return true;
	}
}
