package com.evlalor.cashew.activity;

import static com.evlalor.cashew.launcher.Screens.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.evlalor.cashew.data.cache.CacheManager;
import com.evlalor.cashew.data.cache.CouchbaseManager;
import com.evlalor.cashew.data.cache.DocumentKeys;
import com.evlalor.cashew.tool.DeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import host.Host;
import server.WebService;

/**
 * The options menu of an app with forms opened from the launcher (Rider Forms): the notifications of
 * this app only, the sending errors item idle while no call failed, the settings panel (push switch
 * sent as tracking, clear cache behind the password, with the config fetched again and the size in
 * the title).
 */
@RunWith(RobolectricTestRunner.class)
public class OptionsMenuTest {

    @Test
    public void optionsMenuOfAnApp() throws Exception {
        Host host = new Host(false);
        try {
            host.start();
            host.tap("Yes"); // the launcher's notifications
            logIn(host, "demo@example.com");
            host.tap("Rider Forms");
            host.tap("Cancel"); // no offline download
            host.tap("Yes"); // its notifications

            // the app's own notifications
            host.push("1002", "Lake closed at 6");
            host.tap("OK");
            host.push("1000", "Board news");
            host.tap("OK");
            host.menu("Notifications");
            assertEquals(1, ((ListView) host.find("notifications_list")).getCount());
            assertTrue(host.screen().contains("#0 Rider Forms | 0 minutes ago | Lake closed at 6"));
            host.back();

            // no sending errors yet: the item does nothing
            host.menu("Sending errors");
            assertTrue(host.front() instanceof CashewActivity);

            // settings: the push switch, and the cache cleared with the password
            File cached = CacheManager.getFile("/1002/big.bin");
            Files.write(cached.toPath(), new byte[300000]);
            assertNotNull(CouchbaseManager.getInstance().getDocument(DocumentKeys.formKey("100")));
            host.menu("Settings");
            host.tap("Notifications");
            assertEquals("0", WebService.data().trackingFlags().get(DeviceManager.getDeviceId(RuntimeEnvironment.getApplication())).get("1002"));
            host.tap("Clear cache (0.3 MB)");
            host.tap("Yes");
            host.type("field", "secret");
            host.tap("OK");
            assertFalse(cached.exists());
            assertNull(CouchbaseManager.getInstance().getDocument(DocumentKeys.formKey("100")));
            assertTrue(CacheManager.getFile(CacheManager.getAppConfPath("1002")).exists());
            assertNotNull(host.find("Clear cache (0.0 MB)"));
        } finally {
            host.stop();
        }
    }
}
