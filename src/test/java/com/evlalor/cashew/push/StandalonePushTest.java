package com.evlalor.cashew.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.evlalor.cashew.tool.DeviceManager;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Host;
import server.WebService;

/**
 * Push in the standalone package: the app registers with GCM at start, and the registration
 * reaches the server once the user allows notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class StandalonePushTest {

    @Test
    public void registrationReachesTheServerWhenAllowed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host host = new Host(true);
        try {
            host.start();
            assertTrue(GCMRegistrar.isRegistered(app));
            assertTrue(WebService.data().pushRegistrations().isEmpty());
            host.tap("Yes");
            assertEquals(DeviceManager.getDeviceId(app), WebService.data().pushRegistrations().get(GCMRegistrar.getRegistrationId(app)));
        } finally {
            host.stop();
        }
    }
}
