/*
 * Logs in, then opens Team Board (app 1003) and Rider Forms (app 1002) so each has its config
 * cached, Rider Forms last. The coach then removes the user from 1003 through the server's HTTP
 * API, as from another device. Relaunching Team Board must show the access denied message, return
 * to the launcher and delete 1003's config while 1002's stays, so clearing the app opened last
 * would fail the test.
 */
package com.evlalor.cashew.launcher;

import static com.evlalor.cashew.launcher.Screens.logIn;
import static com.evlalor.cashew.launcher.Screens.message;
import static com.evlalor.cashew.launcher.Screens.post;
import static com.evlalor.cashew.launcher.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.data.cache.CacheManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

/**
 * An app the user was removed from answers 51 when it is launched again: after the error dialog
 * the launcher clears that app's cache, not the one of the app opened last.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessDeniedTest {

    @Test
    public void clearsTheDeniedApp() throws Exception {
        Host host = new Host(false);
        try {
            host.start();
            host.tap("No");
            logIn(host, "demo@example.com");
            host.tap("Team Board");
            host.tap("No");
            host.back();
            host.tap("Rider Forms");
            host.tap("Cancel");
            host.tap("No");
            host.back();
            // The coach's token comes from a direct login call, outside the app.
            String coach = post("login", "email", "coach@example.com", "password", "secret").getString("access_token");
            post("app/remove_user", "app_id", "1003", "user_id", "1", "access_token", coach);

            host.tap("Team Board");
            assertEquals(text(R.string.app_access_denied), message(host));
            host.tap("OK");
            assertTrue(host.front() instanceof LauncherActivity);
            // 1003 is the app that answered the error; 1002 was opened last and must keep its
            // config.
            assertFalse(CacheManager.isOnDisk(CacheManager.getAppConfPath("1003")));
            assertTrue(CacheManager.isOnDisk(CacheManager.getAppConfPath("1002")));
        } finally {
            host.stop();
        }
    }
}
