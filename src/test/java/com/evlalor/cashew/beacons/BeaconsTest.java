package com.evlalor.cashew.beacons;

import static com.evlalor.cashew.launcher.Screens.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.activity.CashewModalActivity;
import com.evlalor.cashew.data.cache.CouchbaseManager;
import com.evlalor.cashew.data.cache.DocumentKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import host.Host;

/**
 * Beacons in the standalone park guide (app 1001 of the server's data): its zone (major 100, far)
 * is monitored from the start; entering and leaving show the zone's messages, at most once an hour
 * each; its trigger (minor 2, immediate) opens item 15 in the modal only when near enough, full
 * screen: a row opens what it links to in a modal over it, and back returns to the app; after
 * going out of range, it opens again once its interval has passed.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconsTest {

    private static final String PARK = "B9407F30-F5F8-466E-AFF9-25556B57FE6D";

    @Test
    public void zoneMessagesAndTrigger() throws Exception {
        Host host = new Host(true);
        try {
            host.start();
            host.tap("No");
            host.beacon(PARK, 100, 1, "far");
            assertEquals("Welcome to the cable park!", message(host));
            host.tap("OK");
            host.beacon(PARK, 100, 1, "gone");
            assertEquals("See you soon at the park!", message(host));
            host.tap("OK");
            host.beacon(PARK, 100, 1, "near");
            assertNull(host.dialog());

            CouchbaseManager db = CouchbaseManager.getInstance();
            Map<String, Object> sent = db.getDocument(DocumentKeys.beaconsIntervalKey());
            sent.put("1001_entered", (Long) sent.get("1001_entered") - 3601000L);
            db.saveDocument(DocumentKeys.beaconsIntervalKey(), sent);
            host.beacon(PARK, 100, 1, "gone");
            assertNull(host.dialog());
            host.beacon(PARK, 100, 1, "far");
            assertEquals("Welcome to the cable park!", message(host));
            host.tap("OK");

            host.beacon(PARK, 100, 2, "near");
            assertTrue(host.front() instanceof CashewActivity);
            host.beacon(PARK, 100, 2, "immediate");
            assertTrue(host.front() instanceof CashewModalActivity);
            assertEquals("tt://details/15", host.front().getIntent().getStringExtra("url"));
            assertTrue(host.screen().contains("#0 Welcome to the park!"));
            host.tap("Today at the park");
            assertEquals("tt://details/13", host.front().getIntent().getStringExtra("url"));
            assertTrue(host.screen().contains("Opening hours"));
            host.back();
            assertEquals("tt://details/15", host.front().getIntent().getStringExtra("url"));
            host.back();
            assertTrue(host.front() instanceof CashewActivity);

            // out of range and back, once the trigger's interval has passed: the modal opens again
            sent = db.getDocument(DocumentKeys.beaconsIntervalKey());
            sent.put("modalItem_15", (Long) sent.get("modalItem_15") - 601000L);
            db.saveDocument(DocumentKeys.beaconsIntervalKey(), sent);
            host.beacon(PARK, 100, 2, "gone");
            host.beacon(PARK, 100, 2, "immediate");
            assertTrue(host.front() instanceof CashewModalActivity);
        } finally {
            host.stop();
        }
    }
}
