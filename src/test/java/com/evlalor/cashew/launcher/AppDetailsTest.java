/*
 * Opens the details screen of Rider Forms, which the logged in user owns, and checks its fields
 * before and after the app is first launched. It then clears the app's cache behind a password,
 * removes one user and shares with two addresses, turning the device on the users screen and on
 * the details screen. Last, Team Board, shared with the user, is removed by the user from its own
 * details, leaving one app in the launcher list.
 */
package com.evlalor.cashew.launcher;

import static com.evlalor.cashew.launcher.Screens.logIn;
import static com.evlalor.cashew.launcher.Screens.message;
import static com.evlalor.cashew.launcher.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.data.cache.CacheManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;
import server.WebService;

/**
 * Job 5: the details of an app (description, owner, cache size, last sync date once synced; the
 * push switch is PushTest's), opening it from there, clearing its cache behind the password, its users (remove one,
 * share by e-mail), turning the device on these screens, and removing an app shared with the user.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDetailsTest {

    @Test
    public void managesAnApp() throws Exception {
        Host host = new Host(false);
        try {
            host.start();
            host.tap("No");
            logIn(host, "demo@example.com");
            tapDetails(host, "Rider Forms");
            assertEquals("Owner: Demo Rider", Screens.text(host, "owner"));
            assertEquals("Report riding sessions with photos, files, signatures and laps; keep the riders list.", Screens.text(host, "description"));
            // The app has not run yet: no cache, no sync date, and no remove button for an owned
            // app.
            assertEquals("Cache size: 0.0 MB", Screens.text(host, "cache_size"));
            assertNull(host.find("last_sync_date"));
            assertNull(host.find("remove"));

            host.tap("launch");
            assertTrue(host.front() instanceof CashewActivity);
            // Dismisses the app's startup prompts so back returns to the details screen.
            host.tap("OK");
            host.tap("No");
            host.back();
            assertTrue(host.front() instanceof AppDescriptionActivity);
            String synced = Screens.text(host, "last_sync_date");
            assertTrue(synced.startsWith("Last sync: ") && !synced.equals("Last sync: never"));

            // A cached asset path of app 1002 tells whether the cache was really cleared.
            String pin = CacheManager.getFilePath("1002", WebService.baseUrl() + "files/pin.png");
            host.tap("cache_clear");
            host.tap("Yes");
            host.type("field", "wrong");
            host.tap("OK");
            // A wrong password keeps every file.
            assertEquals(text(R.string.settings_general_clearcache_password_failed), message(host));
            host.tap("OK");
            assertTrue(CacheManager.isOnDisk(pin));
            host.tap("cache_clear");
            host.tap("Yes");
            host.type("field", "secret");
            host.tap("OK");
            assertFalse(CacheManager.isOnDisk(pin));

            host.tap("users");
            // Two users: removing Casey Coach after the confirm leaves one.
            assertEquals(2, ((ListView) host.find("list")).getCount());
            host.tap("Casey Coach");
            assertEquals(text(R.string.app_desc_unshare_confirm), message(host));
            host.tap("Yes");
            assertEquals(1, ((ListView) host.find("list")).getCount());
            host.menu("Share");
            host.type("email_input", "pending@example.com, nobody");
            host.tap("OK");
            // Of the two addresses only the valid one is added, so the count goes from 1 to 2.
            assertEquals(2, ((ListView) host.find("list")).getCount());
            assertTrue(host.find("Pat Pending") != null);
            // The users list must survive the activity being recreated.
            host.rotate();
            assertTrue(host.find("Pat Pending") != null);
            host.back();
            host.rotate();
            host.back();
            assertTrue(host.front() instanceof LauncherActivity);

            tapDetails(host, "Team Board");
            // A shared app has no users button but offers remove, which asks before dropping the
            // user.
            assertNull(host.find("users"));
            host.tap("remove");
            assertEquals(text(R.string.app_desc_unshare_self), message(host));
            host.tap("Yes");
            assertTrue(host.front() instanceof LauncherActivity);
            assertEquals(1, ((ListView) host.find("list_app")).getCount());
        } finally {
            host.stop();
        }
    }

    /** Taps the details button in the row of this app. */
    private static void tapDetails(Host host, String title) {
        // Climbs from the title view to the view held directly by the ListView, so the details
        // button found is the one in this app's row.
        View row = host.find(title);
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.details_button).performClick();
        // Lets the click's work run so the next find sees the details screen.
        host.settle();
    }
}
