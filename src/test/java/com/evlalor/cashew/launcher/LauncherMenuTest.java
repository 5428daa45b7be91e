package com.evlalor.cashew.launcher;

import static com.evlalor.cashew.launcher.Screens.logIn;
import static com.evlalor.cashew.launcher.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.push.PushPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;
import server.WebService;

/**
 * Job 6: the launcher's notifications list (swipe one away, clear all), the settings panel
 * (per-app push switches, offline dump of the offline apps and its cancel; it stays open when the
 * device turns; its launcher switch is PushTest's), the sync summary after the dump, and About opening the host's about page.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherMenuTest {

    @Test
    public void opensTheMenuScreens() throws Exception {
        Host host = new Host(false);
        try {
            host.start();
            host.tap("Yes"); // the launcher's notifications
            host.push("1000", "Park opens at ten");
            host.tap("OK");
            host.push("1000", "Contest results");
            host.tap("OK");
            host.menu("Notifications");
            assertEquals(2, ((ListView) host.find("notifications_list")).getCount());
            host.swipe("notifications_list", 0);
            assertEquals(1, ((ListView) host.find("notifications_list")).getCount());
            assertTrue(host.find("Park opens at ten") != null);
            host.menu("Clear all");
            assertEquals(text(R.string.form_empty_list), Screens.text(host, "empty_list"));
            host.back();

            logIn(host, "demo@example.com");
            host.menu("Settings");
            host.rotate();
            assertTrue(host.find("Notifications of my apps") != null);
            host.rotate();
            host.tap("Notifications of my apps");
            host.tap("Rider Forms");
            assertTrue(PushPreferences.isPushEnabled("1002"));
            assertEquals("1", WebService.data().trackingFlags().values().iterator().next().get("1002"));
            host.back();
            host.tap("Download for offline use");
            host.tap("OK");
            assertTrue(host.toasts().contains(text(R.string.offline_dump_started)));
            assertTrue(host.notifications().contains("Cablepark: " + text(R.string.offline_dump_notification_end)));
            host.back();
            assertTrue(host.find("pager") != null);

            host.menu("Sync summary");
            assertTrue(host.find("Session report") != null);
            host.back();

            // without the network the dump waits between its tries, and can be cancelled
            host.network(false);
            host.menu("Settings");
            host.tap("Download for offline use");
            host.tap("OK");
            host.tap("Cancel the download");
            assertTrue(host.toasts().contains(text(R.string.offline_dump_cancelled)));
            assertTrue(host.notifications().contains("Cablepark: " + text(R.string.offline_dump_notification_cancelled)));
            host.network(true);
            host.back();

            host.menu("About");
            assertEquals(WebService.baseUrl() + "about", host.outside().getDataString());
            host.back();
            assertTrue(host.front() instanceof LauncherActivity);
        } finally {
            host.stop();
        }
    }
}
