package com.evlalor.cashew.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.evlalor.cashew.data.cache.CacheManager;
import com.evlalor.cashew.data.cache.CouchbaseManager;
import com.evlalor.cashew.data.cache.DocumentKeys;
import com.evlalor.cashew.forms.callstack.CallStack;
import com.evlalor.cashew.forms.callstack.CallStackErrorsListActivity;
import com.evlalor.cashew.forms.callstack.SaveFileCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import host.Host;
import server.WebService;

/**
 * The options menu of an offline app with forms opened from the launcher (Rider Forms): its stored
 * notifications (swipe one away, pull to refresh, clear), the sync summary, the settings panel
 * (push switch sent as tracking, clear cache behind the password, with the config fetched again and
 * the size in the title), and the sending errors, offered only while a call failed.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionsMenuTest {

    @Test
    public void optionsMenuOfAnApp() throws Exception {
        Host host = new Host(false);
        try {
            host.start();
            host.tap("No");
            host.type("EditText_username", "demo@example.com");
            host.type("EditText_password", "secret");
            host.tap("login");
            host.tap("Rider Forms");
            host.tap("Cancel"); // no offline download
            host.tap("No");

            // the app's own notifications
            host.push("1002", "Lake closed at 6");
            host.tap("OK");
            host.push("1002", "Night session");
            host.tap("OK");
            host.push("1003", "Board news");
            host.tap("OK");
            host.menu("Notifications");
            assertEquals(2, ((ListView) host.find("notifications_list")).getCount());
            assertTrue(host.screen().contains("#0 Rider Forms | 0 minutes ago | Night session"));
            host.swipe("notifications_list", 0);
            host.swipe("notifications_list", -1);
            assertEquals(1, ((ListView) host.find("notifications_list")).getCount());
            assertTrue(host.screen().contains("Lake closed at 6"));
            host.menu("Clear all");
            assertTrue(host.screen().contains("Nothing here yet."));
            host.back();

            host.menu("Sync summary");
            assertTrue(host.screen().contains("Last sync: never\npages (view_pager): [Entered] | Reference data"));
            host.back();

            // settings: the push switch, and the cache cleared with the password
            File cached = CacheManager.getFile("/1002/big.bin");
            Files.write(cached.toPath(), new byte[300000]);
            assertNotNull(CouchbaseManager.getInstance().getDocument(DocumentKeys.formKey("100")));
            host.menu("Settings");
            assertNotNull(host.find("Download for offline use"));
            host.tap("Notifications");
            assertEquals("1", WebService.data().trackingFlags().get(com.evlalor.cashew.tool.DeviceManager.getDeviceId(RuntimeEnvironment.getApplication())).get("1002"));
            host.tap("Clear cache (0.3 MB)");
            host.tap("Yes");
            password(host, "wrong");
            assertTrue(host.screen().contains("Wrong password."));
            host.tap("OK");
            assertTrue(cached.exists());
            host.tap("Clear cache (0.3 MB)");
            host.tap("Yes");
            password(host, "secret");
            assertFalse(cached.exists());
            assertNull(CouchbaseManager.getInstance().getDocument(DocumentKeys.formKey("100")));
            assertTrue(CacheManager.getFile(CacheManager.getAppConfPath("1002")).exists());
            assertNotNull(host.find("Clear cache (0.0 MB)"));
            host.menu("Close");

            // sending errors: only while a call has failed (here a file gone from the cache)
            host.menu("Sending errors");
            assertTrue(host.front() instanceof CashewActivity);
            SaveFileCall call = new SaveFileCall();
            call.appId = "1002";
            call.formId = "100";
            call.uuid = "0a7e5c10-0000-4000-8000-0000000000f9";
            call.formUuid = "0a7e5c10-0000-4000-8000-000000000119";
            call.filename = "gone.png";
            call.date = new Date();
            CallStack.getInstance().enqueueCall(RuntimeEnvironment.getApplication(), call);
            host.settle();
            assertTrue(host.notifications().contains("Cablepark: 1 form could not be sent"));
            host.menu("Sending errors");
            assertTrue(host.front() instanceof CallStackErrorsListActivity);
            assertTrue(host.screen().contains("#0 File | 0 minutes ago | gone.png"));
            host.tap("button_action");
            host.tap("Remove");
            host.tap("OK");
            assertEquals(0, ((ListView) host.find("list")).getCount());
            host.back();
            host.menu("Sending errors");
            assertTrue(host.front() instanceof CashewActivity);
        } finally {
            host.stop();
        }
    }

    /** Types the password into the dialog asking for it, and confirms. */
    private static void password(Host host, String text) {
        ViewGroup custom = (ViewGroup) host.dialog().findViewById(android.R.id.custom);
        ((EditText) ((ViewGroup) custom.getChildAt(0)).getChildAt(0)).setText(text);
        host.tap("OK");
    }
}
