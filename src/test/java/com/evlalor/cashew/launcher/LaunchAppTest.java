/*
 * Logs in and taps Rider Forms in the user apps list, then checks that CashewActivity is in front
 * with app 1002's config loaded and its config file and pin.png asset cached under 1002.
 * Dismissing the app's two startup prompts and pressing back must return to the launcher with its
 * user apps tab.
 */
package com.evlalor.cashew.launcher;

import static com.evlalor.cashew.launcher.Screens.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.data.cache.CacheManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;
import server.WebService;

/**
 * Job 4: an app launched from the user apps list has its config loaded and its assets fetched,
 * opens in CashewActivity, and back returns to the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchAppTest {

    @Test
    public void launchesAnApp() throws Exception {
        Host host = new Host(false);
        try {
            host.start();
            host.tap("No");
            logIn(host, "demo@example.com");
            host.tap("Rider Forms");
            assertTrue(host.front() instanceof CashewActivity);
            // The loaded config's key shows the tapped app was the one configured.
            assertEquals("1002", AppGlobals.appConfig.getAppKey());
            assertTrue(CacheManager.isOnDisk(CacheManager.getAppConfPath("1002")));
            assertTrue(CacheManager.isOnDisk(CacheManager.getFilePath("1002", WebService.baseUrl() + "files/pin.png")));
            // Both prompts must be closed, or back would only close a dialog.
            host.tap("Cancel");
            host.tap("No");
            host.back();
            assertTrue(host.front() instanceof LauncherActivity);
            assertEquals("My apps", Screens.tabs(host));
        } finally {
            host.stop();
        }
    }
}
