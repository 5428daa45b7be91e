package com.evlalor.cashew.launcher;

import static com.evlalor.cashew.launcher.Screens.logIn;
import static com.evlalor.cashew.launcher.Screens.message;
import static com.evlalor.cashew.launcher.Screens.post;
import static com.evlalor.cashew.launcher.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.evlalor.cablepark.R;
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
 * opens in CashewActivity, and back returns to the launcher; an app no longer shared shows the
 * access error, its cache (not the last app's) is cleared, and it leaves the list at the next
 * refresh.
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
            assertEquals("1002", AppGlobals.appConfig.getAppKey());
            String pin = CacheManager.getFilePath("1002", WebService.baseUrl() + "files/pin.png");
            assertTrue(CacheManager.isOnDisk(pin));
            host.tap("Cancel");
            host.tap("No");
            host.back();
            assertTrue(host.front() instanceof LauncherActivity);

            // the owner of Team Board, on another device, removes this user from it
            String token = post("login", "email", "coach@example.com", "password", "secret").getString("access_token");
            post("app/remove_user", "app_id", "1003", "user_id", "1", "access_token", token);
            host.tap("Team Board");
            assertEquals(text(R.string.app_access_denied), message(host));
            host.tap("OK");
            assertTrue(host.front() instanceof LauncherActivity);
            assertTrue(CacheManager.isOnDisk(pin));
            host.swipe("list_app", -1);
            assertEquals(1, ((ListView) host.find("list_app")).getCount());
        } finally {
            host.stop();
        }
    }
}
