package com.evlalor.cashew.push;

import static com.evlalor.cashew.launcher.Screens.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.InitActivity;
import com.evlalor.cashew.launcher.LauncherActivity;
import com.evlalor.cashew.tool.DeviceManager;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import host.Host;
import server.WebService;

/**
 * Push in the launcher package: the GCM registration made at start reaches the server, the
 * launcher and per-app switches are sent as tracking flags (the server sends an app's messages no
 * more once switched off), a message is shown as a dialog over the app and as a system
 * notification outside it, whose tap opens the app through InitActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void registersSendsSwitchesAndShowsMessages() throws Exception {
        Host host = new Host(false);
        try {
            host.start();
            String device = DeviceManager.getDeviceId(app);
            assertEquals(device, WebService.data().pushRegistrations().get(GCMRegistrar.getRegistrationId(app)));
            host.tap("Yes");
            assertEquals("1", flags(device).get(""));
            host.menu("Settings");
            host.tap(app.getString(R.string.settings_notification_enabled));
            assertEquals("0", flags(device).get(""));
            host.back();
            host.tap("Demo apps");
            host.tap("details_button");
            host.tap(app.getString(R.string.app_desc_notifications));
            assertEquals("1", flags(device).get("1001"));

            host.push("1001", "Lake is open");
            assertEquals("Lake is open", message(host));
            host.tap("OK");
            host.tap(app.getString(R.string.app_desc_notifications)); // switched off: the server sends it no more
            assertEquals("0", flags(device).get("1001"));
            host.push("1001", "Lake is closed");
            assertNull(host.dialog());
            host.tap(app.getString(R.string.app_desc_notifications));
            while (host.front() != null) {
                host.back();
            }
            host.push("1001", "Night session");
            String title = app.getString(R.string.notification_title) + " Cable Park Guide";
            assertEquals(title + ": Night session", host.notifications().get(0));
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = shadowOf(manager).getAllNotifications().get(0);
            assertEquals(InitActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
            host.tap("Night session");
            assertTrue(host.front() instanceof LauncherActivity);
            assertEquals("Night session", message(host));
        } finally {
            host.stop();
        }
    }

    private static Map<String, String> flags(String device) {
        return WebService.data().trackingFlags().get(device);
    }
}
