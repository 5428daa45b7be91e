/*
 * Shows a details screen when the device reaches a proximity zone. Showing it disarms the zone
 * until the device moves away again, and a stored per-zone time interval limits it further.
 * setCurrentProximity re-arms the zone. showModal launches the modal activity with the details URL
 * and tab key, and only after canShowModal agrees. canShowModal keeps a per-zone timestamp in the
 * shared cached document for beacon intervals.
 */
package com.evlalor.cashew.beacons.zone;

import android.content.Context;
import android.content.Intent;

import com.crash.reporting.ErrorReporter;
import com.couchbase.lite.CouchbaseLiteException;
import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.activity.CashewModalActivity;
import com.evlalor.cashew.data.cache.CouchbaseManager;
import com.evlalor.cashew.data.cache.DocumentKeys;

import java.io.IOException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ModalBeaconZone extends ProximityZone {
    /**
     * True means the zone is armed. It starts armed, and showModal clears it after launching the
     * screen.
     */
    private boolean modalShown = true;
    public String detailsUrl;
    public int timeInterval;
    public String tabKey;

    public ModalBeaconZone(String id, String tabKey, JSONObject object) {
        super(id, object);
        // The configured seconds become milliseconds, so 60 becomes 60000.
        timeInterval = object.optInt("time_interval", 0) * 1000;
        detailsUrl = "tt://details/" + id;
        this.tabKey = tabKey;
    }

    @Override
    public void setCurrentProximity(BeaconProximity proximity) {
        currentProximity = proximity;
        // Enum order is Unknown, Immediate, Near, Far, so moving farther than the required
        // proximity, or out of range (Unknown), re-arms the modal; the required proximity must not be null.
        if (currentProximity.compareTo(this.proximity) > 0 || currentProximity == BeaconProximity.Unknown) {
            modalShown = true;
        }
    }

    public synchronized void showModal() {
        CashewActivity activity = CashewActivity.getInstance();
        // canShowModal is checked last, so no timestamp is written when there is no activity or
        // the zone is disarmed.
        if (activity != null && modalShown && canShowModal(activity)) {
            Intent i = new Intent(activity, CashewModalActivity.class);
            i.putExtra("url", detailsUrl);
            i.putExtra("tabKey", tabKey);
            activity.startActivity(i);
            modalShown = false;
        }
    }

    /**
     * Returning true also saves the current time as the new last showing. A storage failure is
     * reported and still returns true, with nothing recorded.
     */
    private synchronized boolean canShowModal(Context context) {
        try {
            String docKey = DocumentKeys.beaconsIntervalKey();
            String itemKey = "modalItem_" + id;

            CouchbaseManager manager = CouchbaseManager.open(context);
            Map<String, Object> cachedItems = manager.getDocument(docKey);
            Date date = GregorianCalendar.getInstance().getTime();
            if (cachedItems == null) cachedItems = new HashMap<>();

            if (cachedItems.containsKey(itemKey)) {
                long time = (Long) cachedItems.get(itemKey);
                // With a stored time of 1000 and an interval of 60000, the modal stays blocked
                // until the clock passes 61000.
                if (date.getTime() <= (time + timeInterval)) {
                    return false;
                }
            }

            cachedItems.put(itemKey, date.getTime());
            manager.saveDocument(docKey, cachedItems);
        }
        catch (CouchbaseLiteException | IOException e) {
            e.printStackTrace();
            ErrorReporter.report(e);
        }

        return true;
    }
}
