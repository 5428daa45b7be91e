package com.evlalor.cashew;

import static com.evlalor.cashew.launcher.Screens.message;
import static com.evlalor.cashew.launcher.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.launcher.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Host;
import server.WebService;

/**
 * The start from the launcher icon through the real InitActivity, from a clean app state: without
 * the server it measures the screen in both orientations and shows the start error; with the server
 * it goes on from the saved sizes, fetches the package and opens the launcher on its login tab,
 * then asks about notifications; a second start goes straight to the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsFromTheLauncherIcon() throws Exception {
        Host host = new Host(false);
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
            WebService.stop();
            host.start();
            assertEquals(320, prefs.getInt("screen_width", -1));
            assertEquals(470, prefs.getInt("screen_height", -1));
            assertTrue(prefs.getInt("actionbar_height_portrait", -1) > 0 && prefs.getInt("actionbar_height_landscape", -1) > 0);
            assertTrue(prefs.contains("statusbar_height"));
            assertEquals(text(R.string.start_error), message(host));
            host.tap("OK");
            assertNull(host.front());

            WebService.start();
            Activity launcher = host.start();
            assertTrue(launcher instanceof LauncherActivity);
            assertEquals(1000, prefs.getInt("package_app_id", -1));
            assertEquals("Launcher", prefs.getString("package_type", null));
            assertNotNull(host.find("EditText_username"));
            assertEquals(text(R.string.allow_notifications), message(host));

            host.tap("No");
            host.back();
            assertNull(host.front());
            host.tap(host.label());
            assertTrue(host.front() instanceof LauncherActivity);
            assertNull(host.dialog());
        } finally {
            host.stop();
        }
    }
}
